package awem.sd3.free;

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
 * The game's surface: hands its size, touches, keys, typed text and accelerometer readings to the game.
 */
class SDLSurface extends SurfaceView implements SurfaceHolder.Callback, View.OnKeyListener, View.OnTouchListener, SensorEventListener {

	private static SDLSurface mInstance;
	private final SensorManager mSensorManager;

	public SDLSurface(Context context) {
		super(context);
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
		SDLActivityFree.onNativeResize(width, height, format);
		SDLActivityFree.startApp();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mSensorManager.unregisterListener(this);
		SDLActivityFree.nativePause();
	}

	// Not called while the surface is disabled
	public boolean onTouch(View v, MotionEvent event) {
		for (int i = 0; i < event.getPointerCount(); i++) {
			SDLActivityFree.eventPut(event.getDeviceId(), event.getPointerId(i), event.getActionMasked(), event.getX(i), event.getY(i), event.getPressure(i));
		}
		return true;
	}

	// Back is left to the activity, the volume keys to the system
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return false;
		}
		if (event.getAction() == KeyEvent.ACTION_UP) {
			SDLActivityFree.onNativeKeyUp(keyCode);
			return true;
		}
		if (SDLActivityFree.mControlId != null) {
			String text = SDLActivityFree.mText;
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				text = text.substring(0, Math.max(0, text.length() - 1));
			} else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
				text += event.getCharacters();
			} else if (event.getUnicodeChar() != 0) {
				text += (char) event.getUnicodeChar();
			}
			SDLActivityFree.mText = text.substring(0, Math.min(text.length(), SDLActivityFree.mMaxTextLength));
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			SDLActivityFree.onNativeKeyDown(keyCode);
		}
		return true;
	}

	// The soft keyboard's text arrives as key events
	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		return new BaseInputConnection(this, false);
	}

	public static void showSoftKeyboard() {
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
		SDLActivityFree.onNativeAccel(event.values[0] / SensorManager.GRAVITY_EARTH, event.values[1] / SensorManager.GRAVITY_EARTH, event.values[2] / SensorManager.GRAVITY_EARTH);
	}
}
