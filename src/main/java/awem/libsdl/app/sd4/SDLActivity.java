/*
 * Runs a native game inside one activity. The activity loads the native libraries, builds a frame
 * layout with the rendering surface and hidden web-view overlays, and exposes static entry points
 * that native code calls for EGL setup and buffer swaps, PCM audio output, music and effects,
 * soft-keyboard text, analytics and dialogs. Nearly all state is static, and mSingleton and
 * handler are only valid after onCreate has run, so any static method that posts messages or
 * touches views needs onCreate to come first. Calls that change the UI are posted to handler or
 * commandHandler, which run them on the main thread. Touch events are queued by eventPut and
 * handed to native code in one batch after each buffer swap. isPaused is set by the lifecycle
 * callbacks and gates frame swaps, music playback and sample loading.
 */
package awem.libsdl.app.sd4;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import awem.leon.artpizding.lib.Cocos2dxMusic;
import awem.leon.artpizding.lib.Cocos2dxSound;
import awem.libsdl.app.sd4.free.AppRater;
import awem.libsdl.app.sd4.free.DialogMessage;
import awem.libsdl.app.sd4.free.JavaScriptInterface;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mopub.mobileads.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Static members are used as if only one instance exists; mSingleton points at the most recently
 * created activity and backs every static call that needs a Context.
 */
@SuppressLint("UseSparseArrays") public class SDLActivity extends Activity {

	/**
	 * Serves both as the preferences file name and as the key inside it; uniqueID caches the value
	 * id() reads or generates.
	 */
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	private static String uniqueID = null;

	/**
	 * View type codes accepted by ShowWebView, ShowWebViewInternal and CloseWebViewInternal; any
	 * other value does nothing.
	 */
	public static final int MOREGAMES_VIEW = 1;
	public static final int LIKEIT_VIEW = 2;

	/**
	 * Localized strings loaded from resources in onCreate; they stay null until then.
	 */
	public static String PROGRESS_PUBLISHED;
	public static String PROGRESS_ERROR;
	public static String GOT_NEW_ACHIEVMENT;
	public static String NO_INTERNET_CONNECTION;

	/**
	 * Resolved from the libraries loaded in the static block below.
	 */
	public native static void nativeInit();
	public native static void nativePause();
	public native static void nativeResume();
	public native static void nativeQuit();
	public native static void nativeRunAudioThread();
	public native static void nativeUnlockGame();
	public native static void nativeMoreGamesUpdate(boolean val);
	public native static void nativeShowPauseDialog(boolean val);
	public native static boolean passAssetManagerToNative(AssetManager assetMgr);

	public native static void onNativeKeyDown(int keyCode);
	public native static void onNativeKeyUp(int keyCode);
	public native static void onNativeTouch(int touchDevId, int pointerFingerId, int action, float x, float y, float p);
	public native static void onNativeAccel(float x, float y, float z);
	public native static void onNativeResize(int x, int y, int format);

	/**
	 * Game-side volumes as percentages, scaled by the system music volume in setVolumeFromSystem.
	 */
	private static int mMusVol = 50;
	private static int mSndVol = 50;

	/**
	 * Message codes switched on by handler; they only need to be distinct from each other and from
	 * 0.
	 */
	private static final int HANDLER_SHOW_DIALOG = 1;
	private static final int HANDLER_MOREGAMES_SHOW = 21;
	private static final int HANDLER_MOREGAMES_CLOSE = 22;
	private static final int HANDLER_MOREGAMES_CHECK_UPDATE = 23;
	private static final int HANDLER_LIKEIT_SHOW = 24;
	private static final int HANDLER_LIKEIT_CLOSE = 25;
	private static final int HANDLER_SHOW_RATER = 41;
	private static final int HANDLER_SHOW_EXIT_DIALOG = 31;

	/**
	 * These flags are set in onCreate from the package name and boolean resources; mGATracker is
	 * only created in onStart, when mUseGA is set.
	 */
	private static GoogleAnalyticsTracker		mGATracker;
	private static boolean		mUseGA;
	private static boolean		isSD3;
	private static boolean		isFree;
	private static boolean		mUseKioskMode;
	private static boolean		mUseAmazonFeatures;
	private static boolean		mUseStatistics;
	private static boolean		mUseFlurry;
	private static boolean		mUseAdvert;
	private static boolean		mShowRater;
	private static boolean		mIsCheated;
	private static boolean		mDisableKeyboard;
	private static boolean		mUseAppFlood;
	private static boolean		mUseGreePlatformSDK;
	private static String		gaKey;
	private static String		gameKeyForMoreGames;

	public static String TAG;
	public static String FLURRY_APPLICATION_API_KEY;
	public static String APPFLOOD_APPKEY;
	public static String APPFLOOD_SKEY;
	public static String GA_APPLICATION_API_KEY;
	public static String APP_TITLE;
	public static String PLAYER;
	public static String PACKAGE_NAME;
	/**
	 * Capacity of the touch queue in events; each event uses three slots in each queue array.
	 */
	static final int MAX_EVENTS_SIZE = 128;

	/**
	 * Set while an overlay is open so that ShowWebViewInternal does not reload it; each close path
	 * clears it.
	 */
	private static boolean mIsWebViewStarted;

	private static Handler			handler;
	private static FrameLayout		mGameLayout;
	private static WebView			mWebViewMoreGames;
	private static WebView			mWebViewLikeIt;
	private static LinearLayout		mLayoutForWebViewLI;
	private static LinearLayout		mLayoutForWebViewMG;
	private static LinearLayout		mLayoutForWebViewMGBorder;
	private static View mBackgroundView;
	private static View mBackgroundViewForMGBorder;

	/**
	 * Set when the soft keyboard opens; hideSoftKeyboard resets them to null and 8.
	 */
	public static String mControlId;
	public static int mMaxTextLength;

	private static int widthPixels;
	private static int heightPixels;
	/**
	 * True between onPause and the point where both resume and window focus have come back; frame
	 * swaps, music starts and sample loads are skipped while it is set.
	 */
	private static boolean isPaused;

	// Main components
	private static Thread mSDLThread;
	/**
	 * Set in onCreate before anything that uses it, including eventPut, which locks on it.
	 */
	private static SDLActivity mSingleton;
	private static SDLSurface mSurface;

	// EGL objects
	private static EGLContext mEGLContext;
	/**
	 * The display and config are fixed by the first successful initEGL; the context and surface
	 * can be replaced later by createEGLSurface and createEGLContext.
	 */
	private static EGLSurface mEGLSurface;
	private static EGLDisplay mEGLDisplay;
	private static EGLConfig mEGLConfig;
	private static int mGLMajor, mGLMinor;

	// Audio
	private static Thread mAudioThread;
	/**
	 * Created by audioInit, written by the audioWrite methods and released by audioQuit.
	 */
	private static AudioTrack mAudioTrack;

	// Music and sound effect players
	private static Cocos2dxMusic backgroundMusicPlayer;
	private static Cocos2dxSound soundPlayer;

	// Game started flag
	private static boolean mIsGameStarted;

	// Pause the game when activity does not have focus, resume when focus is back
	static boolean mHasFocus = false;
	/**
	 * Both flags must be true to clear isPaused, so onResume and onWindowFocusChanged each check
	 * the other before resuming music.
	 */
	static boolean mHasResumed = false;

	/**
	 * Flurry receives only a space-joined string and no value, e.g. ("Buttons", "Clicks",
	 * "MoreGames", 1) is logged as "Buttons Clicks MoreGames".
	 */
	public static void trackEvent(String Category, String Action, String Label, int value) {
		if(mUseGA) mGATracker.trackEvent(Category, Action, Label, value);
		if(mUseFlurry) FlurryAgent.logEvent(Category+" "+Action+" "+Label);
	}

