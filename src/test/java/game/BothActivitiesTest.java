/*
 * Parameterized Robolectric tests that run every case on both activities, as the native game would
 * call them. Each activity is named by its class, along with the host that the More Games page
 * keeps in its view and the folder its saves go under. The Game helper builds the activity, calls
 * its methods by name, drives its surface, keys and lifecycle, and records in told each call the
 * activity made to the game. The tests check that record, along with dialogs, preferences and the
 * platform shadows.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import awem.libsdl.app.sd4.free.JavaScriptInterface;

/** The jobs that both activities do, each run on both, as the game calls them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BothActivitiesTest {
	private final String className;
	private final String studioHost;
	private final String saveFolder;
	private Game game;

	/**
	 * The name pattern labels each run with its activity's class name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> activities() {
		return Arrays.asList(new Object[][] {
			{ "awem.sd3.free.SDLActivityFree", "www.gamestudio.example", "awem.sd3.free" },
			{ "awem.libsdl.app.sd4.SDLActivity", "www.games-studio.example", "awem.libsdl.app.sd3.free" },
		});
	}

	public BothActivitiesTest(String className, String studioHost, String saveFolder) {
		this.className = className;
		this.studioHost = studioHost;
		this.saveFolder = saveFolder;
	}

	@Before
	public void start() throws Exception {
		// Every media source reports a length of 1000 ms and no preparation delay, so loads by
		// absolute path succeed and each effect counts as active for one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		game = new Game(className);
	}

	@After
	public void stop() {
		game.destroy();
	}

	@Test
	public void surfaceReadyStartsTheGameThreadOnceThenResumesIt() throws Exception {
		// The first ready resizes the game and starts it on its own thread, which is why the test
		// waits for nativeInit; the second resizes and resumes it without another init, and
		// surfaceGone pauses it.
		game.surfaceReady(800, 480);
		game.awaitTold("nativeInit()");
		game.surfaceReady(800, 480);
		game.surfaceGone();
		assertEquals(Arrays.asList("onNativeResize(800, 480, 4)", "nativeInit()", "onNativeResize(800, 480, 4)",
				"nativeResume()", "nativePause()"), game.told);
	}

	@Test
	public void touchesReachTheGameAtTheFrameFlipButNotUnderAWebView() throws Exception {
		touch(10f, 20f);
		assertFalse(game.told.contains("onNativeTouch(0, 0, 0, 10.0, 20.0, 1.0)"));
		game.call("flipBuffers");
		assertTrue(game.told.contains("onNativeTouch(0, 0, 0, 10.0, 20.0, 1.0)"));

		// The More Games view disables the surface, so onTouch is no longer called and the later
		// touch never reaches the game.
		game.call("ShowWebView", 1);
		Game.idle();
		touch(30f, 40f);
		game.call("flipBuffers");
		assertFalse(game.told.contains("onNativeTouch(0, 0, 0, 30.0, 40.0, 1.0)"));
	}

	private void touch(float x, float y) {
		// The touch has device 0, pointer 0, action 0 (ACTION_DOWN) and the default pressure of
		// 1.0, which gives the expected onNativeTouch text.
		game.surface().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void keysReachTheGameAndBackAsksForThePauseDialog() {
		press(KeyEvent.KEYCODE_A);
		press(KeyEvent.KEYCODE_BACK);
		// KEYCODE_A is 29; back never reaches onNativeKey, because the surface passes it on, and
		// the activity asks for the pause dialog instead.
		assertEquals(Arrays.asList("onNativeKeyDown(29)", "onNativeKeyUp(29)", "nativeShowPauseDialog(true)"), game.told);
	}

	private void press(int keyCode) {
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void softKeyboardKeepsTypedTextUpToItsLength() throws Exception {
		InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The arguments are the control, a length of 3 and the starting text "ab": C makes "abc",
		// D is cut off by the length, and DEL leaves "ab".
		game.call("showSoftKeyboard", "name", 3, "ab");
		Game.idle();
		assertTrue(shadowOf(imm).isSoftInputVisible());
		press(KeyEvent.KEYCODE_C);
		press(KeyEvent.KEYCODE_D);
		assertEquals("abc", game.call("getSoftKeyboardText"));
		press(KeyEvent.KEYCODE_DEL);
		assertEquals("ab", game.call("getSoftKeyboardText"));
		game.call("hideSoftKeyboard");
		Game.idle();
		assertFalse(shadowOf(imm).isSoftInputVisible());

		game.set("mDisableKeyboard", true);
		game.call("showSoftKeyboard", "name", 3, "ab");
		assertEquals("Player", game.call("getSoftKeyboardText"));
	}

	@Test
	public void accelerometerReadingsReachTheGameInG() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// The accelerometer is looked up when the surface is created, so it has to be added before
		// surfaceReady.
		game.surfaceReady(800, 480);
		float g = SensorManager.GRAVITY_EARTH;
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { g, 0f, -g / 2 }).build());
		assertTrue(game.told.toString(), game.told.contains("onNativeAccel(1.0, 0.0, -0.5)"));
	}

	@Test
	public void glContextOnTheSurfaceAndNoFrameFlipWhilePaused() throws Exception {
		assertEquals(true, game.call("createGLContext", 2, 0));
		EGL10 egl = (EGL10) EGLContext.getEGL();
		assertEquals(game.get("mEGLContext"), egl.eglGetCurrentContext());
		assertNotEquals(EGL10.EGL_NO_CONTEXT, game.get("mEGLContext"));
		assertNotEquals(EGL10.EGL_NO_SURFACE, game.get("mEGLSurface"));

		// Marking the game as started keeps pause from finishing the activity; while paused,
		// flipBuffers holds back the queued touch, which arrives at the first flip after resume.
		game.call("SetGameStarted", true);
		game.controller.pause();
		touch(1f, 2f);
		game.call("flipBuffers");
		assertFalse(game.told.contains("onNativeTouch(0, 0, 0, 1.0, 2.0, 1.0)"));
		game.controller.resume();
		game.call("flipBuffers");
		assertTrue(game.told.contains("onNativeTouch(0, 0, 0, 1.0, 2.0, 1.0)"));
	}

	@Test
	public void audioStreamTakesShortAndByteBuffers() throws Exception {
		// With both flags true the buffer is a short array at least 2048 long, twice the 1024
		// asked for; with both false it is a byte array at least 1024 long; each init tells the
		// game to run its audio thread once.
		Object shorts = game.call("audioInit", 22050, true, true, 1024);
		assertTrue(((short[]) shorts).length >= 2048);
		game.call("audioWriteShortBuffer", shorts);
		game.call("audioQuit");
		Object bytes = game.call("audioInit", 22050, false, false, 1024);
		assertTrue(((byte[]) bytes).length >= 1024);
		game.call("audioWriteByteBuffer", bytes);
		game.call("audioQuit");
		assertEquals(Arrays.asList("nativeRunAudioThread()", "nativeRunAudioThread()"), game.told);
	}

	@Test
	public void backgroundMusicThroughTheGamesCalls() throws Exception {
		// The second argument is 1 for the music handle here and 0 for sample handles below; an
		// absolute path is loaded as a file.
		int music = (Integer) game.call("BASS_StreamCreateFile", "/music/theme.ogg");
		assertNotEquals(0, music);
		assertEquals(1, game.call("BASS_ChannelPlay", music, 1));
		assertEquals(1, game.call("BASS_ChannelIsActive", music, 1));
		assertEquals(1, game.call("BASS_ChannelStop", music, 1));
		assertEquals(0, game.call("BASS_ChannelIsActive", music, 1));
		assertEquals(1, game.call("BASS_ChannelPlay", music, 1));
		game.call("pauseBackgroundMusic");
		assertEquals(false, game.call("isBackgroundMusicPlaying"));
		game.call("resumeBackgroundMusic");
		assertEquals(true, game.call("isBackgroundMusicPlaying"));
		game.call("stopBackgroundMusic");
		assertEquals(0, game.call("BASS_ChannelIsActive", music, 1));
		game.call("rewindBackgroundMusic");
		assertEquals(true, game.call("isBackgroundMusicPlaying"));
		game.call("setBackgroundMusicVolume", 0.3f);
		assertEquals(0.3f, game.call("getBackgroundMusicVolume"));
		assertEquals(1, game.call("BASS_MusicFree", music));
		assertEquals(false, game.call("isBackgroundMusicPlaying"));
		game.call("playBackgroundMusic", "/music/menu.ogg", true);
		assertEquals(true, game.call("isBackgroundMusicPlaying"));
		// Without a leading slash the name is looked up in the assets, and with no such asset the
		// call returns 0.
		assertEquals(0, game.call("BASS_StreamCreateFile", "missing.ogg"));
	}

	@Test
	public void soundEffectsThroughTheGamesCalls() throws Exception {
		int sample = (Integer) game.call("BASS_SampleLoad", "/sfx/click.wav");
		assertNotEquals(0, sample);
		// A sample play returns a stream id, and the stream stays active because the test clock
		// has not used up the sample's 1000 ms.
		assertNotEquals(0, game.call("BASS_ChannelPlay", sample, 0));
		assertEquals(1, game.call("BASS_ChannelIsActive", sample, 0));
		assertEquals(1, game.call("BASS_ChannelStop", sample, 0));
		assertEquals(0, game.call("BASS_ChannelIsActive", sample, 0));
		assertNotEquals(0, game.call("playEffect", "/sfx/bell.wav", true));
		game.call("setEffectsVolume", 0.4f);
		assertEquals(0.4f, game.call("getEffectsVolume"));
		game.call("unloadEffect", "/sfx/bell.wav");
		assertEquals(1, game.call("BASS_SampleFree", sample));
		game.call("BASS_Stop");
		assertEquals(0, game.call("BASS_ChannelIsActive", sample, 0));
	}

	@Test
	public void volumesAreTheGamesTimesTheSystemsRoundedDown() throws Exception {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max * 2 / 3, 0);
		// With the system volume at about two thirds of its maximum, 80 × 2/3 ≈ 53% is rounded
		// down to 0.5 and 50 × 2/3 ≈ 33% to 0.3; at the maximum, regaining focus reads the system
		// again and gives 0.8 and 0.5.
		game.call("setSoundAndMusicVolumFromGame", 80, 50);
		assertEquals(0.5f, game.call("getBackgroundMusicVolume"));
		assertEquals(0.3f, game.call("getEffectsVolume"));

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		game.controller.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(0.8f, game.call("getBackgroundMusicVolume"));
		assertEquals(0.5f, game.call("getEffectsVolume"));
	}

	@Test
	public void moreGamesOfflineShowsTheNoInternetMessage() throws Exception {
		Game.offline();
		game.call("ShowWebView", 1);
		assertEquals("No Internet connection. Please try again later.", shadowOf((AlertDialog) Game.latestDialog()).getMessage());
	}

	@Test
	public void moreGamesShowsThePageAndClosesByScriptOrBack() throws Exception {
		WebView web = (WebView) game.get("mWebViewMoreGames");
		game.call("ShowWebView", 1);
		Game.idle();
		assertTrue(web.isShown());
		assertFalse(game.surface().isEnabled());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://"));
		// Opening the page marks it as visited, so the update check tells the game that there is
		// no news.
		assertTrue(game.activity.getSharedPreferences("AwemMoreGamesUpdate", 0).getBoolean("isAlreadyVisited", false));
		assertTrue(game.told.contains("nativeMoreGamesUpdate(false)"));

		WebViewClient client = shadowOf(web).getWebViewClient();
		// Links on the studio host stay in the view; any other link is sent out as a VIEW intent
		// and counts as handled.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://" + studioHost + "/games"));
		assertTrue(client.shouldOverrideUrlLoading(web, "http://shop.example/game"));
		assertEquals("http://shop.example/game", shadowOf(game.activity).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:games@example.com"));

		((JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android")).CloseWebView();
		Game.idle();
		assertFalse(web.isShown());
		assertTrue(game.surface().isEnabled());

		game.call("ShowWebView", 1);
		Game.idle();
		shadowOf(web).setCanGoBack(true);
		web.loadUrl("about:blank");
		// With history, back keeps the view open and reloads a page on the studio host; without
		// it, back closes the view and never reaches the game's pause dialog.
		press(KeyEvent.KEYCODE_BACK);
		assertTrue(web.isShown());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://" + studioHost + "/"));
		shadowOf(web).setCanGoBack(false);
		press(KeyEvent.KEYCODE_BACK);
		assertFalse(web.isShown());
		assertFalse(game.told.contains("nativeShowPauseDialog(true)"));
	}

	@Test
	public void messageDialogWithOk() throws Exception {
		game.call("showMessage", "Saved", "Your game was saved.");
		AlertDialog dialog = (AlertDialog) Game.latestDialog();
		assertEquals("Saved", shadowOf(dialog).getTitle());
		assertEquals("Your game was saved.", shadowOf(dialog).getMessage());
		assertEquals("Ok", dialog.getButton(Dialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void exitDialogYesFinishesNoStaysAndNoneOverAWebView() throws Exception {
		game.call("showExitDialog");
		AlertDialog dialog = (AlertDialog) Game.latestDialog();
		assertEquals("Do you really want to exit?", shadowOf(dialog).getMessage());
		// No leaves the activity running; Yes finishes it and tells the game to quit; while a web
		// view is shown, asking for the exit dialog shows nothing.
		Game.click(dialog, Dialog.BUTTON_NEGATIVE);
		assertFalse(game.activity.isFinishing());
		game.call("showExitDialog");
		Game.click(((AlertDialog) Game.latestDialog()), Dialog.BUTTON_POSITIVE);
		assertTrue(game.activity.isFinishing());
		assertTrue(game.told.contains("nativeQuit()"));

		game.call("ShowWebView", 1);
		Game.idle();
		int shown = ShadowDialog.getShownDialogs().size();
		game.call("showExitDialog");
		Game.idle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void raterAsksAfterEnoughLaunchesAndDaysUntilNoThanks() throws Exception {
		// Launches 1 to 6, spread over three days, stay below the launch count; the seventh asks,
		// Later stores nothing so the eighth asks again in a new dialog, and after No thanks
		// nothing more is shown.
		game.call("ShowRater");
		ShadowSystemClock.advanceBy(Duration.ofDays(3));
		for (int launch = 2; launch < 7; launch++) {
			game.call("ShowRater");
		}
		Game.idle();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		game.call("ShowRater");
		AlertDialog dialog = (AlertDialog) Game.latestDialog();
		assertEquals("Rate SD3 Free", shadowOf(dialog).getTitle());
		Game.click(dialog, Dialog.BUTTON_NEUTRAL);
		game.call("ShowRater");
		dialog = (AlertDialog) Game.latestDialog();
		assertNotEquals(dialog, ShadowDialog.getShownDialogs().get(0));
		Game.click(dialog, Dialog.BUTTON_NEGATIVE);
		int shown = ShadowDialog.getShownDialogs().size();
		game.call("ShowRater");
		Game.idle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void raterAskedDirectlyRateOpensTheStorePage() throws Exception {
		game.callFromGameThread("ShowRaterMessage");
		Game.click(((AlertDialog) Game.latestDialog()), Dialog.BUTTON_POSITIVE);
		Intent store = shadowOf(game.activity).getNextStartedActivity();
		// Both activities send the player to the same store page.
		assertEquals("market://details?id=awem.sd3.free", store.getDataString());
	}

	@Test
	public void saveStorageFoldersAndLanguage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(true, game.call("checkingMediaAvailability"));
		String root = (String) game.call("getExternalStorageDirectory");
		// A mounted card counts as available and gets a .nomedia file in the activity's save
		// folder; a read-only card does not count.
		assertTrue(new File(root, "Android/data/" + saveFolder + "/files/.nomedia").isFile());
		assertEquals(Locale.getDefault().getLanguage(), game.call("getCurrentLanguageCode"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertEquals(false, game.call("checkingMediaAvailability"));
	}

	@Test
	public void deviceIdIsMadeOnceAndKept() throws Exception {
		Object id = game.call("id", game.activity);
		assertEquals(id, game.call("id", game.activity));
		game.set("uniqueID", null);
		// The id survives the cached field being cleared, so it is also kept somewhere outside
		// that field.
		assertEquals(id, game.call("id", game.activity));
	}

	@Test
	public void titleSetFromTheGameThread() throws Exception {
		game.callFromGameThread("setActivityTitle", "Level 2");
		Game.idle();
		assertEquals("Level 2", game.activity.getTitle());
	}

	@Test
	public void pauseBeforeTheGameStartedFinishes() {
		game.controller.pause();
		assertTrue(game.activity.isFinishing());
		// Before the game has started, pause finishes the activity, telling the game to quit
		// before it tells it about the pause dialog.
		assertEquals(Arrays.asList("nativeQuit()", "nativeShowPauseDialog(false)"), game.told);
	}

	@Test
	public void pauseStopsMusicResumeRestartsItDestroyQuitsTheGame() throws Exception {
		game.call("SetGameStarted", true);
		game.call("playBackgroundMusic", "/music/theme.ogg", true);
		game.surfaceReady(800, 480);
		game.awaitTold("nativeInit()");
		game.controller.pause();
		assertFalse(game.activity.isFinishing());
		// Once the game has started, pause keeps the activity, stops the music and reports the
		// pause dialog; resume restarts the music, and destroy quits the game and clears the game
		// thread.
		assertEquals(false, game.call("isBackgroundMusicPlaying"));
		assertTrue(game.told.contains("nativeShowPauseDialog(false)"));
		game.controller.resume();
		assertEquals(true, game.call("isBackgroundMusicPlaying"));
		game.controller.pause().stop().destroy();
		assertTrue(game.told.contains("nativeQuit()"));
		assertNull(game.get("mSDLThread"));
	}

	@Test
	public void greeWithoutConnectionShowsTheNoInternetMessage() throws Exception {
		game.set("mUseGreePlatformSDK", true);
		Game.offline();
		// With the platform flag on and no connection, the achievements call shows the no-internet
		// message.
		game.call("GreeShowAchievements");
		assertEquals("No Internet connection. Please try again later.", shadowOf((AlertDialog) Game.latestDialog()).getMessage());
	}

	@Test
	public void smallAnswersToTheGame() throws Exception {
		assertEquals(0, game.call("isCheated"));
		assertEquals(false, game.call("isKeyboardDisabled"));
		game.call("preInit");
		assertEquals(Arrays.asList("passAssetManagerToNative(true)"), game.told);
	}
}
