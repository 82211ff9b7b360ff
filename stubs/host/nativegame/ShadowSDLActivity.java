// Stand-in for the native game (libSDL, libmain) behind SDLActivity, which is not rebuilt: a Robolectric
// shadow that answers the activity's native methods and records each call with its arguments.
package nativegame;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import awem.libsdl.app.sd4.SDLActivity;

@Implements(SDLActivity.class)
public class ShadowSDLActivity extends ShadowActivity {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/** name(arg, arg, ...), as the calls are recorded. */
	public static String call(String name, Object... args) {
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			sb.append(i == 0 ? "" : ", ").append(args[i]);
		}
		return sb.append(')').toString();
	}

	@Implementation protected static void nativeInit() { calls.add(call("nativeInit")); }
	@Implementation protected static void nativePause() { calls.add(call("nativePause")); }
	@Implementation protected static void nativeResume() { calls.add(call("nativeResume")); }
	@Implementation protected static void nativeQuit() { calls.add(call("nativeQuit")); }
	@Implementation protected static void nativeRunAudioThread() { calls.add(call("nativeRunAudioThread")); }
	@Implementation protected static void nativeUnlockGame() { calls.add(call("nativeUnlockGame")); }
	@Implementation protected static void nativeMoreGamesUpdate(boolean val) { calls.add(call("nativeMoreGamesUpdate", val)); }
	@Implementation protected static void nativeShowPauseDialog(boolean val) { calls.add(call("nativeShowPauseDialog", val)); }
	@Implementation protected static void onNativeKeyDown(int keyCode) { calls.add(call("onNativeKeyDown", keyCode)); }
	@Implementation protected static void onNativeKeyUp(int keyCode) { calls.add(call("onNativeKeyUp", keyCode)); }
	@Implementation protected static void onNativeAccel(float x, float y, float z) { calls.add(call("onNativeAccel", x, y, z)); }
	@Implementation protected static void onNativeResize(int x, int y, int format) { calls.add(call("onNativeResize", x, y, format)); }

	@Implementation
	protected static void onNativeTouch(int touchDevId, int pointerFingerId, int action, float x, float y, float p) {
		calls.add(call("onNativeTouch", touchDevId, pointerFingerId, action, x, y, p));
	}

	@Implementation
	protected static boolean passAssetManagerToNative(AssetManager assetMgr) {
		calls.add(call("passAssetManagerToNative", assetMgr != null));
		return assetMgr != null;
	}
}
