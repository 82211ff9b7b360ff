/*
 * Tests AppRater under Robolectric against a plain Activity and its "apprater" preferences.
 * ShadowSystemClock moves the clock that the rater compares the first-launch time against. Each
 * dialog is reached through the Game helper and answered by its button, and the test then checks
 * the stored flag and the started intent.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import awem.libsdl.app.sd4.free.AppRater;

/** The rater's rules: how many launches over how many days, and what each answer keeps. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
	private Activity activity;
	private SharedPreferences prefs;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		prefs = activity.getSharedPreferences("apprater", 0);
	}

	private boolean launch() {
		return AppRater.app_launched(activity, "Game", "example.game");
	}

	@Test
	public void asksOnlyOnceThreeDaysHavePassedSinceTheFirstLaunch() {
		assertFalse(launch());
		// Just under three days have passed, so launches 2 to 7 all return false, even though the
		// seventh meets the launch count.
		ShadowSystemClock.advanceBy(Duration.ofDays(3).minusMinutes(1));
		for (int i = 2; i <= 7; i++) {
			assertFalse(launch());
		}
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		// The eighth launch comes exactly three days after the first, which meets the inclusive
		// time rule and the launch count alike.
		assertTrue(launch());
	}

	@Test
	public void rateOpensTheStorePageAndStopsTheAsking() {
		launch();
		AppRater.showRateDialog(activity, prefs.edit());
		Game.click((AlertDialog) Game.latestDialog(), Dialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=example.game", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(prefs.getBoolean("dontshowagain", false));
	}

	@Test
	public void aDirectAskStoresNoAnswer() {
		launch();
		// With a null editor, No thanks only closes the dialog; nothing is stored, and only this
		// one dialog was shown.
		AppRater.showRateDialog(activity, null);
		AlertDialog dialog = (AlertDialog) Game.latestDialog();
		assertEquals("Rate Game", shadowOf(dialog).getTitle());
		Game.click(dialog, Dialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(prefs.getBoolean("dontshowagain", false));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
