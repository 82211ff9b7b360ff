/*
 * Runs as a Robolectric test that launches the program: it resolves the launcher activity from the
 * package manager, takes it through its whole startup lifecycle, and then does the same for
 * SDLActivity. For each activity it finds the game's SurfaceView, fires that surface's holder
 * callbacks as a real display would, waits a short while for the game thread to report nativeInit,
 * and prints what the game was told.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;

import awem.libsdl.app.sd4.SDLActivity;
import nativegame.ShadowSDLActivity;
import nativegame.ShadowSDLActivityFree;

/**
 * Starts the program as Android does, with Robolectric as the host: the manifest's launcher activity
 * (SDLActivityFree), then SDLActivity; each one's game surface is made ready so that the game starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher's class name is read from the manifest, but its calls are taken from
		// ShadowSDLActivityFree's list.
		run(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher, ShadowSDLActivityFree.calls);
		run(SDLActivity.class, new Intent(context, SDLActivity.class), ShadowSDLActivity.calls);
	}

	private static void run(Class<? extends Activity> type, Intent intent, List<String> calls) throws InterruptedException {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		Activity activity = controller.create().start().postCreate(null).resume().visible().windowFocusChanged(true).get();
		// The game layout is taken as the first child of the content view, with the surface as its
		// own first child; any other layout breaks these casts.
		ViewGroup gameLayout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		SurfaceView surface = (SurfaceView) gameLayout.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Every registered callback is fired, including the SDLSurface itself, whose
		// surfaceChanged calls ready and so startApp.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGB_565, metrics.widthPixels, metrics.heightPixels);
		}
		// nativeInit runs on the thread that startApp starts, so the list is polled every 10 ms,
		// at most 100 times, about one second; the result is printed whether or not the call
		// arrived.
		for (int i = 0; i < 100 && !calls.contains("nativeInit()"); i++) {
			Thread.sleep(10);
		}
		System.out.println(type.getSimpleName() + " \"" + activity.getTitle() + "\": the game was told " + calls);
	}
}
