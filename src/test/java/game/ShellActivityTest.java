/*
 * Tests the shell activity, SDLActivity: its settings, its Google Analytics and Flurry sessions,
 * its kiosk window flag, More Games news, Like It and OpenUrl. Analytics are seen through
 * ShadowLog messages under GoogleAnalyticsTracker and FlurryAgent, native calls through
 * `game.told`, and started browser intents through the activity's shadow. Each test gets a newly
 * built activity, destroyed after it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import awem.libsdl.app.sd4.SDLActivity;

/** The jobs of the shell activity alone: its analytics, More Games news, Like It and OpenUrl. */
@RunWith(RobolectricTestRunner.class)
public class ShellActivityTest {
	private Game game;

	@Before
	public void start() throws Exception {
		game = new Game("awem.libsdl.app.sd4.SDLActivity");
	}

	@After
	public void stop() {
		game.destroy();
	}

	@Test
	public void settingsByPackageAndAGoogleAnalyticsSession() {
		assertEquals("SD3F", SDLActivity.TAG);
		assertEquals("SD3 Free", SDLActivity.APP_TITLE);
		assertEquals("Player", SDLActivity.PLAYER);
		assertTrue(Game.logs("GoogleAnalyticsTracker").contains("startNewSession GA_KEY_SD3_FREE 20"));
		// Without kiosk mode the window is not shown over the lock screen.
		assertEquals(0, game.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		game.destroy();
		List<String> tracked = Game.logs("GoogleAnalyticsTracker");
		// The last three tracker messages are the ones destroy makes, in this order.
		assertEquals(List.of("trackPageView End game", "dispatch", "stopSession"), tracked.subList(tracked.size() - 3, tracked.size()));
		assertTrue(game.told.contains("nativeQuit()"));
	}

	@Test
	public void flurrySessionAndKioskModeByFlags() throws Exception {
		game.call("SetGameStarted", true);
		// The flags are changed while the activity is stopped, so what the restart shows comes
		// from the new values: a Flurry session and the lock-screen flag.
		game.controller.pause().stop();
		game.set("mUseGA", false);
		game.set("mUseFlurry", true);
		game.set("mUseKioskMode", true);
		game.controller.restart();
		assertTrue(Game.logs("FlurryAgent").contains("onStartSession FLURRY_KEY_SD3_FREE"));
		assertTrue((game.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		game.destroy();
		assertTrue(Game.logs("FlurryAgent").contains("onEndSession"));
	}

	@Test
	public void moreGamesNewsOnlyOnlineAndBeforeAVisit() throws Exception {
		// AsyncTask work now runs at once on the calling thread, so idling delivers each check's
		// result before the next step.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SDLActivity.CheckMoreGamesUpdate();
		Game.idle();
		// commit writes at once, so the next check sees the visit.
		game.activity.getSharedPreferences("AwemMoreGamesUpdate", 0).edit().putBoolean("isAlreadyVisited", true).commit();
		SDLActivity.CheckMoreGamesUpdate();
		Game.idle();
		// Clearing the visit leaves being offline as the only reason for the third false.
		game.activity.getSharedPreferences("AwemMoreGamesUpdate", 0).edit().clear().commit();
		Game.offline();
		SDLActivity.CheckMoreGamesUpdate();
		Game.idle();
		// One result per check, in order: online and unvisited gives true, a visit or being
		// offline gives false.
		assertEquals(List.of("nativeMoreGamesUpdate(true)", "nativeMoreGamesUpdate(false)", "nativeMoreGamesUpdate(false)"), game.told);
	}

	@Test
	public void likeItOpensInTheBrowserAndOpenUrlAddsAMissingScheme() {
		SDLActivity.ShowWebView(SDLActivity.LIKEIT_VIEW);
		Game.idle();
		assertTrue(shadowOf(game.activity).getNextStartedActivity().getDataString().startsWith("http://www.facebook.com/"));
		SDLActivity.OpenUrl("shop.example/game");
		assertEquals("http://shop.example/game", shadowOf(game.activity).getNextStartedActivity().getDataString());
		SDLActivity.OpenUrl("https://shop.example/game");
		assertEquals("https://shop.example/game", shadowOf(game.activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void analyticsEventsPageViewsProgressAndClicks() throws Exception {
		SDLActivity.trackEvent("Level", "Won", "3", 1);
		SDLActivity.trackPageView("Shop");
		SDLActivity.ShowWebView(SDLActivity.MOREGAMES_VIEW);
		SDLActivity.ShowWebView(SDLActivity.LIKEIT_VIEW);
		Game.idle();
		assertEquals(List.of("trackEvent Level Won 3 1", "trackPageView Shop", "trackEvent Buttons Clicks MoreGames 1",
				"trackEvent Buttons Clicks Facebook 1"), Game.logs("GoogleAnalyticsTracker").subList(1, 5));

		// Flurry is off by default, so progress is not logged.
		assertFalse(Game.logs("FlurryAgent").toString().contains("GameProgress"));
		game.set("mUseFlurry", true);
		SDLActivity.trackGameProgress("2", "5");
		// The first Flurry message, since none came before Flurry was turned on.
		String progress = Game.logs("FlurryAgent").get(0);
		assertTrue(progress, progress.startsWith("logEvent GameProgress") && progress.contains("Mission=2") && progress.contains("Level=5"));
	}
}
