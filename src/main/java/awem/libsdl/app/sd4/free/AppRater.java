package awem.libsdl.app.sd4.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks the player to rate the app once it has been launched a few times over a few days. The counts are
 * kept in the "apprater" preferences.
 */
public class AppRater {
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private static String mAppTitle;
	private static String mPackageName;

	/** Counts this launch; true when the player should be asked now. */
	public static boolean app_launched(Context context, String appTitle, String packageName) {
		mAppTitle = appTitle;
		mPackageName = packageName;
		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) {
			return false;
		}
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		long firstLaunch = prefs.getLong("date_firstlaunch", System.currentTimeMillis());
		prefs.edit().putLong("launch_count", launchCount).putLong("date_firstlaunch", firstLaunch).commit();
		return launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * DAY_MILLIS;
	}

	/**
	 * Rate opens the store page and, like No thanks, stops the asking; with no editor nothing is stored.
	 * The dialog is built and shown on the main thread, whichever thread asks (the game asks from its own).
	 */
	public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				buildRateDialog(context, editor);
			}
		});
	}

	private static void buildRateDialog(final Context context, final SharedPreferences.Editor editor) {
		final String title = mAppTitle != null ? mAppTitle
				: context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		final String packageName = mPackageName != null ? mPackageName : context.getPackageName();
		new AlertDialog.Builder(context)
		.setTitle("Rate " + title)
		.setMessage("If you enjoy playing " + title + ", please take a moment to rate it. Thanks for your support!")
		.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				stopAsking(editor);
			}
		})
		.setNeutralButton("Later", null)
		.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				stopAsking(editor);
			}
		})
		.show();
	}

	private static void stopAsking(SharedPreferences.Editor editor) {
		if (editor != null) {
			editor.putBoolean("dontshowagain", true).commit();
		}
	}
}
