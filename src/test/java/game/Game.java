/*
 * Builds one activity by class name under Robolectric, clears its static start flags and takes it
 * through setup with window focus, keeping the controller for later lifecycle steps. Tests then
 * reach the activity's static methods and fields by reflection, fire its surface callbacks by
 * hand, and use static helpers that drive the main looper, the network, dialogs and ShadowLog.
 * `told` is the shadow's static record of native calls, shared by every Game of that shadow, so
 * each constructor clears it before the activity is built. Construct first and call destroy last.
 */
package game;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import awem.libsdl.app.sd4.SDLActivity;
import nativegame.ShadowSDLActivity;
import nativegame.ShadowSDLActivityFree;

/**
 * One activity as Android and the native game use it: Robolectric drives its lifecycle, and the game's
 * calls are made by name, as the game makes them through JNI.
 */
class Game {
	final Class<? extends Activity> type;
	final List<String> told;
	final ActivityController<? extends Activity> controller;
	final Activity activity;

	Game(String className) throws ReflectiveOperationException {
		type = Class.forName(className).asSubclass(Activity.class);
		// Only exactly SDLActivity uses ShadowSDLActivity's list; any other class, SDLActivityFree
		// among them, uses ShadowSDLActivityFree's. Both lists are static, hence the clear.
		told = type == SDLActivity.class ? ShadowSDLActivity.calls : ShadowSDLActivityFree.calls;
		told.clear();
		// As in a new process: the launcher keeps these across its instances
		for (Field flag : type.getDeclaredFields()) {
			// getDeclaredFields sees only fields declared on this class, not inherited ones.
			if (flag.getName().equals("mIsGameStarted") || flag.getName().equals("mMoreGamesStarted")) {
				flag.setAccessible(true);
				// The null receiver works only for static fields, which these are expected to be.
				flag.set(null, false);
			}
		}
		// setup takes the activity from create through resume and makes it visible; focus comes
		// after, as it does on a device.
		controller = Robolectric.buildActivity(type).setup().windowFocusChanged(true);
		activity = controller.get();
	}

	Object call(String name, Object... args) throws Exception {
		// getMethods includes inherited public methods; the first match by name and argument count
		// wins, with no check of parameter types.
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				try {
					// A null receiver, so only static methods can be called; boxed arguments are
					// unboxed by invoke.
					return method.invoke(null, args);
				} catch (InvocationTargetException e) {
					// Rethrows what the method itself threw instead of the reflection wrapper.
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Makes the call from a thread of its own, as the game makes it from SDLMain's, and waits for it. */
	void callFromGameThread(String name, Object... args) throws Exception {
		// A one-element array, since the lambda can't assign a local; join makes the write visible
		// here.
		Exception[] failure = new Exception[1];
		Thread thread = new Thread(() -> {
			try {
				call(name, args);
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		thread.start();
		thread.join();
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	Object get(String field) throws Exception {
		return field(field).get(null);
	}

	void set(String field, Object value) throws Exception {
		field(field).set(null, value);
	}

	private Field field(String name) throws NoSuchFieldException {
		// Declared fields only, private ones included, which setAccessible opens.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	SurfaceView surface() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Expects the content view's first child to be a layout whose first child is the
		// SurfaceView; any other layout throws ClassCastException.
		return (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/** The surface callbacks Android makes when the surface is ready. */
	void surfaceReady(int width, int height) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface()).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			// Created then changed, for each registered callback in turn.
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 4, width, height);
		}
	}

	void surfaceGone() {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface()).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
	}

	/** Waits for a call that the game thread makes. */
	void awaitTold(String call) throws InterruptedException {
		// Polls at most 200 times at 10 ms, about two seconds, then returns without failing; the
		// caller must assert on `told`.
		for (int i = 0; i < 200 && !told.contains(call); i++) {
			Thread.sleep(10);
		}
	}

	static void idle() {
		// Runs the tasks already due on the main looper, such as posts made by the game thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No mobile network and no active network, so a connectivity check sees the device
		// offline.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	static Dialog latestDialog() {
		// Idles first so that a dialog posted to the main looper has been shown.
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return dialog;
	}

	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		// Only the messages, in logged order; an unlogged tag gives an empty list.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	void destroy() {
		// Lets a test destroy the activity itself; the @After call then does nothing.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}
}
