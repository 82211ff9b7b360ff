/*
 * Reuses the base surface's listeners, focus handling, soft keyboard and accelerometer handling
 * unchanged, and sends each game-facing hook to SDLActivityFree's static methods instead of
 * SDLActivity's. The hooks keep the same order as the base versions: the size goes before
 * startApp, and typed text is edited only while a control is open.
 */
package awem.sd3.free;

import android.content.Context;
import android.view.KeyEvent;

/**
 * The game's surface, talking to SDLActivityFree's game.
 */
class SDLSurface extends awem.libsdl.app.sd4.SDLSurface {

	public SDLSurface(Context context) {
		super(context);
	}

	@Override
	protected void ready(int width, int height, int format) {
		SDLActivityFree.onNativeResize(width, height, format);
		SDLActivityFree.startApp();
	}

	@Override
	protected void gone() {
		SDLActivityFree.nativePause();
	}

	@Override
	protected void touch(int touchDevId, int pointerFingerId, int action, float x, float y, float p) {
		SDLActivityFree.eventPut(touchDevId, pointerFingerId, action, x, y, p);
	}

	@Override
	protected void key(boolean down, int keyCode) {
		if (down) {
			SDLActivityFree.onNativeKeyDown(keyCode);
		} else {
			SDLActivityFree.onNativeKeyUp(keyCode);
		}
	}

	@Override
	protected void edit(int keyCode, KeyEvent event) {
		if (SDLActivityFree.mControlId != null) {
			// The shared typed rule applies the delete, the appended characters and the length cut
			// to SDLActivityFree's text.
			SDLActivityFree.mText = typed(SDLActivityFree.mText, SDLActivityFree.mMaxTextLength, keyCode, event);
		}
	}

	@Override
	protected void accel(float x, float y, float z) {
		SDLActivityFree.onNativeAccel(x, y, z);
	}
}