	/**
	 * Sends mission and level as named parameters of one "GameProgress" event; it does nothing
	 * unless Flurry is enabled.
	 */
	public static void trackGameProgress(String Mission,String Level) {
		if(mUseFlurry) {
			Map<String,String> parm = new HashMap<String,String>();
			parm.put("Mission", Mission);
			parm.put("Level", Level);
			FlurryAgent.logEvent("GameProgress",parm);
		}
	}

	/**
	 * While this is false, onPause finishes the activity.
	 */
	public static void SetGameStarted(boolean isGameStarted) {
		mIsGameStarted = isGameStarted;
	}

	public static SDLActivity getInstance() {
		return mSingleton;
	}

	//
	// This function return 1 if user already cheat game
	//
	public static int isCheated() {
		// Returned as 0 or 1 for native callers; the value comes from the IS_CHEATED resource read
		// in onCreate.
		return mIsCheated ? 1 : 0;
	}

	/**
	 * The same page name goes to GA as a page view and to Flurry as a plain event.
	 */
	public static void trackPageView(String Page) {
		if(mUseGA)	mGATracker.trackPageView(Page);
		if(mUseFlurry) FlurryAgent.logEvent(Page);
	}

	/**
	 * Posts to handler, which starts a new BackgroundTask on the main thread; handler is null
	 * before onCreate.
	 */
	public static void CheckMoreGamesUpdate() {
		Message msgObj = new Message();
		msgObj.what = HANDLER_MOREGAMES_CHECK_UPDATE;
		handler.sendMessage(msgObj);
	}

	public void GreeInit() {
	}

	public static void GreeAuthorize() {
	}

	public static void GreeLogout() {
	}

	public static void GreePublishScore(int action,int value) {
		if ( mUseGreePlatformSDK ) {
			mSingleton.isOnline();
		}
	}

	public static void GreeShowLeaderBoard() {
		if ( mUseGreePlatformSDK && !mSingleton.isOnline() ) {
			showMessage("",NO_INTERNET_CONNECTION);
		}
	}

	public static void GreeShowAchievements() {
		if ( mUseGreePlatformSDK && !mSingleton.isOnline() ) {
			showMessage("",NO_INTERNET_CONNECTION);
		}
	}

	public static void GreeUpdateAchievements(int id)
	{
		if ( mUseGreePlatformSDK ) {
			mSingleton.isOnline();
		}
	}

	/**
	 * A type other than the two view codes leaves what at 0, which matches no case in handler, so
	 * the message is ignored.
	 */
	public static void ShowWebView(int type) {
		Message msgObj = new Message();
		if(type == MOREGAMES_VIEW ) {
			msgObj.what = HANDLER_MOREGAMES_SHOW;	
		}
		else if(type == LIKEIT_VIEW) {
			msgObj.what = HANDLER_LIKEIT_SHOW;	
		}
		handler.sendMessage(msgObj);
	}

	/**
	 * The first call starts the SDLMain thread; later calls resume native code instead of starting
	 * a second thread, until onDestroy or flipEGL clears mSDLThread.
	 */
	public static void startApp() {
		if (mSDLThread == null) {
			Log.v(TAG, "Start new main thread");
			mSDLThread = new Thread(new SDLMain(), "SD4FThread");
			mSDLThread.start();
		} else {
			Log.v(TAG, "Resume main thread");
			nativeResume();
		}
	}

	public static void AdvertStop() {
	}

	public static void AdvertStart(boolean show) {
	}

	public static void AdvertRevert() {
	}

	@SuppressLint("UseSparseArrays")
	public static void UnlockFullGame(String Payment) {
	}

