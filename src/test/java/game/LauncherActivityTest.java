/*
 * Tests the free launcher activity, SDLActivityFree: its constants, its game layout and its ads.
 * Ad work is seen only through ShadowLog messages under the tags JoyAd and JoyBannerAd, checked
 * after idling the main looper. Each test gets a newly built activity, destroyed after it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import awem.libsdl.app.sd4.AdunionIns;
import awem.libsdl.app.sd4.free.JavaScriptInterface;
import awem.sd3.free.SDLActivityFree;

import com.letang.adunion.JoyBannerAdPosition;

/** The jobs of the launcher activity alone: its start and its ads. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	private Game game;

	@Before
	public void start() throws Exception {
		game = new Game("awem.sd3.free.SDLActivityFree");
	}

	@After
	public void stop() {
		game.destroy();
	}

	@Test
	public void settingsGameScreenPlayersAndAds() throws Exception {
		assertEquals("SD3FreeLT", SDLActivityFree.TAG);
		assertEquals("SD3 Free", SDLActivityFree.APP_TITLE);
		assertEquals("No Internet connection. Please try again later.", SDLActivityFree.NO_INTERNET_CONNECTION);
		ViewGroup gameLayout = (ViewGroup) game.surface().getParent();
		// The surface's parent layout holds four views; the fourth wraps the More Games WebView.
		assertEquals(4, gameLayout.getChildCount());
		assertSame(game.get("mWebViewMoreGames"), ((ViewGroup) gameLayout.getChildAt(3)).getChildAt(0));
		// The ads are set up while the activity is being built, before any test step.
		assertEquals("initAd", Game.logs("JoyAd").get(0));
	}

	@Test
	public void bannerOnlyOnceTheGameHasStartedOnTopOfANarrowScreen() {
		SDLActivityFree.AdvertStart(false);
		// Idling first shows that no banner work was merely posted and still waiting.
		Game.idle();
		assertTrue(Game.logs("JoyBannerAd").isEmpty());
		SDLActivityFree.SetGameStarted(true);
		SDLActivityFree.AdvertStart(false);
		SDLActivityFree.AdvertStop();
		// A banner shown again after a stop is not initialised again: the expected log has one
		// initBannerAd. One of these starts also logs the full-screen ad as showAd gamepause.
		SDLActivityFree.AdvertStart(true);
		Game.idle();
		assertEquals(java.util.List.of("initBannerAd POS_LEFT_TOP", "showBannerAd POS_LEFT_TOP", "closeBannerAd POS_LEFT_TOP",
				"showBannerAd POS_LEFT_TOP"), Game.logs("JoyBannerAd"));
		assertTrue(Game.logs("JoyAd").contains("showAd gamepause"));
	}

	@Test
	@Config(qualifiers = "w1000dp-h600dp")
	public void bannerAtTheBottomOfAWideScreen() {
		SDLActivityFree.SetGameStarted(true);
		SDLActivityFree.AdvertStart(false);
		Game.idle();
		assertTrue(Game.logs("JoyBannerAd").contains("showBannerAd POS_LEFT_BOTTOM"));
	}

	@Test
	public void topBannerHiddenWhileMoreGamesIsOpen() throws Exception {
		SDLActivityFree.SetGameStarted(true);
		SDLActivityFree.AdvertStart(false);
		SDLActivityFree.ShowWebView(SDLActivityFree.MOREGAMES_VIEW);
		Game.idle();
		assertEquals("closeBannerAd POS_LEFT_TOP", last("JoyBannerAd"));
		WebView web = (WebView) game.get("mWebViewMoreGames");
		((JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android")).CloseWebView();
		Game.idle();
		assertFalse(web.isShown());
		assertEquals("showBannerAd POS_LEFT_TOP", last("JoyBannerAd"));
	}

	@Test
	public void adsResumedAndDestroyedWithTheActivity() throws InterruptedException {
		SDLActivityFree.SetGameStarted(true);
		// Pause then resume leaves resumeAd as the last ad message.
		game.controller.pause().resume();
		assertEquals("resumeAd", last("JoyAd"));
		assertTrue(AdunionIns.GetInstance(game.activity).haveSupportAd());
		assertEquals(30, AdunionIns.GetInstance(game.activity).getSwitchTime());
		game.destroy();
		assertTrue(Game.logs("JoyAd").contains("destroyAd"));
		assertTrue(last("JoyBannerAd").startsWith("destroyBannerAd"));

		// A banner shown from another thread, destroyed before the main thread gets to it
		Thread gameThread = new Thread(() -> AdunionIns.GetInstance(game.activity).ShowBannerAd(JoyBannerAdPosition.POS_LEFT_TOP));
		gameThread.start();
		gameThread.join();
		AdunionIns.GetInstance(game.activity).DestroyAd();
		// Runs the show that the other thread posted, now after DestroyAd; the test passes if this
		// does not throw.
		Game.idle();
	}

	private static String last(String tag) {
		// Throws IndexOutOfBoundsException if nothing was logged under the tag.
		java.util.List<String> logs = Game.logs(tag);
		return logs.get(logs.size() - 1);
	}
}
