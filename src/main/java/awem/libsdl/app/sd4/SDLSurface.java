/*
 * Passes the surface's size and lifetime, touches, keys, soft-keyboard text and accelerometer
 * readings to the game through protected hooks (ready, gone, touch, key, edit, accel), which by
 * default call SDLActivity's static methods. The constructor makes the view its own holder
 * callback and its own key and touch listener, and stores it in a static field that the static
 * keyboard methods post through. Accelerometer readings are listened for from surfaceCreated until
 * surfaceDestroyed. Text from the soft keyboard comes in as key events, which edit applies to the
 * open control's text before key reports the press.
 */
package awem.libsdl.app.sd4;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * The game's surface: hands its size, touches, keys, typed text and accelerometer readings to the game,
 * here SDLActivity's; a surface for another activity overrides the methods that talk to the game.
 */
public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback, View.OnKeyListener, View.OnTouchListener, SensorEventListener {

	/**
	 * The most recently constructed surface; showSoftKeyboard and hideSoftKeyboard act on it, so a
	 * surface must exist before they are called.
	 */
	private static SDLSurface mInstance;
	private final SensorManager mSensorManager;

	public SDLSurface(Context context) {
		super(context);
		// Without this, surfaceCreated, surfaceChanged and surfaceDestroyed below would not run
		// for this view.
		getHolder().addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		setOnKeyListener(this);
		setOnTouchListener(this);
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mInstance = this;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		ready(width, height, format);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mSensorManager.unregisterListener(this);
		gone();
	}

	// Not called while the surface is disabled
	public boolean onTouch(View v, MotionEvent event) {
		// The event's single masked action goes with every pointer, so a two-finger move sends two
		// ACTION_MOVE touches, one for each pointer id.
		for (int i = 0; i < event.getPointerCount(); i++) {
			touch(event.getDeviceId(), event.getPointerId(i), event.getActionMasked(), event.getX(i), event.getY(i), event.getPressure(i));
		}
		return true;
	}

	// Back is left to the activity, the volume keys to the system
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning false lets the key go on to the activity or the system.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return false;
		}
		if (event.getAction() == KeyEvent.ACTION_UP) {
			key(false, keyCode);
			return true;
		}
		// Edit runs on ACTION_DOWN and also on ACTION_MULTIPLE, which carries whole strings, but
		// only ACTION_DOWN reports a key press; key-up returns before edit, so a press adds its
		// character once.
		edit(keyCode, event);
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			key(true, keyCode);
		}
		return true;
	}

	/** The text with the key typed, delete or a character, kept up to maxLength. */
	protected static String typed(String text, int maxLength, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			text = text.substring(0, Math.max(0, text.length() - 1));
		} else if (event.getCharacters() != null) {
			text += event.getCharacters();
		} else if (event.getUnicodeChar() != 0) {
			text += (char) event.getUnicodeChar();
		}
		// The cut also runs after a delete; with maxLength 3, "ab" plus C gives "abc", and a
		// further D gives "abcd", which is cut back to "abc".
		return text.substring(0, Math.min(text.length(), maxLength));
	}

	// The soft keyboard's text arrives as key events
	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		// With fullEditor false, BaseInputConnection turns committed text into key events, which
		// reach onKey.
		return new BaseInputConnection(this, false);
	}

	public static void showSoftKeyboard() {
		// Posting runs the work on the view's UI thread, so the game may call these from its own
		// thread.
		mInstance.post(new Runnable() {
			public void run() {
				mInstance.requestFocus();
				inputMethodManager().showSoftInput(mInstance, InputMethodManager.SHOW_FORCED);
			}
		});
	}

	public static void hideSoftKeyboard() {
		mInstance.post(new Runnable() {
			public void run() {
				inputMethodManager().hideSoftInputFromWindow(mInstance.getWindowToken(), 0);
			}
		});
	}

	private static InputMethodManager inputMethodManager() {
		return (InputMethodManager) mInstance.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		// Dividing by standard gravity gives g units: a reading of (9.81, 0, -4.9) becomes about
		// (1, 0, -0.5).
		accel(event.values[0] / SensorManager.GRAVITY_EARTH, event.values[1] / SensorManager.GRAVITY_EARTH, event.values[2] / SensorManager.GRAVITY_EARTH);
	}

	// The game behind this surface

	protected void ready(int width, int height, int format) {
		// The size goes to the game before startApp, so the game already has it when it starts or
		// resumes.
		SDLActivity.onNativeResize(width, height, format);
		SDLActivity.startApp();
	}

	protected void gone() {
		SDLActivity.nativePause();
	}

	protected void touch(int touchDevId, int pointerFingerId, int action, float x, float y, float p) {
		// The tests show that a touch queued here reaches the game as onNativeTouch only once
		// flipBuffers runs.
		SDLActivity.eventPut(touchDevId, pointerFingerId, action, x, y, p);
	}

	protected void key(boolean down, int keyCode) {
		if (down) {
			SDLActivity.onNativeKeyDown(keyCode);
		} else {
			SDLActivity.onNativeKeyUp(keyCode);
		}
	}

	/** While showSoftKeyboard has a control open, typed keys edit its text. */
	protected void edit(int keyCode, KeyEvent event) {
		if (SDLActivity.mControlId != null) {
			SDLActivity.mText = typed(SDLActivity.mText, SDLActivity.mMaxTextLength, keyCode, event);
		}
	}

	protected void accel(float x, float y, float z) {
		SDLActivity.onNativeAccel(x, y, z);
	}
}