	public static void OpenUrl(String url) {
		String urlToOpen = url;
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			urlToOpen = "http://" + url;
		}

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
		mSingleton.startActivity(browserIntent);
	}

	/**
	 * The first successful call picks the display and config and then builds the surface; once
	 * mEGLDisplay is set, later calls only rebuild the surface.
	 */
	public static boolean initEGL(int majorVersion, int minorVersion) {
		if (SDLActivity.mEGLDisplay == null) {
			Log.v(TAG, "Starting up OpenGL ES " + majorVersion + "." + minorVersion);

			try {
				EGL10 egl = (EGL10)EGLContext.getEGL();
				EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

				int[] version = new int[2];
				egl.eglInitialize(dpy, version);

				// Only major versions 1 and 2 select a renderable bit; any other version leaves
				// renderableType at 0 in the request.
				int EGL_OPENGL_ES_BIT = 1;
				int EGL_OPENGL_ES2_BIT = 4;
				int renderableType = 0;
				if (majorVersion == 2) {
					renderableType = EGL_OPENGL_ES2_BIT;
				} else if (majorVersion == 1) {
					renderableType = EGL_OPENGL_ES_BIT;
				}
				// The attribute list is key/value pairs ended by EGL_NONE.
				int[] configSpec = {
						EGL10.EGL_RENDERABLE_TYPE, renderableType, EGL10.EGL_NONE
				};

				EGLConfig[] configs = new EGLConfig[1];
				int[] num_config = new int[1];
				// Only one config is requested; num_config[0] of 0 means none matched the spec.
				if (!egl.eglChooseConfig(dpy, configSpec, configs, 1, num_config) || num_config[0] == 0) {
					Log.e("SDL", "No EGL config available");
					return false;
				}
				EGLConfig config = configs[0];

				// Stored only after a config was found, so a failed call leaves mEGLDisplay null
				// and the next call repeats the full setup.
				SDLActivity.mEGLDisplay = dpy;
				SDLActivity.mEGLConfig = config;
				SDLActivity.mGLMajor = majorVersion;
				SDLActivity.mGLMinor = minorVersion;

				return SDLActivity.createEGLSurface();
			} catch(Exception e) {
				Log.v(TAG, e+"");
				for(StackTraceElement s : e.getStackTrace()) {
					Log.v(TAG, s.toString());
				}
				return false;
			}
		} else return SDLActivity.createEGLSurface();
	}

	/**
	 * Returns false unless initEGL has stored both display and config.
	 */
	public static boolean createEGLSurface() {
		if (SDLActivity.mEGLDisplay != null && SDLActivity.mEGLConfig != null) {
			Log.v(TAG, "Creating EGL Surface");
			EGL10 egl = (EGL10)EGLContext.getEGL();

			// The context is created once and kept across surface rebuilds.
			if (SDLActivity.mEGLContext == null) {
				Log.v(TAG, "Creating new EGL context");
				SDLActivity.createEGLContext();
			}

			// The old surface is unbound before it is destroyed, so no current binding refers to
			// it.
			if (SDLActivity.mEGLSurface != null) {
				egl.eglMakeCurrent(SDLActivity.mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(SDLActivity.mEGLDisplay, SDLActivity.mEGLSurface);
			}

			Log.v(TAG, "Creating new EGL Surface");
			// The window surface is bound to mSurface, the SDLSurface created in onCreate.
			EGLSurface surface = egl.eglCreateWindowSurface(SDLActivity.mEGLDisplay, SDLActivity.mEGLConfig, SDLActivity.mSurface, null);
			// Without a window surface the game cannot draw, so the activity is finished, which
			// also calls nativeQuit through the overridden finish.
			if (surface == EGL10.EGL_NO_SURFACE) {
				Log.e(TAG, "Couldn't create surface");
				mSingleton.finish();
				return false;
			}

			// After the unbind above, the current context differs from mEGLContext, so the new
			// surface gets bound; binding is skipped only when mEGLContext is already current on
			// this thread.
			if (egl.eglGetCurrentContext() != SDLActivity.mEGLContext) {
				// If binding with the existing context fails, a fresh context is created and
				// binding is tried once more.
				if (!egl.eglMakeCurrent(SDLActivity.mEGLDisplay, surface, surface, SDLActivity.mEGLContext)) {
					Log.e(TAG, "Old EGL Context doesnt work, trying with a new one");
					createEGLContext();
					if (!egl.eglMakeCurrent(SDLActivity.mEGLDisplay, surface, surface, SDLActivity.mEGLContext)) {
						Log.e(TAG, "Failed making EGL Context current");
						return false;
					}
				}
			}
			// The surface is stored only after it has been bound.
			SDLActivity.mEGLSurface = surface;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Asks for a context whose client version equals mGLMajor; it depends on initEGL having set
	 * mEGLDisplay, mEGLConfig and mGLMajor.
	 */
	public static boolean createEGLContext() {
		EGL10 egl = (EGL10)EGLContext.getEGL();
		int EGL_CONTEXT_CLIENT_VERSION=0x3098;
		int contextAttrs[] = new int[] { EGL_CONTEXT_CLIENT_VERSION, SDLActivity.mGLMajor, EGL10.EGL_NONE };
		SDLActivity.mEGLContext = egl.eglCreateContext(SDLActivity.mEGLDisplay, SDLActivity.mEGLConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);

		Log.v(TAG, "createEGLContext - done");

		if (SDLActivity.mEGLContext == EGL10.EGL_NO_CONTEXT) {
			Log.e(TAG, "Couldn't create context");
			return false;
		}
		return true;
	}

	/**
	 * Entry point for native code; it forwards to initEGL unchanged.
	 */
	public static boolean createGLContext(int majorVersion, int minorVersion) {
		return SDLActivity.initEGL(majorVersion, minorVersion);
	}

	/**
	 * While paused, the swap is skipped, and with it eventCallNative, so touches stay queued and
	 * any beyond the queue capacity are dropped.
	 */
	public static void flipBuffers() {
		if(!isPaused)
			SDLActivity.flipEGL();
	}

	/**
	 * Runs on the thread that renders: it waits for native and GL drawing to finish, presents the
	 * frame, then delivers the queued touches.
	 */
	public static void flipEGL() {
		try {
			EGL10 egl = (EGL10)EGLContext.getEGL();

			egl.eglWaitNative(EGL10.EGL_CORE_NATIVE_ENGINE, null);

			egl.eglWaitGL();

			egl.eglSwapBuffers(SDLActivity.mEGLDisplay, SDLActivity.mEGLSurface);

			// Deliver the touch events recorded since the last frame
			eventCallNative();

		} catch(Exception e) {
			Log.v(TAG, "flipEGL(): " + e);
			for(StackTraceElement s : e.getStackTrace()) {
				Log.v(TAG, s.toString());
			}

			//Quit and reload app
			nativeQuit();

			try {
				SDLActivity.mSDLThread.join(1);
			} catch(Exception ee) {
				Log.v(TAG, "Problem stopping thread: " + ee);
			}

			SDLActivity.mSDLThread = null;
			if (mSDLThread == null) {
				mSDLThread = new Thread(new SDLMain(), "SDL4Thread");
				mSDLThread.start();
			}

		}
	}

	/**
	 * Must run after onCreate has set mAssetManager; a failure is only logged.
	 */
	public static void preInit() {
		if (passAssetManagerToNative(mAssetManager) == false) {
			Log.e(TAG, "preInit: fail to passAssetManagerToNative(mAssetManager)");
		}
	}

	/**
	 * Ignored while paused.
	 */
	public static void playBackgroundMusic(String path, boolean isLoop)
	{
		if(!isPaused)
			backgroundMusicPlayer.playBackgroundMusic(path, isLoop);
	}

	public static void stopBackgroundMusic()
	{
		backgroundMusicPlayer.stopBackgroundMusic();
	}

	public static void pauseBackgroundMusic()
	{
		backgroundMusicPlayer.pauseBackgroundMusic();
	}

	/**
	 * Ignored while paused, which is why onResume and onWindowFocusChanged clear isPaused before
	 * calling it.
	 */
	public static void resumeBackgroundMusic()
	{
		if(!isPaused)
			backgroundMusicPlayer.resumeBackgroundMusic();
	}

	public static void rewindBackgroundMusic()
	{
		backgroundMusicPlayer.rewindBackgroundMusic();
	}

	public static boolean isBackgroundMusicPlaying()
	{
		return backgroundMusicPlayer.isBackgroundMusicPlaying();
	}

	public static float getBackgroundMusicVolume()
	{
		return backgroundMusicPlayer.getBackgroundVolume();
	}

	public static void setBackgroundMusicVolume(float volume)
	{
		backgroundMusicPlayer.setBackgroundVolume(volume);
	}

	/**
	 * Returns the id from the sound player, which the BASS_ channel methods take as a handle when
	 * is_music is 0.
	 */
	public static int playEffect(String path, boolean isLoop)
	{
		return soundPlayer.playEffect(path, isLoop);
	}

	public static void stopEffect(int nSoundId)
	{
	}

	public static float getEffectsVolume()
	{
		return soundPlayer.getEffectsVolume();
	}

	public static void setEffectsVolume(float volume)
	{
		soundPlayer.setEffectsVolume(volume);
	}

	public static void preloadEffect(String path)
	{
		soundPlayer.preloadEffect(path);
	}

	public static void unloadEffect(String path)
	{
		soundPlayer.unloadEffect(path);
	}

	/**
	 * Ends both players; they are created only in onCreate, so calling this earlier throws.
	 */
	public static void end()
	{
		backgroundMusicPlayer.end();
		soundPlayer.end();
	}

	public static int BASS_ChannelSetAttribute(int channel_or_music_or_sample, int type, float value)
	{
		return 1;
	}

	/**
	 * Returns 0 while paused; otherwise the preload id from the sound player becomes the sample
	 * handle.
	 */
	public static int BASS_SampleLoad(String fileName)
	{
		return isPaused ? 0 : soundPlayer.preloadEffect(fileName);
	}

	public static int BASS_ErrorGetCode()
	{
		return 0;
	}

	/**
	 * Stops playback of that id and always reports 1.
	 */
	public static int BASS_SampleFree(int sample)
	{
		soundPlayer.stopEffect(sample);
		return 1;
	}

	/**
	 * Ends both players, effects first.
	 */
	public static void BASS_Stop()
	{
		soundPlayer.end();
		backgroundMusicPlayer.end();
	}

	public static void BASS_Free()
	{
	}

	/**
	 * For music, the handle only has to be a key in mMusicMap; the result reflects whether any
	 * background music is playing, not that file in particular.
	 */
	public static int BASS_ChannelIsActive(int channel_or_music_or_sample, int is_music)
	{
		boolean result = false;
		if(is_music != 0)
		{
			if(mMusicMap.get(channel_or_music_or_sample) != null)
				result = backgroundMusicPlayer.isBackgroundMusicPlaying();
		}
		else
			result = soundPlayer.isActive(channel_or_music_or_sample);
		return result ? 1 : 0;
	}

	/**
	 * Music handles always play looped; while paused, or for a handle missing from mMusicMap,
	 * nothing plays and 0 is returned.
	 */
	public static int BASS_ChannelPlay(int channel_or_music_or_sample, int is_music)
	{
		int result = 0;
		if(!isPaused)
		{
			if(is_music != 0)
			{
				String musicFile = mMusicMap.get(channel_or_music_or_sample);
				if(musicFile != null) {
					backgroundMusicPlayer.playBackgroundMusic(musicFile, true);
					result = 1;
				}
				else
					Log.v(TAG, "can't play channel = " + channel_or_music_or_sample + " is_music = " + is_music);
			}
			else
				result = soundPlayer.play(channel_or_music_or_sample, false);
		}
		return result;
	}

	/**
	 * Returns 0 while paused; for music it stops whatever background track is playing once the
	 * handle is found in mMusicMap.
	 */
	public static int BASS_ChannelStop(int channel_or_music_or_sample, int is_music)
	{
		boolean result = false;
		if(!isPaused)
		{
			if(is_music != 0)
			{
				String musicFile = mMusicMap.get(channel_or_music_or_sample);
				if(musicFile != null) {
					backgroundMusicPlayer.stopBackgroundMusic();
					result = true;
				}
			}
			else
				result = soundPlayer.stopEffect(channel_or_music_or_sample);
		}
		return result ? 1 : 0;
	}

	/**
	 * The handle is fileName.hashCode(), so loading the same name twice yields the same handle and
	 * the same entry. The entry is added before preloading, so it stays even when 0 is returned.
	 */
	public static int BASS_StreamCreateFile(String fileName)
	{
		int music_id = fileName.hashCode();
		mMusicMap.put(music_id, fileName);
		boolean result = backgroundMusicPlayer.preloadBackgoundMusic(fileName);
		return result ? music_id : 0;
	}

	/**
	 * Removes the handle and stops the current background music, whichever file it is, always
	 * returning 1.
	 */
	public static int BASS_MusicFree(int channel_or_music_or_sample)
	{
		mMusicMap.remove(channel_or_music_or_sample);
		backgroundMusicPlayer.stopBackgroundMusic();
		return 1;
	}

	public static float BASS_ChannelGetAttibute(int channel_or_music_or_sample, int type)
	{
		return 1f;
	}

	public static void BASS_Pause() {}

	public static void BASS_Start() {}

	public static boolean isKeyboardDisabled() {
		return mDisableKeyboard;
	}

	/**
	 * With the keyboard disabled, the text is set to the PLAYER string and no keyboard is shown.
	 * Otherwise a null oldText clears mText, and a differing oldText replaces it.
	 */
	public static void showSoftKeyboard(String controlId, int maxTextLength, String oldText)
	{
		if ( isKeyboardDisabled() )// we don't need to show android soft keyboard
		{
			mText = PLAYER;
		} else {
			SDLSurface.showSoftKeyboard();
			mControlId = controlId;
			mMaxTextLength = maxTextLength;
			if (oldText == null)
				mText = EMPTY_STR;
			else if(!mText.equals(oldText))
				mText = oldText;
			System.gc();
		}
	}

	/**
	 * Restores the default limit of 8 characters and drops the control id.
	 */
	public static void hideSoftKeyboard() {
		SDLSurface.hideSoftKeyboard();
		mControlId = null;
		mMaxTextLength = 8;
	}

	/**
	 * Returns the text as last set through mText.
	 */
	public static String getSoftKeyboardText() {
		return mText;
	}

	static {
		Log.v(TAG, "loading *.so");
		// Load shared libraries
		System.loadLibrary("SDL");
		System.loadLibrary("main");

		ms_event_counter = 0;
	}

	static int count_test = 128;
	// Recorded touch events, three values per event
	static int ms_event_ids[] = new int[MAX_EVENTS_SIZE * 3];
	static float ms_event_coord[] = new float[MAX_EVENTS_SIZE * 3];
	static int ms_event_counter = 0;

	/**
	 * Locks mSingleton so queuing never interleaves with a flush on the render thread. Once 3 *
	 * MAX_EVENTS_SIZE slots are filled, further events are dropped until the next flush.
	 */
	static void eventPut(int touchDevId, int pointerFingerId, int action, float x, float y, float p) {
		synchronized(mSingleton) {
			if ( ms_event_counter < 3 * MAX_EVENTS_SIZE ) {
				ms_event_ids[ms_event_counter] = touchDevId;
				ms_event_ids[ms_event_counter+1] =  pointerFingerId;
				ms_event_ids[ms_event_counter+2] =  action;
				ms_event_coord[ms_event_counter] = x;
				ms_event_coord[ms_event_counter+1] = y;
				ms_event_coord[ms_event_counter+2] = p;
				ms_event_counter +=3; // 3 point event
			}
		}
	}

	/**
	 * Replays the queued events in arrival order while holding the lock, then empties the queue.
	 */
	static void eventCallNative() {
		synchronized(mSingleton) {
			for (int i = 0; i < ms_event_counter; i += 3) {
				onNativeTouch(ms_event_ids[i], ms_event_ids[i+1], ms_event_ids[i+2], ms_event_coord[i], ms_event_coord[i+1], ms_event_coord[i+2]);
			}
			ms_event_counter = 0;
		}
	}

	private static AssetManager mAssetManager;

	/**
	 * arg1 code that commandHandler recognizes.
	 */
	static int COMMAND_CHANGE_TITLE = 1;
	static private String EMPTY_STR = "";

	/**
	 * Can be called from any thread; the dialog itself is built on handler's thread.
	 */
	public static void showMessage(String messageTitle, String messageBody) {
		Message msgObj = new Message();
		msgObj.what = HANDLER_SHOW_DIALOG;
		msgObj.obj = new DialogMessage(messageTitle, messageBody);
		handler.sendMessage(msgObj);
	}

	public static void PostSignificantEventToRater() {
	}

	/**
	 * Shows the rate dialog directly on the calling thread with a null editor, unlike the
	 * HANDLER_SHOW_RATER path, which passes an editor from the "apprater" preferences.
	 */
	public static void ShowRaterMessage() {
		AppRater.showRateDialog(mSingleton, null);
	}

	/**
	 * Native code calls this from its own thread, so the title change is routed through
	 * commandHandler.
	 */
	public static void setActivityTitle(String title) {
		// Called from main, callback to java here, pass a message
		mSingleton.sendCommand(COMMAND_CHANGE_TITLE, title);
	}

	/*Media*/

	static public String mText = EMPTY_STR;

	/**
	 * Maps music handles from BASS_StreamCreateFile to their file names; BASS_MusicFree removes
	 * entries.
	 */
	public static final Map<Integer, String> mMusicMap = new HashMap<Integer, String>();
	public static final Map<Integer, String> mSampleMap = new HashMap<Integer, String>();

	/**
	 * True only for MEDIA_MOUNTED; read-only media counts as unavailable.
	 */
	public static boolean checkingMediaAvailability()
	{
		Log.v(TAG, "inside java checkingMediaAvailability");

		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			return true;
		} else {
			Log.e(TAG, "can't open media storage.");
			return false;
		}
	}

	/**
	 * Makes sure the game's data directory and a .nomedia file exist under external storage, then
	 * returns the storage root path rather than the data directory. The package folder is chosen
	 * by isSD3 and isFree, so onCreate must run first.
	 */
	public static Object getExternalStorageDirectory()
	{
		Log.v(TAG, "call: public static String getExternalStorageDirectory()");
		final File externalStorage = Environment.getExternalStorageDirectory();
		final String path = externalStorage.getAbsolutePath();
		Log.v(TAG, "path to game save files: "+path);
		String[] path_array = new String[5];
		path_array[0] = path+"/Android/";
		path_array[1] = path+"/Android/data/";
		File lNoMedia = null;
		if(isSD3)
		{
			if(isFree)
			{
				path_array[2] = path+"/Android/data/"+"awem.libsdl.app.sd3.free/";
				path_array[3] = path+"/Android/data/"+"awem.libsdl.app.sd3.free/";
				path_array[4] = path+"/Android/data/"+"awem.libsdl.app.sd3.free/files/";
				lNoMedia = new File(path+"/Android/data/"+"awem.libsdl.app.sd3.free/files/.nomedia");
			} else
			{
				path_array[2] = path+"/Android/data/"+"awem.libsdl.app.sd3/";
				path_array[3] = path+"/Android/data/"+"awem.libsdl.app.sd3/";
				path_array[4] = path+"/Android/data/"+"awem.libsdl.app.sd3/files/";
				lNoMedia = new File(path+"/Android/data/"+"awem.libsdl.app.sd3/files/.nomedia");			
			}
		} else
		{
			if(isFree)
			{
				path_array[2] = path+"/Android/data/"+"awem.libsdl.app.sd4.free/";
				path_array[3] = path+"/Android/data/"+"awem.libsdl.app.sd4.free/";
				path_array[4] = path+"/Android/data/"+"awem.libsdl.app.sd4.free/files/";
				lNoMedia = new File(path+"/Android/data/"+"awem.libsdl.app.sd4.free/files/.nomedia");
			} else
			{
				path_array[2] = path+"/Android/data/"+"awem.libsdl.app.sd4/";
				path_array[3] = path+"/Android/data/"+"awem.libsdl.app.sd4/";
				path_array[4] = path+"/Android/data/"+"awem.libsdl.app.sd4/files/";
				lNoMedia = new File(path+"/Android/data/"+"awem.libsdl.app.sd4/files/.nomedia");			
			}
		}

		// Creates missing directories parent first; entries 2 and 3 are identical, so the second
		// is already there, and failures are only logged.
		for(int i = 0; i < path_array.length; ++i) {
			String path_el = path_array[i];
			File f = new File(path_el);
			if(!f.exists())
			{
				if(!f.mkdirs())
				{
					Log.v(TAG, "can't create dirs: "+f.getAbsolutePath());
				}
			}
		}
		// The .nomedia file is made only if missing and only after its directory was attempted;
		// failures are logged and the path is still returned.
		if(!lNoMedia.exists()) {
			try {
				if(!lNoMedia.createNewFile())
					Log.v(TAG, "can't create file: "+lNoMedia.getName());			
			} catch (IOException e)
			{
				Log.v(TAG, "can't create file: "+lNoMedia.getPath()+"\n"+e.getMessage());
			}
		}
		return path;
	}

	/**
	 * Returns the default locale's language code, e.g. "en".
	 */
	public static Object getCurrentLanguageCode()
	{
		return Locale.getDefault().getLanguage();
	}

	// Audio
	private static Object buf;

	/**
	 * frameSize is bytes per frame, and desiredFrames is raised to the minimum buffer size,
	 * rounded up to whole frames. For stereo 16-bit, frameSize is 4, so a minimum of 7057 bytes
	 * gives (7057 + 3) / 4 = 1765 frames. The returned array holds frames times channels samples,
	 * short or byte to match the format.
	 */
	public static Object audioInit(int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames) {
		int channelConfig = isStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
		int frameSize = (isStereo ? 2 : 1) * (is16Bit ? 2 : 1);

		Log.v(TAG, "SD4 audio: wanted " + (isStereo ? "stereo" : "mono") + " " + (is16Bit ? "16-bit" : "8-bit") + " " + (sampleRate / 1000f) + "kHz, " + desiredFrames + " frames buffer");

		desiredFrames = Math.max(desiredFrames, (AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) + frameSize - 1) / frameSize);

		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, desiredFrames * frameSize, AudioTrack.MODE_STREAM);

		audioStartThread();

		Log.v(TAG, "SD4 audio: got " + ((mAudioTrack.getChannelCount() >= 2) ? "stereo" : "mono") + " " + ((mAudioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) ? "16-bit" : "8-bit") + " " + (mAudioTrack.getSampleRate() / 1000f) + "kHz, " + desiredFrames + " frames buffer");

		if (is16Bit) {
			buf = new short[desiredFrames * (isStereo ? 2 : 1)];
		} else {
			buf = new byte[desiredFrames * (isStereo ? 2 : 1)];
		}
		return buf;
	}

	/**
	 * Starts playback before handing the thread to nativeRunAudioThread, which keeps it until it
	 * returns; maximum priority favours the audio thread over others.
	 */
	public static void audioStartThread() {
		mAudioThread = new Thread(new Runnable() {
			public void run() {
				mAudioTrack.play();
				nativeRunAudioThread();
			}
		});

		mAudioThread.setPriority(Thread.MAX_PRIORITY);
		mAudioThread.start();
	}

	/**
	 * write can accept fewer samples than offered, so the loop advances by the count written,
	 * sleeps 1 ms when 0 is returned, and gives up on the rest of the buffer after a negative
	 * error.
	 */
	public static void audioWriteShortBuffer(short[] buffer) {
		for (int i = 0; i < buffer.length; ) {
			int result = mAudioTrack.write(buffer, i, buffer.length - i);
			if (result > 0) {
				i += result;
			} else if (result == 0) {
				try {
					Thread.sleep(1);
				} catch(InterruptedException e) {
				}
			} else {
				Log.w(TAG, "SD4 audio: error return from write(short)");
				return;
			}
		}
	}

	/**
	 * Same loop as the short variant, for 8-bit data.
	 */
	public static void audioWriteByteBuffer(byte[] buffer) {
		for (int i = 0; i < buffer.length; ) {
			int result = mAudioTrack.write(buffer, i, buffer.length - i);
			if (result > 0) {
				i += result;
			} else if (result == 0) {
				try {
					Thread.sleep(1);
				} catch(InterruptedException e) {
				}
			} else {
				Log.w(TAG, "SD4 audio: error return from write(short)");
				return;
			}
		}
	}

	/**
	 * Joins without a timeout, so it blocks until nativeRunAudioThread returns; the track is
	 * released only after that, so no write can reach a released track.
	 */
	public static void audioQuit() {
		if (mAudioThread != null) {
			try {
				mAudioThread.join();
			} catch(Exception e) {
				Log.v(TAG, "Problem stopping audio thread: " + e);
			}
			mAudioThread = null;
		}
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}

	// Handler for the messages
	Handler commandHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == COMMAND_CHANGE_TITLE) {
				setTitle((String)msg.obj);
			}
		}
	};

	// Send a message from the SDLMain thread
	void sendCommand(int command, Object data) {
		Message msg = commandHandler.obtainMessage();
		msg.arg1 = command;
		msg.obj = data;
		commandHandler.sendMessage(msg);
	}

	/**
	 * Synchronized so concurrent first calls generate at most one UUID. The first call reads the
	 * stored id or creates and commits a random one, and later calls return the cached value
	 * whatever Context is passed.
	 */
	public static synchronized String id(Context context) {
		if (uniqueID == null) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(
					PREF_UNIQUE_ID, Context.MODE_PRIVATE);
			uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
			if (uniqueID == null) {
				uniqueID = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(PREF_UNIQUE_ID, uniqueID);
				editor.commit();
			}
		}
		return uniqueID;
	}

	public static void checkGameState() {
	}

	/**
	 * Scales the game percentages by the system music level and truncates to one decimal. Example:
	 * system level 10 of 15 gives 0.667; mMusVol 50 gives 0.333, then (int)3.33 = 3, so 0.3.
	 * Anything under 0.1 becomes 0.
	 */
	public static void setVolumeFromSystem()
	{
		AudioManager audio = (AudioManager) mSingleton.getSystemService(Context.AUDIO_SERVICE);
		int currentMusicVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxMusicVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volume = (float)currentMusicVolume/maxMusicVolume;

		float snd_volume_percent = mSndVol/100.0f*volume;
		float mus_volume_percent = mMusVol/100.0f*volume;

		// Round both volumes down to one decimal place
		int _mus_volume = (int)(mus_volume_percent*10);
		int _snd_volume = (int)(snd_volume_percent*10);

		float mus_volume= _mus_volume/10.0f;
		float snd_volume= _snd_volume/10.0f;

		backgroundMusicPlayer.setBackgroundVolume(mus_volume);
		soundPlayer.setEffectsVolume(snd_volume);
	}

	/**
	 * Stores the game's percentages and reapplies them against the current system volume.
	 */
	public static void setSoundAndMusicVolumFromGame(int MusVol, int SndVol) {
		mMusVol = MusVol;
		mSndVol = SndVol;
		setVolumeFromSystem();
	}

	/**
	 * Not cancelable, so only the Ok button, whose listener does nothing, closes it.
	 */
	private void showDialog(String title, String message) {
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).create();
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Order matters: mSingleton and the two players must exist before setVolumeFromSystem, and
	 * handler must exist before native code posts messages.
	 */
	@Override
	@SuppressLint({"HandlerLeak", "NewApi"})
	protected void onCreate(Bundle savedInstanceState) {
		mIsGameStarted = false;
		super.onCreate(savedInstanceState);
		Resources res = getResources();
		PACKAGE_NAME = getApplicationContext().getPackageName();
		// The variant is chosen by substrings of the package name, e.g. a name containing both
		// "sd3" and "free" selects the free SD3 branch.
		if(PACKAGE_NAME.indexOf("sd3") != -1) isSD3 = true; else isSD3 = false;
		if(PACKAGE_NAME.indexOf("free") != -1) isFree = true; else isFree = false;
		mIsWebViewStarted = false;
		NO_INTERNET_CONNECTION = getString(R.string.no_internet);
		PROGRESS_PUBLISHED = getString(R.string.progress_published);
		PROGRESS_ERROR = getString(R.string.progress_error);
		GOT_NEW_ACHIEVMENT = getString(R.string.got_new_achievment);

		mUseAmazonFeatures = res.getBoolean(R.bool.USE_AMAZON_FEATURES);

		// In the SD3 branch, USE_AMAZON_FEATURES chooses Flurry over GA; the SD4 branch below
		// always uses Flurry.
		if(isSD3) {
			if(mUseAmazonFeatures) {
				mUseGA = false;
				mUseFlurry = true;
			} else {
				mUseGA = true;
				mUseFlurry = false;
			}
			if(isFree) {
				TAG = "SD3F";
				APP_TITLE = getString(R.string.app_free_name_sd3);
				gaKey = getString(R.string.ga_app_api_free_key_sd3);
				APPFLOOD_APPKEY = getString(R.string.sd3_free_APPFLOOD_APPKEY);
				APPFLOOD_SKEY = getString(R.string.sd3_free_APPFLOOD_SKEY);
				mUseAdvert = true;
				mUseAppFlood = res.getBoolean(R.bool.USE_APPFLOOD);
				gameKeyForMoreGames = "1&type=free";
				if(mUseAmazonFeatures) {
					FLURRY_APPLICATION_API_KEY = getString(R.string.flurry_amazon_app_free_api_key_sd3);
				}
				else {
					FLURRY_APPLICATION_API_KEY = getString(R.string.flurry_app_free_api_key_sd3);
				}
				GA_APPLICATION_API_KEY = getString(R.string.ga_app_api_free_key_sd3);
			} else {
				TAG = "SD3";
				APP_TITLE = getString(R.string.app_full_name_sd3);
				gaKey = getString(R.string.ga_app_api_full_key_sd3);
				mUseAdvert = false;
				gameKeyForMoreGames = "1&type=paid";
				if(mUseAmazonFeatures) {
					FLURRY_APPLICATION_API_KEY = getString(R.string.flurry_amazon_app_api_key_sd3);
				}
				else {
					FLURRY_APPLICATION_API_KEY = getString(R.string.flurry_app_api_key_sd3);
				}
				GA_APPLICATION_API_KEY = getString(R.string.ga_app_api_full_key_sd3);
			}
		}

		if(!isSD3)	{
			mUseGA = false;
			mUseFlurry = true;
			if(isFree) {
				TAG = "SD4F";
				APP_TITLE = getString(R.string.app_free_name_sd4);
				APPFLOOD_APPKEY = getString(R.string.sd4_free_APPFLOOD_APPKEY);
				APPFLOOD_SKEY = getString(R.string.sd4_free_APPFLOOD_SKEY);
				gaKey = getString(R.string.ga_app_api_free_key_sd4);
				mUseAdvert = true;
				mUseAppFlood = res.getBoolean(R.bool.USE_APPFLOOD);
				if(mUseAmazonFeatures) {
					FLURRY_APPLICATION_API_KEY = getString(R.string.flurry_amazon_app_free_api_key_sd4);
				}
				else {
					FLURRY_APPLICATION_API_KEY = getString(R.string.flurry_app_free_api_key_sd4);
				}
				GA_APPLICATION_API_KEY = getString(R.string.ga_app_api_free_key_sd4);
				gameKeyForMoreGames = "2&type=free";
			} else {
				TAG = "SD4";
				APP_TITLE = getString(R.string.app_full_name_sd4);
				gaKey = getString(R.string.ga_app_api_full_key_sd4);
				mUseAdvert = false;
				gameKeyForMoreGames = "2&type=paid";
				if(mUseAmazonFeatures) {
					FLURRY_APPLICATION_API_KEY = getString(R.string.flurry_amazon_app_api_key_sd4);
				}
				else {
					FLURRY_APPLICATION_API_KEY = getString(R.string.flurry_app_api_key_sd4);
				}
				GA_APPLICATION_API_KEY = getString(R.string.ga_app_api_full_key_sd4);
			}			
		}

		mUseKioskMode = res.getBoolean(R.bool.USE_KIOSK_MODE);
		mUseStatistics = res.getBoolean(R.bool.USE_STATISTICS);

		// With statistics disabled, both trackers are turned off regardless of the variant chosen
		// above.
		if(!mUseStatistics) {
			mUseGA = false;
			mUseFlurry = false;
		}

		// Produces e.g. "2&type=free&locale=en", appended to the more-games request.
		gameKeyForMoreGames +="&locale="+Locale.getDefault().getLanguage();
		PLAYER = res.getString(R.string.Player);
		mIsCheated = res.getBoolean(R.bool.IS_CHEATED);
		mShowRater = res.getBoolean(R.bool.SHOW_RATER);
		mDisableKeyboard = res.getBoolean(R.bool.DISABLE_KEYBOARD);
		mUseGreePlatformSDK = res.getBoolean(R.bool.USE_GREE_PLATFORM);

		isPaused = false;

		// So we can call stuff from static callbacks
		mSingleton = this;

		// Get metrics
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		widthPixels = metrics.widthPixels;
		heightPixels = metrics.heightPixels;

		// Physical screen diagonal in inches
		float realWidth = ((float) widthPixels)/metrics.xdpi;
		float realHeight= ((float) heightPixels)/metrics.ydpi;
		float realDisplay = FloatMath.sqrt(realWidth*realWidth + realHeight*realHeight);

		// Set up the surface
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Both players are created before setVolumeFromSystem, which dereferences them.
		mSurface = new SDLSurface(getApplication());
		mAssetManager = getAssets();
		backgroundMusicPlayer = new Cocos2dxMusic(this);
		soundPlayer = new Cocos2dxSound(this, backgroundMusicPlayer);
		setVolumeFromSystem();

		// Created on the main thread, so every case runs there, whichever thread sent the message.
		handler = new Handler() {
			@SuppressLint("SetJavaScriptEnabled") @Override
			public void handleMessage(Message msgObj) {
				switch(msgObj.what) {
				case HANDLER_SHOW_DIALOG:
					showDialog( ((DialogMessage)msgObj.obj).title, ((DialogMessage)msgObj.obj).message);
					break;
				case HANDLER_MOREGAMES_SHOW:
					if(mUseFlurry) FlurryAgent.logEvent("MoreGames click");
					if(mUseGA) mGATracker.trackEvent("Buttons", "Clicks", "MoreGames", 1);
					ShowWebViewInternal(MOREGAMES_VIEW, isOnline());
					break;
				case HANDLER_MOREGAMES_CHECK_UPDATE:
					new BackgroundTask().execute();
					break;
				// The like-it case opens the page in an external browser through OpenUrl rather
				// than in mWebViewLikeIt.
				case HANDLER_LIKEIT_SHOW:
					if(mUseFlurry) FlurryAgent.logEvent("Facebook click");
					if(mUseGA) mGATracker.trackEvent("Buttons", "Clicks", "Facebook", 1);
					OpenUrl("http://www.facebook.com/pages/Example-Games/100000000000000");
					break;
				// Both close cases undo what ShowWebViewInternal did: hide the overlay and dim
				// views, re-enable the surface and clear mIsWebViewStarted.
				case HANDLER_LIKEIT_CLOSE:
					mWebViewLikeIt.setVisibility(View.GONE);
					mBackgroundView.setVisibility(View.GONE);
					mSurface.setEnabled(true);
					mGameLayout.invalidate();
					mIsWebViewStarted = false;					
					break;
				case HANDLER_MOREGAMES_CLOSE:
					mWebViewMoreGames.setVisibility(View.GONE);
					mBackgroundViewForMGBorder.setVisibility(View.GONE);
					mBackgroundView.setVisibility(View.GONE);
					mSurface.setEnabled(true);
					mGameLayout.invalidate();
					mIsWebViewStarted = false;
					break;
				case HANDLER_SHOW_RATER:
				{
					SharedPreferences prefs = mSingleton.getSharedPreferences("apprater", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					AppRater.showRateDialog(mSingleton, editor);
					break;
				}
				// Yes calls finish, which also calls nativeQuit; No only dismisses the dialog.
				case HANDLER_SHOW_EXIT_DIALOG:
					AlertDialog.Builder builder = new AlertDialog.Builder(mSingleton);
					builder.setMessage(R.string.exit_confirm)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mSingleton.finish();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();				
					break;
				}
			}
		};

		mGameLayout = new FrameLayout(getApplication());

		mBackgroundView = new View(getApplication());
		mBackgroundView.setVisibility(View.GONE);
		// A translucent black layer dims the game behind an open overlay.
		mBackgroundView.setBackgroundColor(Color.argb(130, 0, 0, 0));
		mBackgroundView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));

		mBackgroundViewForMGBorder =  new View(getApplication());
		mBackgroundViewForMGBorder.setVisibility(View.GONE);
		mBackgroundViewForMGBorder.setBackgroundColor(Color.argb(90, 0, 0, 0));

		mLayoutForWebViewLI = new LinearLayout(getApplication());
		mLayoutForWebViewLI.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		mLayoutForWebViewMG = new LinearLayout(getApplication());
		mLayoutForWebViewMG.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		mLayoutForWebViewMGBorder = new LinearLayout(getApplication());
		mLayoutForWebViewMGBorder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));

		mWebViewMoreGames = new WebView(this);
		mWebViewMoreGames.setVisibility(View.GONE);
		mWebViewMoreGames.setWebChromeClient(new WebChromeClient());
		mWebViewMoreGames.getSettings().setUserAgent(0);
		// Pages in the more-games view can reach JavaScriptInterface under the name "Android".
		mWebViewMoreGames.addJavascriptInterface(new JavaScriptInterface(this), "Android");

		mWebViewLikeIt = new WebView(this);
		mWebViewLikeIt.setVisibility(View.GONE);
		mWebViewLikeIt.setWebChromeClient(new WebChromeClient());
		mWebViewLikeIt.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 5.1; rv:11.0) Gecko/20100101 Firefox/11.0");
		mWebViewLikeIt.requestFocus(View.FOCUS_DOWN);

		// Requests focus on touch down or up, and returns false so the WebView still handles the
		// event.
		mWebViewLikeIt.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		mWebViewMoreGames.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		mWebViewLikeIt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));

		// Below 7 inches the padding is fixed. On larger screens the more-games panel is 700 px
		// wide, or half the width above 1500 px, and centred. Example at 1280x800: side padding
		// (1280 - 700) / 2 + 9 = 299 and vertical 32 + 9 = 41, with the border 9 px outside.
		if(realDisplay < 7.0f) {
			mLayoutForWebViewMG.setPadding(15, 15, 15, 15);
			mLayoutForWebViewLI.setPadding(5, 5, 5, 5);
			mLayoutForWebViewMGBorder.setPadding(6, 6, 6, 6);
		} else {
			int moregames_width = 700;
			if(widthPixels < 756) {
				mLayoutForWebViewMG.setPadding(15, 15, 15, 15);
				mLayoutForWebViewMGBorder.setPadding(6, 6, 6, 6);
			} else {
				if(widthPixels > 1500) moregames_width = widthPixels/2;
				mLayoutForWebViewMG.setPadding((widthPixels-moregames_width)/2+9,(int)(heightPixels*0.04)+9,(widthPixels-moregames_width)/2 + 9,(int)(heightPixels*0.04)+9);
				mLayoutForWebViewMGBorder.setPadding((widthPixels-moregames_width)/2, (int)(heightPixels*0.04), (widthPixels-moregames_width)/2, (int)(heightPixels*0.04));
			}
			mLayoutForWebViewLI.setPadding((int)(widthPixels*0.04),(int)(heightPixels*0.04),
					(int)(widthPixels*0.04),(int)(heightPixels*0.04));
		}

		// FrameLayout draws children in the order added, so the surface is at the bottom, then the
		// dim layer, the border, the more-games view and the like-it view on top.
		mGameLayout.addView(mSurface);
		mLayoutForWebViewMG.addView(mWebViewMoreGames);
		mLayoutForWebViewLI.addView(mWebViewLikeIt);
		mLayoutForWebViewMGBorder.addView(mBackgroundViewForMGBorder);
		mGameLayout.addView(mBackgroundView);
		mGameLayout.addView(mLayoutForWebViewMGBorder);
		mGameLayout.addView(mLayoutForWebViewMG);
		mGameLayout.addView(mLayoutForWebViewLI);

		if ( mUseGreePlatformSDK )
			GreeInit();

		setContentView(mGameLayout);
	}

	/**
	 * Posts the rate dialog only when SHOW_RATER is set and AppRater.app_launched returns true.
	 */
	public static void ShowRater() {
		if(mShowRater && AppRater.app_launched(mSingleton, APP_TITLE, PACKAGE_NAME)) {
			Message msgObj = new Message();
			msgObj.what = HANDLER_SHOW_RATER;
			handler.sendMessage(msgObj);
		}
	}

	// Convert InputStream to String
	public static String readStream(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
		for (String line = r.readLine(); line != null; line =r.readLine()){
			sb.append(line);
		}
		in.close();
		return sb.toString();
	}

	/**
	 * Posts the matching close message; any other module value sends what 0, which handler
	 * ignores.
	 */
	public void CloseWebViewInternal(int module)
	{
		Message msgObj = new Message();
		if(module == MOREGAMES_VIEW) {
			msgObj.what = HANDLER_MOREGAMES_CLOSE;
		} else if(module == LIKEIT_VIEW) {
			msgObj.what = HANDLER_LIKEIT_CLOSE;
		}
		handler.sendMessage(msgObj);
	}

	/**
	 * Offline, it only shows the no-connection dialog. Otherwise, unless an overlay is already
	 * open, it disables the surface, clears both views and opens the chosen one. Opening
	 * more-games also records isAlreadyVisited and tells native code that the update flag is now
	 * false. It touches views, so it must run on the main thread, as it does from handler.
	 */
	@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi" }) public static void ShowWebViewInternal(int module, boolean IsOnline) {
		if(!IsOnline)
		{
			showMessage("",NO_INTERNET_CONNECTION);
		} else {
			if(!mIsWebViewStarted) {

				mSurface.setEnabled(false);
				mWebViewMoreGames.clearHistory();
				mWebViewMoreGames.clearCache(true);
				mWebViewMoreGames.clearView();
				mWebViewLikeIt.clearHistory();
				mWebViewLikeIt.clearCache(true);
				mWebViewLikeIt.clearView();
				if(module == MOREGAMES_VIEW) {
					mWebViewMoreGames.loadUrl("https://www.games-studio.example/android_games/get_games.php?game="+gameKeyForMoreGames);

					SharedPreferences updatePref = mSingleton.getSharedPreferences("AwemMoreGamesUpdate", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = updatePref.edit();
					edit.putBoolean("isAlreadyVisited", true);
					edit.apply();
					nativeMoreGamesUpdate(false);

					mWebViewMoreGames.getSettings().setJavaScriptEnabled(true);

					mWebViewMoreGames.setWebViewClient(mSingleton.new SD4WebViewClient());
					mWebViewMoreGames.setInitialScale(1);
					mWebViewMoreGames.getSettings().setBuiltInZoomControls(true);
					mWebViewMoreGames.getSettings().setUseWideViewPort(true);

					mBackgroundView.setVisibility(View.VISIBLE);
					mBackgroundViewForMGBorder.setVisibility(View.VISIBLE);
					mWebViewMoreGames.setVisibility(View.VISIBLE);
					mIsWebViewStarted = true;

				} else {
					mWebViewLikeIt.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 5.1; rv:11.0) Gecko/20100101 Firefox/11.0");
					mWebViewLikeIt.loadUrl("http://www.facebook.com/pages/Example-Games/100000000000000");

					mWebViewLikeIt.getSettings().setJavaScriptEnabled(true);

					mWebViewLikeIt.setWebViewClient(new WebViewClient());
					mWebViewLikeIt.setInitialScale(1);
					mWebViewLikeIt.getSettings().setBuiltInZoomControls(true);
					mWebViewLikeIt.getSettings().setUseWideViewPort(true);

					mBackgroundView.setVisibility(View.VISIBLE);
					mWebViewLikeIt.setVisibility(View.VISIBLE);
					mIsWebViewStarted = true;

				}
				mGameLayout.invalidate();
			}
		}
	}

	// Keeps the studio's own pages inside the web view, opens everything else externally
	class SD4WebViewClient extends WebViewClient {
		public SD4WebViewClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			if("www.games-studio.example".equals(uri.getHost())) return false;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			return true;
		}
	}

	/**
	 * Checks Wi-Fi, then mobile, then the active network; any connected one gives true.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork != null && wifiNetwork.isConnected()) {
			return true;
		}
		NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileNetwork != null && mobileNetwork.isConnected()) {
			return true;
		}
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return true;
		}
		return false;
	}

	private void advertPrepare() {
	}

	/**
	 * Sessions start here rather than in onCreate, so mGATracker is null until the first onStart.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if(mUseFlurry) {
			FlurryAgent.onStartSession(this, FLURRY_APPLICATION_API_KEY);
		}
		if(mUseGA) {
			mGATracker = GoogleAnalyticsTracker.getInstance();
			mGATracker.startNewSession(GA_APPLICATION_API_KEY, 20, this);
		}
		if(mUseKioskMode) {
			// Show the activity over the lock screen
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
	}

	/**
	 * nativeQuit is sent and the SDL thread gets at most one millisecond; clearing mSDLThread
	 * makes the next startApp start a new thread.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mUseGA) {
			mGATracker.trackPageView("End game");
			mGATracker.dispatch();
			mGATracker.stopSession();
		}
		if(mUseFlurry) {
			FlurryAgent.onEndSession(this);
		}

		// Send a quit message to the application
		nativeQuit();

		// Now wait for the SDL thread to quit
		if (mSDLThread != null) {
			try {
				mSDLThread.join(1);
				Log.v(TAG, "Stopping thread");
			} catch(Exception e) {
				Log.v(TAG, "Problem stopping thread: " + e);
			}
			mSDLThread = null;
		}
	}

	/**
	 * If the game has not started yet, the activity is finished instead of paused.
	 */
	@Override
	protected void onPause() {
		if (!mIsGameStarted) {
			mSingleton.finish();
		}
		super.onPause();
		isPaused = true;
		mHasResumed = false;
		pauseBackgroundMusic();
		nativeShowPauseDialog(false);
	}

	/**
	 * isPaused is cleared here only if focus is already back; otherwise onWindowFocusChanged
	 * clears it later.
	 */
	@Override
	protected void onResume() {
		mHasResumed = true;
		super.onResume();
		if(mHasFocus) {
			isPaused = false;
			resumeBackgroundMusic();
		}
	}

	// Events (from Activity)

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Focus alone does not resume; mHasResumed must also be set, and the volume is reread
		// because the system level may have changed.
		mHasFocus = hasFocus;
		if(hasFocus && mHasResumed) {
			isPaused = false;
			setVolumeFromSystem();
			resumeBackgroundMusic();
		}
	}

	/**
	 * Back in more-games: with history on a studio-host page it closes; with history elsewhere it
	 * reloads the list and clears history; with no history it closes. Back in like-it goes back a
	 * page or closes. With no overlay shown, native code is asked to show its pause dialog. Back
	 * is always reported as handled.
	 */
	@Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		boolean isKey = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:			
			if(mWebViewMoreGames.isShown()) {
				if(mWebViewMoreGames.canGoBack()) {
					URL url = null;
					try {
						url = new URL(mWebViewMoreGames.getUrl());
					} catch (MalformedURLException e) {}
					if(url != null && url.getHost().equalsIgnoreCase("www.games-studio.example")) {
						mWebViewMoreGames.setVisibility(View.GONE);
						mBackgroundViewForMGBorder.setVisibility(View.GONE);
						mBackgroundView.setVisibility(View.GONE);
						mSurface.setEnabled(true);
						mGameLayout.invalidate();
						mIsWebViewStarted = false;
					} else {
						mWebViewMoreGames.clearView();
						mWebViewMoreGames.loadUrl("https://www.games-studio.example/android_games/get_games.php?game="+gameKeyForMoreGames);
						mWebViewMoreGames.clearCache(true);
						mWebViewMoreGames.clearHistory();
					}
				} else {
					mWebViewMoreGames.setVisibility(View.GONE);
					mBackgroundViewForMGBorder.setVisibility(View.GONE);					
					mBackgroundView.setVisibility(View.GONE);
					mSurface.setEnabled(true);
					mGameLayout.invalidate();
					mIsWebViewStarted = false;		
				}
			} else
			if(mWebViewLikeIt.isShown()) {
				if(mWebViewLikeIt.canGoBack()) {
					mWebViewLikeIt.goBack();
				} else {
					mWebViewLikeIt.setVisibility(View.GONE);
					mBackgroundView.setVisibility(View.GONE);
					mSurface.setEnabled(true);
					mGameLayout.invalidate();
					mIsWebViewStarted = false;					
				}
			} else {
				nativeShowPauseDialog(true);
			}
			break;
		default:
			isKey = super.onKeyUp(keyCode, event);
			break;

		}
		return isKey;
	}

	/**
	 * The exit dialog is requested only when neither overlay is visible.
	 */
	public static void showExitDialog() {
		if(!mWebViewMoreGames.isShown() && !mWebViewLikeIt.isShown()) {
			Message msgObj = new Message();
			msgObj.what = HANDLER_SHOW_EXIT_DIALOG;
			handler.sendMessage(msgObj);
		}
	}

	/**
	 * Every finish path, such as the exit dialog, onPause or a failed surface, signals native code
	 * before the activity ends.
	 */
	@Override
	public void finish() {
		nativeQuit();
		super.finish();
	}
}
