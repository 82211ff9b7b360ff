/*
 * Hosts a native game inside an Android activity and bridges it to the platform. Static entry
 * points cover EGL setup and buffer swaps, PCM audio output, music and effects, the soft keyboard,
 * dialogs, banner and fullscreen ads, and a web overlay, while the native methods carry touch,
 * pause, resume and quit signals the other way. onCreate fills in the shared static state (the
 * singleton, the main-thread handler, the audio players, the surface and overlay views), so every
 * static entry point relies on it having run first. Requests from other threads become Messages on
 * handler, or on commandHandler for the title, so view and dialog work runs on the main thread.
 * Touch events are queued under a lock and passed to native code after each buffer swap, and
 * lifecycle callbacks toggle isPaused, which gates swaps and most audio calls.
 */
package awem.sd3.free;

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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import awem.leon.artpizding.lib.Cocos2dxMusic;
import awem.leon.artpizding.lib.Cocos2dxSound;
import awem.libsdl.app.sd4.AdunionIns;
import awem.libsdl.app.sd4.free.AppRater;
import awem.libsdl.app.sd4.free.DialogMessage;
import awem.libsdl.app.sd4.free.JavaScriptInterface;

import com.letang.adunion.JoyBannerAd;
import com.letang.adunion.JoyBannerAdPosition;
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
 * Silences the lint check that suggests SparseArray for the Integer-keyed maps such as mMusicMap.
 */
@SuppressLint("UseSparseArrays")
public class SDLActivityFree extends Activity {

	/**
	 * Log tag used by every log call in the class; onCreate assigns it.
	 */
	public static String TAG;

	static {
		Log.v(TAG, "loading *.so");

		// Both native libraries load when the class is first initialized, so the native methods
		// declared below can be bound before any instance exists; SDL is loaded first, then main.
		System.loadLibrary("SDL");
		System.loadLibrary("main");
	}
	
	//Analytics and monetization related
	public static String APP_TITLE = null;
	public static String GA_APPLICATION_API_KEY = null;
	public static String FLURRY_APPLICATION_API_KEY = null;
	
	public static String APPFLOOD_APPKEY = null;
	public static String APPFLOOD_SKEY = null;
	
	private static String gaKey = null;
	private static boolean mUseGA = false;
	private static boolean mUseAppFlood = false;
	private static boolean mUseStatistics = false;
	private static boolean mUseFlurry = false;
	private static boolean mUseAdvert = false;
	private static boolean mUseGreePlatformSDK = false;
	
	private static boolean mShowRater = false;
	
	/**
	 * Read from a boolean resource in onCreate and passed to callers as an int by isCheated.
	 */
	private static boolean mIsCheated = false;
	
	/**
	 * Derived from the package name in onCreate by plain substring tests.
	 */
	private static boolean isFree;
	private static boolean isSD3;
	/**
	 * Set by onPause and cleared only once the activity is both resumed and focused; while it is
	 * set, flipBuffers skips swaps and music start or resume, sample loading and channel play or
	 * stop all return early.
	 */
	private static boolean isPaused = false;
	
	//On/Off keyboard
	private static boolean mDisableKeyboard = false;
	
    // Volume
    private static int mMusVol = 50;
    /**
     * Game-side volume percentages (0 to 100), scaled by the system music volume in
     * setVolumeFromSystem; both start at 50 until setSoundAndMusicVolumFromGame replaces them.
     */
    private static int mSndVol = 50;
    
    /**
     * Resource string that showSoftKeyboard puts in mText instead of opening the keyboard when the
     * keyboard is disabled.
     */
    public static String PLAYER;
    
    public static String NO_INTERNET_CONNECTION;
    public static String PROGRESS_PUBLISHED;
    public static String PROGRESS_ERROR;
    public static String GOT_NEW_ACHIEVMENT;
    
    /**
     * Both players are created in onCreate, and every music, effect and channel method below
     * dereferences them, so none of those may be called before onCreate.
     */
    private static Cocos2dxMusic backgroundMusicPlayer; 	
    private static Cocos2dxSound soundPlayer; 
    
    // Messages from the SDLMainFree thread
    static int COMMAND_CHANGE_TITLE = 1;
    
    //Messages handler
	Handler commandHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the command and obj the new title, as packed by sendCommand; any other
			// command value is ignored.
			if (msg.arg1 == COMMAND_CHANGE_TITLE) {
				SDLActivityFree.this.setTitle((String)msg.obj);
			}
		}
	};
    
    //Advert support
    private static JoyBannerAd mJoyAdBanner;
    private static LinearLayout mAdvertLayout;
    private static LinearLayout mAdvertLayoutForBorder;
    private static View mAdvertBackgroundViewForBorder;
    
    /**
     * The flag is read in two places: AdvertStart only posts a banner start once it is true, and
     * onPause finishes the activity while it is still false.
     */
    public static void SetGameStarted(boolean isGameStarted) { mIsGameStarted = isGameStarted; }
    
    /**
     * Values put in Message.what and dispatched by the switch in the handler built in onCreate.
     */
    private final static int HANDLER_ADVERT_STOP = 11;
    private final static int HANDLER_ADVERT_START = 12;
    private final static int HANDLER_ADVERT_REVERT = 13;
    private final static int HANDLER_ADVERT_INTERSTITIALS_SHOW = 14;
    
    //MoreGames
    public final static int MOREGAMES_VIEW = 1;
    public final static int LIKEIT_VIEW = 2;
	private static WebView mWebViewMoreGames;
    private final static int HANDLER_MOREGAMES_SHOW = 21;
    private final static int HANDLER_MOREGAMES_CLOSE = 22;
    /**
     * Set by advertPrepare; when true the banner is shown at the top-left, is stopped while the
     * web overlay opens, and is started again when the overlay closes.
     */
    private static boolean mAdvertOnTop = false;
    private final static int HANDLER_MOREGAMES_CHECK_UPDATE = 23;
    private static String gameKeyForMoreGames = null;
    /**
     * True from the moment the listing loads until the overlay is closed; together with
     * mAdvertOnTop it keeps AdvertStart from posting anything.
     */
    private static boolean mMoreGamesStarted = false;
    
    private final static int HANDLER_SHOW_DIALOG = 1;
    private final static int HANDLER_SHOW_EXIT_DIALOG = 31;
    private final static int HANDLER_SHOW_RATER = 41;
    
	private static final int HANDLER_ADVERT_FULLSCREEN_SHOW = 51;
    private final static int HANDLER_APPFLOOD_PANEL_SHOW = 52;
    private final static int HANDLER_APPFLOOD_LIST_SHOW = 53;
    
    /**
     * Maximum length of the text being edited, stored by showSoftKeyboard and reset to 8 by
     * hideSoftKeyboard.
     */
    public static int mMaxTextLength;
    
    public static String PACKAGE_NAME;
    
    /**
     * Screen size in pixels, read once in onCreate and used for the diagonal estimate and the
     * overlay padding.
     */
    private static int widthPixels;
    private static int heightPixels;
    
    /**
     * Focus and resume arrive in either order, so both are recorded and isPaused is cleared only
     * when both are true.
     */
    static boolean mHasFocus = false;
    static boolean mHasResumed = false;
    
	private static FrameLayout mGameLayout = null;
    private static SDLSurface mSurface;
    private static AssetManager mAssetManager;
    /**
     * The PCM buffer array handed back by audioInit: a short[] for 16-bit output, otherwise a
     * byte[].
     */
    private static Object buf;
    private static AudioTrack mAudioTrack;
    private static Thread mAudioThread;
    private static boolean mIsGameStarted = false;	

    /**
     * Maps a music handle (the hash of its path, see BASS_StreamCreateFile) to the path that the
     * music player is given.
     */
    public static final Map<Integer, String> mMusicMap = new HashMap<Integer, String>();
    public static final Map<Integer, String> mSampleMap = new HashMap<Integer, String>();

    /**
     * Overlay views for the web listing: a dimming layer over the game plus a darker border layer
     * behind the web view.
     */
    private static View mBackgroundView;
    private static View mBackgroundViewForMGBorder;
	private static LinearLayout mLayoutForWebViewMG;
	private static LinearLayout mLayoutForWebViewMGBorder;

	public static SDLActivityFree getInstance()
	{
		// Returns the activity stored by onCreate; it is null before onCreate runs.
		return mSingleton;
	}

	public static int isCheated()
	{
		// Native-facing form of the flag: 1 when set, 0 otherwise.
		return (mIsCheated)?1:0;
	}

	public void GreeInit()
	{
	}

	public static void GreeAuthorize()
	{
	}

	public static void GreeLogout()
	{
	}

	public static void GreePublishScore(int score, int mission)
	{
	}

	public static void GreeUpdateAchievements(int achievementID)
	{
	}

	public static void GreeShowLeaderBoard()
	{
	}

	public static void GreeShowAchievements()
	{
		if (mUseGreePlatformSDK)
		{
			// Only the offline case does anything: it queues the no-connection dialog through
			// showMessage.
			if (!mSingleton.isOnline())
				showMessage("", NO_INTERNET_CONNECTION);
		}
	}



	//Monetization stuff
	public static void AdvertStart(boolean fullscreenAdvert){
		// Posting is skipped only when the banner sits at the top and the web listing is open at
		// the same time; either condition alone still allows it.
		if (!mAdvertOnTop || !mMoreGamesStarted)
		{
			if (mUseAdvert && mIsGameStarted)
			{
				// The banner start is posted only once ads are enabled and the game has been
				// marked started.
				Message msg = new Message();
				msg.what = HANDLER_ADVERT_START;
				handler.sendMessage(msg);
			}
			
			// The fullscreen request is posted whatever mUseAdvert is; its handler case checks
			// mUseAdvert again before showing anything.
			if (fullscreenAdvert)
			{
				Message msg = new Message();
				msg.what = HANDLER_ADVERT_FULLSCREEN_SHOW;
				handler.sendMessage(msg);
			}
		}
	}

	public static void AdvertStop(){
		// The handler case closes the banner through the ad wrapper.
		if (mUseAdvert)
		{
			Message msg = new Message();
			msg.what = HANDLER_ADVERT_STOP;
			handler.sendMessage(msg);
		}
	}
	public static void AdvertRevert()
	{
	}

	public static void ShowWebView(int key)
	{
		Message msg = new Message();
		// Only MOREGAMES_VIEW sets a code; for any other key msg.what stays 0, which no handler
		// case matches, so the posted message does nothing.
		switch (key)
		{
		case MOREGAMES_VIEW:
			msg.what = HANDLER_MOREGAMES_SHOW;
			break;
		case LIKEIT_VIEW:
			break;
		case 3:
			break;
		default:
				break;
		}
		handler.sendMessage(msg);
		
	}
	
	/**
	 * Posts the exit confirmation only while the web overlay is hidden, so the dialog never
	 * appears over the listing; the Yes button ends up in the overridden finish, which quits
	 * native code first.
	 */
	public static void showExitDialog()
	{
		//Exit dialog couldnt be shown when MG is active
		if (!mWebViewMoreGames.isShown())
		{ 
			Message msg = new Message();
			msg.what = HANDLER_SHOW_EXIT_DIALOG;
			handler.sendMessage(msg);
		}
	}
	
	public static void ShowRater()
	{
		if (mShowRater)
		{
	        // The rater message is posted only when the SHOW_RATER resource flag is set and
	        // AppRater.app_launched returns true for this activity, title and package.
	        boolean checkRater = AppRater.app_launched(mSingleton, APP_TITLE, PACKAGE_NAME);
	        if (checkRater)
	        {
	        	Message msg = new Message();
				msg.what = HANDLER_SHOW_RATER;
				handler.sendMessage(msg);
	        }
		}
	}
	
	public static void CheckMoreGamesUpdate()
	{
	}
	
	public static void trackEvent(String category, String action, String label, int value)
	{
	}
	
	public static void trackPageView(final String path)
	{
	}
	
	public static void trackGameProgress(final String mission, final String points)
	{		
	}

	public static void checkGameState()
	{
	}

	public void OnInterstitialLoaded()
	{
	}
	
	/**
	 * Synchronized so concurrent first calls cannot generate two different IDs; it returns the
	 * cached value, otherwise the stored preference, otherwise a new random UUID that is saved
	 * before it is returned.
	 */
	public synchronized static String id(Context context) {
	    if (uniqueID == null) {
	        SharedPreferences sharedPrefs = context.getSharedPreferences(
	                PREF_UNIQUE_ID, Context.MODE_PRIVATE);
	        uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
	        // First run on this install: no stored value, so one is generated; commit writes
	        // synchronously, so the value is on disk before it is returned.
	        if (uniqueID == null) {
	            uniqueID = UUID.randomUUID().toString();
	            SharedPreferences.Editor editor = sharedPrefs.edit();
	            editor.putString(PREF_UNIQUE_ID, uniqueID);
	            editor.commit();
	        }
	    }
	    return uniqueID;
	}
	
	//Prefs for working with unique device id
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	private static String uniqueID = null; 
	
	
	
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
//EGL private objects
	private static EGLContext  mEGLContext;
	private static EGLSurface  mEGLSurface;
	private static EGLDisplay  mEGLDisplay;
	private static EGLConfig   mEGLConfig;
	private static int mGLMajor, mGLMinor;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
			// Handle the back button
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				// Back navigation inside the web overlay is handled here; when the overlay is
				// hidden, back asks native code to show its pause dialog instead.
				if (mWebViewMoreGames.isShown())
				{
			        if (mWebViewMoreGames.canGoBack()) 
			        {
			        	URL exitUrl = null;
			        	try {
			        		// A URL that cannot be parsed leaves exitUrl null, which falls through
			        		// to the reload branch below.
			        		exitUrl = new URL(mWebViewMoreGames.getUrl());
			        		//check if the exit url was called
			        	} catch (MalformedURLException e) {}
			        	// Reaching the fixed host named here means the page navigated to its exit
			        	// address, so the overlay is closed the same way HANDLER_MOREGAMES_CLOSE
			        	// closes it: views hidden, surface re-enabled, top banner restarted.
			        	if(exitUrl != null && exitUrl.getHost().equalsIgnoreCase("www.gamestudio.example"))
			        	{
							mMoreGamesStarted = false;
							if (mAdvertOnTop)
							{
								AdvertStart(false);
							}
			        		mWebViewMoreGames.setVisibility(View.GONE);
			        		mBackgroundViewForMGBorder.setVisibility(View.GONE);
			        		mBackgroundView.setVisibility(View.GONE);
			        		mSurface.setEnabled(true);
			        		mGameLayout.invalidate();
			        	}
			        	else
			        	{
							// On any other page, back reloads the listing with gameKeyForMoreGames
							// appended, and cache and history are cleared so canGoBack is false on
							// the next press.
							mWebViewMoreGames.clearView();
			        		mWebViewMoreGames.loadUrl("https://www.gamestudio.example/android_games/get_games.php?game=" + gameKeyForMoreGames);
			        		mWebViewMoreGames.clearCache(true);
			        		mWebViewMoreGames.clearHistory();
			        	}
			        }
			        else 
			        {
						// No history left, so back closes the overlay and restores the game
						// surface and, when it sits at the top, the banner.
						mMoreGamesStarted = false;
						if (mAdvertOnTop)
						{
							AdvertStart(false);
						}
			        	mWebViewMoreGames.setVisibility(View.GONE);
			        	mBackgroundViewForMGBorder.setVisibility(View.GONE);
			        	mBackgroundView.setVisibility(View.GONE);
			        	mSurface.setEnabled(true);
			        	mGameLayout.invalidate();
			        }
				}
				else
				{
					nativeShowPauseDialog(true);
				}
			}
			else
				return super.onKeyUp(keyCode, event);
			
			// Back is always consumed here; every other key code goes to the default handling
			// above.
			return true;
	}
	
	
	// Main components
    private static SDLActivityFree mSingleton = null;
   
    private static Handler handler;    

    // Main SDL thread
    private static Thread mSDLThread = null;

    /**
     * Capacity of the touch queue in events; each event takes three slots in each of the two
     * arrays below, so each array holds 384 values.
     */
    static final int MAX_EVENTS_SIZE = 128;
    static int count_test = 128;
    static int ms_event_ids[] = new int[3 * MAX_EVENTS_SIZE];
    static float ms_event_coord[] = new float[3 * MAX_EVENTS_SIZE];
    /**
     * Counts used slots, not events: after two queued events it is 6.
     */
    static int ms_event_counter = 0;

    public static void startApp()
    {
        // The first call starts the native main loop on its own thread; later calls only tell
        // native code to resume, since the thread already exists.
        if (mSDLThread == null)
        {
            Log.v(TAG, "Start new main thread");
            mSDLThread = new Thread(new SDLMainFree(), "SD3FThread");
            mSDLThread.start();
        }
        else
        {
            Log.v(TAG, "Resume main thread");
            nativeResume();
        }
    }

    static void eventPut(int touchDevId, int pointerFingerId, int action, final float x, final float y, final float p)
    {
        // Locks on the activity so queueing cannot interleave with eventCallNative draining the
        // same arrays.
        synchronized(mSingleton)
        {
            // When the queue is full (128 events, counter 384), further events are dropped without
            // notice until the next drain.
            if (ms_event_counter < 3 * MAX_EVENTS_SIZE)
            {
                ms_event_ids[ms_event_counter]     = touchDevId;
                ms_event_ids[ms_event_counter + 1] = pointerFingerId;
                ms_event_ids[ms_event_counter + 2] = action;
                ms_event_coord[ms_event_counter]     = x;
                ms_event_coord[ms_event_counter + 1] = y;
                ms_event_coord[ms_event_counter + 2] = p;
                ms_event_counter += 3;
            }
        }
    }


    static void eventCallNative()
    {
        synchronized(mSingleton)
        {
            // Replays queued events in arrival order: ids come from the int array and coordinates
            // plus pressure from the float array, both at the same slot index.
            for (int i = 0; i < ms_event_counter; i += 3)
            {
                int touchDevId      = ms_event_ids[i];
                int pointerFingerId = ms_event_ids[i + 1];
                int action          = ms_event_ids[i + 2];
                float       x  = ms_event_coord[i];
                float       y  = ms_event_coord[i + 1];
                float       p  = ms_event_coord[i + 2];
                onNativeTouch(touchDevId, pointerFingerId, action, x, y, p);
            }
            // Emptied under the same lock, so an event queued during the replay cannot be lost
            // between the loop and the reset.
            ms_event_counter = 0;
        }
    }

    public static Handler mTransactionHandler = new Handler() {
	     @Override
	     public void handleMessage(Message msg) {
	     }
    };

    @SuppressLint({ "HandlerLeak", "NewApi" })
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// Ad setup runs before anything else in onCreate, including the singleton assignment
    	// below.
    	AdunionIns.GetInstance(this).InitAds();
    	Resources res = this.getResources();
    	
    	
    	//Get package name
		PACKAGE_NAME = this.getApplicationContext().getPackageName();
		
		//Check either free or paid and sd4/sd3
		if (PACKAGE_NAME.indexOf("sd3") != -1)
    	{
			// Plain substring tests, so a package name such as awem.sd3.free sets both isSD3 and
			// isFree.
			isSD3 = true;
    	}
		else
		{
			isSD3 = false;
		}
    	
		if (PACKAGE_NAME.indexOf("free") != -1)
		{
			isFree = true;
    	}
		else
    	{
			isFree = false;
    	}
		
		//Get strings
		NO_INTERNET_CONNECTION = this.getString(R.string.no_internet);
		
		PROGRESS_PUBLISHED = this.getString(R.string.progress_published);
		PROGRESS_ERROR = this.getString(R.string.progress_error);
		GOT_NEW_ACHIEVMENT = this.getString(R.string.got_new_achievment);
		
    	//Monetization & analytics stuff        
        mUseGA =   false;
        mUseFlurry = false;
        mUseAdvert = true;
        
        TAG = "SD3FreeLT";
        APP_TITLE = this.getString(R.string.app_free_name_sd3_letang);
    	
    	mUseStatistics = false;
    	
    	//Gree
    	mUseGreePlatformSDK = res.getBoolean(R.bool.USE_GREE_PLATFORM);

    	
  		PLAYER = res.getString(R.string.Player);
		
	    mIsCheated = res.getBoolean(R.bool.IS_CHEATED);
	    mShowRater = res.getBoolean(R.bool.SHOW_RATER);
	    mDisableKeyboard = res.getBoolean(R.bool.DISABLE_KEYBOARD);
	    
	    isPaused = false;
        // Every static method that reaches the activity goes through this singleton, so it must be
        // set before setVolumeFromSystem and before any handler message runs.
        this.mSingleton = this;
        
        DisplayMetrics metrics = getResources().getDisplayMetrics();
    	widthPixels = metrics.widthPixels;
    	heightPixels = metrics.heightPixels;
    	//For correct checking display
    	float widthInches = (widthPixels / metrics.xdpi);
    	float heightInches = (heightPixels / metrics.ydpi);
    	// Physical diagonal by Pythagoras: for example 1280x800 pixels at 213 dpi gives about 6.01
    	// by 3.76 inches, squares summing to about 50.3, whose root of about 7.09 inches selects
    	// the larger-screen padding branch below.
    	float realDisplay = widthInches*widthInches + heightInches*heightInches; 
    	realDisplay = FloatMath.sqrt(realDisplay); 
        // Routes the hardware volume keys to the music stream, the same stream setVolumeFromSystem
        // reads.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        this.mSurface = new SDLSurface(getApplication());
        mAssetManager = this.getAssets();

        backgroundMusicPlayer = new Cocos2dxMusic(this);        
	    this.soundPlayer = new Cocos2dxSound(this, backgroundMusicPlayer);   
	    
	    // Needs mSingleton and both players, which is why it comes after their creation.
	    setVolumeFromSystem(); 
        
        // Created on the main thread, so every message posted by the static entry points runs its
        // view, dialog and ad work there.
        handler = new Handler() {
        	
            @SuppressLint("SetJavaScriptEnabled")
			@Override
            public void handleMessage(Message msg) {
            	
            	switch (msg.what){
            	case HANDLER_SHOW_DIALOG:               				//	Dialog show
            		// The DialogMessage built by showMessage carries both strings.
            		mSingleton.showDialog(((DialogMessage)msg.obj).title, ((DialogMessage)msg.obj).message);
            		break;
            		
            	case HANDLER_ADVERT_STOP:               				//	Advert stop
            		AdunionIns.GetInstance(mSingleton).CloseBannerAd();
            		break;
            		
            	case HANDLER_ADVERT_FULLSCREEN_SHOW:               	//	Advert fullscreen
            		if (mUseAdvert)
    	            {
    	                // Fullscreen and interstitial requests both show the same ad placement
    	                // through the ad wrapper.
    	                AdunionIns.GetInstance(getInstance()).ShowAds("gamepause");
    	            }
            		break;  
            		
            	case HANDLER_APPFLOOD_PANEL_SHOW:               		//	AppFlood panel
            		break;
            		
            	case HANDLER_APPFLOOD_LIST_SHOW:               		//	AppFlood list
            		break;

            	case HANDLER_ADVERT_START:               				//	Advert start
        			if (mUseAdvert)
		            {
		    			// Banner position follows advertPrepare: top-left when the banner is wide
		    			// relative to the screen, bottom-left otherwise.
		    			if (mAdvertOnTop)
		    			{
		    				AdunionIns.GetInstance(getInstance()).ShowBannerAd(JoyBannerAdPosition.POS_LEFT_TOP);
		    			}
		    			else
		    			{
		    				AdunionIns.GetInstance(getInstance()).ShowBannerAd(JoyBannerAdPosition.POS_LEFT_BOTTOM);
		    			}  
		            }
        			break;   

            	case HANDLER_ADVERT_INTERSTITIALS_SHOW:               	//	Advert interstitials
            		if (mUseAdvert)
		            {
						AdunionIns.GetInstance(mSingleton).ShowAds("gamepause");
		            }
            		break;

            		
            	case HANDLER_MOREGAMES_SHOW:               				//	MoreGames view
					// Connectivity is checked here on the main thread; offline leads to the
					// no-connection dialog instead of the overlay.
					ShowWebViewInternal(MOREGAMES_VIEW, mSingleton.isOnline());
            		break;
            		
            	case HANDLER_MOREGAMES_CLOSE:               			//	MoreGames close
					// Undoes ShowWebViewInternal: hides the overlay layers, gives input back to
					// the game surface, clears mMoreGamesStarted, then restarts a top banner; the
					// flag is cleared first, so AdvertStart is no longer blocked.
					mWebViewMoreGames.setVisibility(View.GONE);
					mBackgroundViewForMGBorder.setVisibility(View.GONE);
					mBackgroundView.setVisibility(View.GONE);
					mSurface.setEnabled(true);
					mGameLayout.invalidate();
					mMoreGamesStarted = false;
					if (mAdvertOnTop)
					{
						AdvertStart(false);
					}
            		break;
            		
            	case HANDLER_SHOW_RATER: 								//	Rater view
            		// The rate dialog receives an editor on the apprater preferences.
            		SharedPreferences prefs = mSingleton.getSharedPreferences("apprater", Context.MODE_PRIVATE);
				    SharedPreferences.Editor editor = prefs.edit();
				    AppRater.showRateDialog(mSingleton,  editor);
					break;
					
            	case HANDLER_SHOW_EXIT_DIALOG:
            		// The dialog cannot be dismissed by back or outside taps; only Yes or No
            		// closes it.
            		AlertDialog.Builder builder = new AlertDialog.Builder(mSingleton);
					      builder.setMessage(R.string.exit_confirm)
					    	   .setCancelable(false)
					    	   .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					    	       public void onClick(DialogInterface dialog, int id) {
						    	    	mSingleton.finish();
					    	       }
					    	   })
					    	   .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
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

        // Root layout; children added later are drawn over earlier ones, which sets the stacking
        // order built below.
        mGameLayout = new FrameLayout(this.getApplication());

        //More games bkg
        mBackgroundView = new View(getApplication());
        mBackgroundView.setVisibility(View.GONE);
        // A black layer at alpha 130 of 255 that dims the game behind the listing; the border
        // layer uses alpha 90.
        mBackgroundView.setBackgroundColor(Color.argb(130, 0, 0, 0));
        mBackgroundView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        mBackgroundViewForMGBorder = new View(getApplication());
        mBackgroundViewForMGBorder.setVisibility(View.GONE);
        mBackgroundViewForMGBorder.setBackgroundColor(Color.argb(90, 0, 0, 0));

        mLayoutForWebViewMG = new LinearLayout(this.getApplication());
        mLayoutForWebViewMG.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mLayoutForWebViewMGBorder = new LinearLayout(this.getApplication());
        mLayoutForWebViewMGBorder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Built with the activity as context, unlike the other views, which use the application.
        mWebViewMoreGames = new WebView(this);
        mWebViewMoreGames.setVisibility(View.GONE);
        mWebViewMoreGames.setWebChromeClient(new WebChromeClient());
        mWebViewMoreGames.getSettings().setUserAgent(0);
        // Pages in the web view reach the JavaScriptInterface object under the JavaScript name
        // Android.
        mWebViewMoreGames.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        mWebViewMoreGames.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
	    //Fixed padding for displays smaller than 7 inches or narrow screens
        if (realDisplay < 7)
        {
            // Screens under 7 inches get a fixed 15-pixel inset for the web view and 6 pixels for
            // the border layer, so the border shows as a 9-pixel frame around the listing.
            mLayoutForWebViewMG.setPadding(15, 15, 15, 15);
            mLayoutForWebViewMGBorder.setPadding(6, 6, 6, 6);
        }
        else
        {
        	// Large but narrow screens use the same fixed insets as small ones.
        	if (widthPixels < 756)
        	{
		        mLayoutForWebViewMG.setPadding(15, 15, 15, 15);
		        mLayoutForWebViewMGBorder.setPadding(6, 6, 6, 6);
        	}
        	else
        	{
		        // Centres a 700-pixel-wide area: at 1280x800 the side inset is (1280-700)/2 = 290
		        // and the vertical inset is 800*0.04 = 32, and the web view adds 9 on each side
		        // (299 and 41) so the border layer frames it.
		        mLayoutForWebViewMG.setPadding(
		        		(widthPixels-700)/2+9, (int)(heightPixels*0.04)+9,
		        		(widthPixels-700)/2+9, (int)(heightPixels*0.04)+9);
		        mLayoutForWebViewMGBorder.setPadding(
		        		(widthPixels-700)/2, (int)(heightPixels*0.04),
		        		(widthPixels-700)/2, (int)(heightPixels*0.04));
        	}
        }
        
	    // Stacking from bottom to top: game surface, dimming view, border layout, web view layout.
	    this.mGameLayout.addView(this.mSurface);
	    this.mLayoutForWebViewMG.addView(mWebViewMoreGames);
	    this.mLayoutForWebViewMGBorder.addView(mBackgroundViewForMGBorder);
	    this.mGameLayout.addView(mBackgroundView);
	    this.mGameLayout.addView(mLayoutForWebViewMGBorder);
	    this.mGameLayout.addView(mLayoutForWebViewMG);

	    // Decides the banner position before any AdvertStart can post a banner start.
	    advertPrepare();
	    
        setContentView(this.mGameLayout);
    }    

	public static void flipEGL()
    {
		try
		{
			// Swaps the frame, then drains the touch queue, so native code gets input once per
			// frame on the thread that swaps.
			EGL10 egl = (EGL10)EGLContext.getEGL();

			// Waits for native rendering and pending GL commands to finish before presenting the
			// buffer.
			egl.eglWaitNative(EGL10.EGL_CORE_NATIVE_ENGINE, null);

			egl.eglWaitGL(); 
	        egl.eglSwapBuffers(mEGLDisplay, mEGLSurface);

            eventCallNative();
		}
		catch(Exception e)
		{
			Log.v(TAG, "flipEGL(): " + e);
			for (StackTraceElement s : e.getStackTrace()) {
				Log.v(TAG, s.toString());
			}

            // After any failure in the swap or the replay, native code is told to quit, the old
            // thread gets at most 1 ms to end, and a new SDLMainFree thread is started in its
            // place.
            nativeQuit();
            // Now wait for the SDL thread to quit
            try
            {
            	mSDLThread.join(1);
            }
            catch(Exception ee)
            {
            	Log.v(TAG, "Problem stopping thread: " + ee);
            }
            mSDLThread = null;
            if(mSDLThread == null)
            {
            	mSDLThread = new Thread(new SDLMainFree(), "SDL3FThread");
            	mSDLThread.start();
            }
		}
    }

	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// GL SURFACE STUFF
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// EGL functions

	public static boolean createGLContext(int majorVersion, int minorVersion)
	{
		return initEGL(majorVersion, minorVersion);
	}

	public static void flipBuffers()
	{
		// While paused no swap happens, and so no queued touches are delivered either.
		if(!isPaused)
			flipEGL();
	}

	public static boolean initEGL(int majorVersion, int minorVersion)
	{
	    // The first call sets up the display and config; later calls keep the stored ones, ignore
	    // the version arguments and only rebuild the surface.
	    if (mEGLDisplay == null)
	    {
	    	Log.v(TAG, "Starting up OpenGL ES " + majorVersion + "." + minorVersion);

            try
	        {
	        	EGL10 egl = (EGL10)EGLContext.getEGL();

	        	EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	        	
	            int[] version = new int[2];
	        	egl.eglInitialize(dpy, version);

                // Renderable-type bits: major version 2 asks for the ES2 bit (4) and 1 for the ES
                // bit (1); any other major version leaves 0 in the request.
                int EGL_OPENGL_ES_BIT = 1;
                int EGL_OPENGL_ES2_BIT = 4;
	            int renderableType = 0;
	            if (majorVersion == 2)
	            {
	            	renderableType = EGL_OPENGL_ES2_BIT;
	            }
	            else if (majorVersion == 1)
	            {
	            	renderableType = EGL_OPENGL_ES_BIT;
	            }
	        	int[] configSpec = {
	        		EGL10.EGL_RENDERABLE_TYPE, renderableType,
	        		EGL10.EGL_NONE
	        	};
	            EGLConfig[] configs = new EGLConfig[1];
	            int[] num_config = new int[1];
	            // Asks for at most one matching config; failure or zero matches returns false
	            // before any state is stored, so a later call tries the full setup again.
	            if (!egl.eglChooseConfig(dpy, configSpec, configs, 1, num_config) || num_config[0] == 0) {
	            	Log.e("SDL", "No EGL config available");
	                return false;
	            }
	            EGLConfig config = configs[0];
	        	
	        	// The display and config are stored only after a config is found; createEGLSurface
	        	// refuses to work while either is null.
	        	mEGLDisplay = dpy;
	        	mEGLConfig = config;
	        	mGLMajor = majorVersion;
	        	mGLMinor = minorVersion;
	        	
	        	return SDLActivityFree.createEGLSurface();
	        }
	        catch(Exception e)
	        {
	        	Log.v(TAG, e + "");
		    	for (StackTraceElement s : e.getStackTrace()) {
		    		Log.v(TAG, s.toString());
		    	}
	        	return false;
	        }
	    }
	    else return SDLActivityFree.createEGLSurface();
	}
	
	public static boolean createEGLContext() {
		EGL10 egl = (EGL10)EGLContext.getEGL();
        int EGL_CONTEXT_CLIENT_VERSION=0x3098;
        // The client version attribute is the stored major version, and EGL_NO_CONTEXT means no
        // sharing with another context.
        int contextAttrs[] = new int[] { EGL_CONTEXT_CLIENT_VERSION, mGLMajor, EGL10.EGL_NONE };
        mEGLContext = egl.eglCreateContext(mEGLDisplay, mEGLConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
        Log.v(TAG, "createEGLContext - done");        
        // A failed creation leaves mEGLContext as EGL_NO_CONTEXT, not null, so createEGLSurface
        // will not try to create it again on its own.
        if (mEGLContext == EGL10.EGL_NO_CONTEXT) 
        {
            Log.e(TAG, "Couldn't create context");
            return false;
        }
        return true;
    }
	
	public static boolean createEGLSurface()
	{
		// Needs initEGL to have stored a display and config; otherwise it returns false without
		// touching EGL.
		if(mEGLDisplay != null && mEGLConfig != null)
		{				
	        Log.v(TAG, "Creating EGL Surface");
	        
	        EGL10 egl = (EGL10)EGLContext.getEGL();

	        // A context is made lazily the first time a surface is built and then reused across
	        // surface rebuilds.
	        if(mEGLContext == null)    
	        {
		        Log.v(TAG, "Creating new EGL context");
		        createEGLContext();
	        }
	        
	        if (mEGLSurface != null)
	        {
	            // The old surface is unbound first, so it is not current when it is destroyed.
	            egl.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
	            egl.eglDestroySurface(mEGLDisplay, mEGLSurface);
	        }
	        
	        Log.v(TAG, "Creating new EGL Surface");
	        
	        // The window surface is built on the game's SDLSurface view.
	        EGLSurface surface = egl.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, mSurface, null);
		
	        if (surface == EGL10.EGL_NO_SURFACE) {
	            Log.e(TAG, "Couldn't create surface");
	            // Without a surface the game cannot draw, so the activity is finished, which also
	            // tells native code to quit.
	            mSingleton.finish();
	            return false;
	        }
	
	        // Binds the new surface only when another context is current; on failure a fresh
	        // context is created and binding is tried once more before giving up.
	        if (egl.eglGetCurrentContext() != mEGLContext) {
	            if (!egl.eglMakeCurrent(mEGLDisplay, surface, surface, mEGLContext)) 
	            {
		        	Log.e(TAG, "Old EGL Context doesnt work, trying with a new one");
                    createEGLContext();

                    if (!egl.eglMakeCurrent(mEGLDisplay, surface, surface, mEGLContext)) 
                    {
		            	Log.e(TAG, "Failed making EGL Context current");
	                    return false;
	                }
                }
	        }
	        
	        // Stored only after success, so flipEGL never swaps a surface that failed to bind.
	        mEGLSurface = surface;
	        return true;	
		}
		else
			return false;
	}




	public static void playBackgroundMusic(final String path, final boolean isLoop) {
		// Starting music is ignored while paused, so a request that arrives during a pause is
		// simply dropped.
		if (!isPaused)
			backgroundMusicPlayer.playBackgroundMusic(path, isLoop);
	}

	public static void stopBackgroundMusic() {
		backgroundMusicPlayer.stopBackgroundMusic();
	}

	public static void pauseBackgroundMusic() {
		backgroundMusicPlayer.pauseBackgroundMusic();
	}

	public static void resumeBackgroundMusic() {
		// Resuming is ignored while paused; onResume and onWindowFocusChanged call it only after
		// clearing isPaused.
		if (!isPaused)
			backgroundMusicPlayer.resumeBackgroundMusic();
	}

	public static void rewindBackgroundMusic() {
		backgroundMusicPlayer.rewindBackgroundMusic();
	}

	public static boolean isBackgroundMusicPlaying() {
		return backgroundMusicPlayer.isBackgroundMusicPlaying();
	}

	public static float getBackgroundMusicVolume() {
		return backgroundMusicPlayer.getBackgroundVolume();
	}

	public static void setBackgroundMusicVolume(float volume) {
		backgroundMusicPlayer.setBackgroundVolume(volume);
	}

	public static int playEffect(final String path, final boolean isLoop) {
		return soundPlayer.playEffect(path, isLoop);
	}

	public static void stopEffect(final int effectId) {
	}

	public static float getEffectsVolume() {
		return soundPlayer.getEffectsVolume();
	}

	public static void setEffectsVolume(float volume) {
		soundPlayer.setEffectsVolume(volume);
	}

	public static void preloadEffect(final String path) {
		soundPlayer.preloadEffect(path);
	}

	public static void unloadEffect(final String path) {
		soundPlayer.unloadEffect(path);
	}
	
	public static void setVolumeFromSystem() {
		AudioManager audio = (AudioManager) mSingleton.getSystemService(Context.AUDIO_SERVICE);
		int currMusVol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Scales game volumes by the system music volume and truncates to tenths: system volume 10
		// of 15 gives a multiplier of about 0.667, so music at 50% gives 0.333, then 3.33 becomes
		// 3 and the volume set is 0.3.
		float multiplier = (float)currMusVol/maxVol;
		float snd_volume = (float)mSndVol/100 * multiplier;
		float mus_volume = (float)mMusVol/100 * multiplier;
		int _mus_volume = (int)(mus_volume*10);
		int _snd_volume = (int)(snd_volume*10);
		mus_volume = (float)_mus_volume/10;
		snd_volume = (float)_snd_volume/10;
		backgroundMusicPlayer.setBackgroundVolume(mus_volume);		
		soundPlayer.setEffectsVolume(snd_volume);
	}
	
	public static void setSoundAndMusicVolumFromGame(int mus_vol, int snd_vol) {		
		mMusVol = mus_vol;
		mSndVol = snd_vol;		
		// New game settings take effect immediately, combined with the current system volume.
		setVolumeFromSystem();		
	}
	
	public static void preInit() {
	    // Hands the asset manager to native code; failure is only logged.
	    if (!passAssetManagerToNative(mAssetManager)) {
	        Log.e(TAG, "preInit: fail to passAssetManagerToNative(mAssetManager)");
        }
	}

	public static void end() {
		backgroundMusicPlayer.end();
		soundPlayer.end();
	}
	
	public static int BASS_ErrorGetCode() {
		return 0;
	}
	
	@SuppressLint("UseSparseArrays")
	public static void UnlockFullGame(String Payment) {
	}
	
	public static int BASS_SampleFree(int sample) {
		// Releasing a sample only stops its playback and always reports success.
		soundPlayer.stopEffect(sample);
		return 1;
	}
	
	public static void BASS_Stop() {
		soundPlayer.end();
		backgroundMusicPlayer.end();
	}
	
	public static void BASS_Free() {}
	public static void BASS_Start() {}
	public static void BASS_Pause() {}
	
	public static int BASS_SampleLoad(String sample) {
		// Returns the effect id from the sound player, or 0 while paused, so loads during a pause
		// fail.
		return (isPaused) ? 0 : soundPlayer.preloadEffect(sample);
	}
	
	public static int BASS_ChannelSetAttribute(int channel, int attribute, float value) {
		return 1;
	}
	
	public static float BASS_ChannelGetAttibute(int channel, int attribute) {
		return 1;
	}
	
	public static int BASS_ChannelIsActive(int channel_or_music_or_sample, int is_music) {
		boolean _result = false;
		
		// For music, only a known handle is checked, and the answer is whether any background
		// music is playing, since there is one music player.
		if (is_music != 0) {
    		String path = mMusicMap.get(channel_or_music_or_sample);
    		
			if (path != null)
				_result = backgroundMusicPlayer.isBackgroundMusicPlaying();
    	}
    	else {
    		// For effects the id is passed to the sound player's activity check as is.
    		_result = soundPlayer.isActive(channel_or_music_or_sample);
    	}
		return _result ? 1 : 0;
	}
	
	public static int BASS_ChannelPlay(int channel_or_music_or_sample, int is_music) {
		// While paused nothing starts and 0 is returned.
		if (isPaused) return 0;
		int result = 0;
		
		if (is_music != 0) {
    		String path = mMusicMap.get(channel_or_music_or_sample);
    		
			if (path != null) {
				// Music handles always play looped; an unknown handle is only logged and returns
				// 0.
				backgroundMusicPlayer.playBackgroundMusic(path, true);
				result = 1;
			}
    		else {
    			Log.v(TAG, "can't play channel = " + channel_or_music_or_sample + " is_music = " + is_music);
    		}    		
    	} else {
    		// Effects play once, and the result comes back from the sound player.
    		result = soundPlayer.play(channel_or_music_or_sample, false);
    	}
			
		return result;
	}
	
	public static int BASS_ChannelStop(int channel_or_music_or_sample, int is_music) {
		// While paused nothing is stopped and 0 is returned.
		if (isPaused) return 0;
		boolean result = false;
		
		if(is_music != 0)
		{
    		String path = mMusicMap.get(channel_or_music_or_sample);
    		
			if (path != null) {
				backgroundMusicPlayer.stopBackgroundMusic();
				result = true;
			}
		}
		else
		{
			result = soundPlayer.stopEffect(channel_or_music_or_sample);
		}
			
		return (result) ? 1 : 0;
	}
	
	public static int BASS_MusicFree(int music) {		
		// Forgets the handle and stops the current background music whichever handle was playing.
		mMusicMap.remove(music);
		
		backgroundMusicPlayer.stopBackgroundMusic();
		return 1;
	}
	
	public static int BASS_StreamCreateFile(String path) {		
		// The handle is the path's hash, so the same path always yields the same handle and a
		// second load overwrites the same entry.
		int music = path.hashCode();
		mMusicMap.put(music, path);
		
        boolean res = backgroundMusicPlayer.preloadBackgoundMusic(path);
        
		// A failed preload returns 0 as the error value, though the map entry stays.
		return (res) ? music : 0;
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	// Keyboard stuff
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	
	private static String EMPTY_STR = "";
	public static String mText = "";
	public static String mControlId = null; 
	
	public static boolean isKeyboardDisabled()
	{
		return mDisableKeyboard;
	}
	
    public static void showSoftKeyboard(final String controlId, final int maxTextLength, final String text) 
    {
    	if(isKeyboardDisabled()) 
    	{
    		// With the keyboard disabled nothing is shown, and the stored player name becomes the
    		// text that getSoftKeyboardText returns.
    		mText = PLAYER;
    	}
    	else
    	{
	    	// The control id and length limit are stored for the edit session that
	    	// hideSoftKeyboard ends.
	    	SDLSurface.showSoftKeyboard();    	
	    	mControlId = controlId;
	    	mMaxTextLength = maxTextLength;
	    	
	    	// Null text becomes empty, so getSoftKeyboardText never returns null after this call.
	    	if (text == null) 
	    	{	mText = EMPTY_STR;	} 
	    	else 
	    	{
	    		if(!mText.equals(text))
	    			mText = text;
	    	}
	    	
	    	System.gc();
    	}
    }
    
    public static void hideSoftKeyboard() 
    {
    	SDLSurface.hideSoftKeyboard();
    	mControlId = null;
    	// Clears the session and sets the length limit back to 8.
    	mMaxTextLength = 8;
	}
    
    public static String getSoftKeyboardText() 
    {
    	return mText;
    }
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Dialogs stuff
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	

	public static void showMessage(String title, String body) {
        Message msg = new Message();
        msg.what = HANDLER_SHOW_DIALOG;
        // Packs both strings for the HANDLER_SHOW_DIALOG case, which calls showDialog on the main
        // thread.
        msg.obj = new DialogMessage(title, body );
        handler.sendMessage(msg);
	}
	
	private void showDialog(String title, String text) {
		Dialog dialog = new AlertDialog.Builder(this).
                setTitle(title).setMessage( text).
                setPositiveButton("Ok", new DialogInterface.OnClickListener() {
 
                        @Override
                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                             
                        }
                }).create();
 
        // Back cannot dismiss the dialog; only the Ok button closes it.
        dialog.setCancelable(false);
        dialog.show();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	// Show Rate Message
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	
	public static void PostSignificantEventToRater()
	{
	}
	
	public static void ShowRaterMessage()
	{
		// Unlike HANDLER_SHOW_RATER, this passes no preferences editor.
		AppRater.showRateDialog(mSingleton, null);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	// Native thingses
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	

	// C function calls
    public static native void nativeInit();
    public static native void nativeQuit();
    public static native void nativePause();
    public static native void nativeResume();
    public static native void nativeShowPauseDialog(boolean isPause);
    public static native void onNativeResize(int width, int height, int format);
    public static native void onNativeKeyDown(int keycode);
    public static native void onNativeKeyUp(int keycode);
    public static native void onNativeTouch(int touchDevId, int pointerFingerId, 
                                            int action, float x, 
                                            float y, float p);
    public static native void onNativeAccel(float x, float y, float z);
    public static native void nativeMoreGamesUpdate(boolean isReachable);
    public static native void nativeUnlockGame();
    public static native boolean passAssetManagerToNative(AssetManager assetManager);
 // Audio
    public static Object audioInit(int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames) {
        int channelConfig = isStereo?AudioFormat.CHANNEL_CONFIGURATION_STEREO:AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        // Bytes per frame: channels times bytes per sample, so 16-bit stereo is 4 and 8-bit mono
        // is 1.
        int frameSize = (isStereo?2:1) * (is16Bit?2:1);

        Log.v(TAG, "SD4 audio: wanted " + (isStereo ? "stereo" : "mono") + " " + (is16Bit ? "16-bit" : "8-bit") + " " + (sampleRate / 1000f) + "kHz, " + desiredFrames + " frames buffer");

        // Use at least the minimum buffer size the device supports
        desiredFrames = Math.max(desiredFrames, 
                (AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) + frameSize - 1) / frameSize);
        
        // desiredFrames was first raised to the device minimum, rounded up to whole frames: at
        // 44.1 kHz 16-bit stereo, a 14144-byte minimum gives (14144+3)/4 = 3536 frames, so a
        // 1024-frame request becomes 3536 and the track gets 14144 bytes.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, 
                desiredFrames * frameSize, AudioTrack.MODE_STREAM);

        // The playback thread starts before the transfer buffer below is allocated and returned.
        audioStartThread();

        Log.v(TAG, "SD4 audio: got " + 
                ((mAudioTrack.getChannelCount() >= 2) ? "stereo" : "mono") + " " +
                ((mAudioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) ? "16-bit" : "8-bit") + " " +
                (mAudioTrack.getSampleRate() / 1000f) + "kHz, " + desiredFrames + " frames buffer");

        // The returned buffer holds one chunk in samples: frames times channels, for example
        // 3536*2 = 7072 shorts for stereo.
        if (is16Bit) {
            buf = new short[desiredFrames * (isStereo?2:1)];
        } else {
            buf = new byte[desiredFrames * (isStereo?2:1)];
        }
        return buf;
    }

    public static void audioStartThread() {
        mAudioThread = new Thread(new Runnable() {
            public void run() {
                // The track starts playing before native code begins feeding it, and the thread
                // lives as long as nativeRunAudioThread runs.
                mAudioTrack.play();
                nativeRunAudioThread();
            }
        });

        // Top priority makes underruns less likely while the audio thread competes with the game
        // and render threads.
        mAudioThread.setPriority(Thread.MAX_PRIORITY);
        mAudioThread.start();
    }
    
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public static void audioWriteShortBuffer(short[] buffer) 
    {    	
   		for (int i = 0; i < buffer.length; ) 
        {
            // Writes may be partial, so the loop advances by the amount accepted: 4096 accepted
            // out of 7072 leaves 2976 for the next pass.
            int result = mAudioTrack.write(buffer, i, buffer.length - i);
            if (result > 0) {
                i += result;
            } else if (result == 0) {
                // Nothing accepted means the track buffer is full, so it waits 1 ms and tries
                // again.
                try {
                    Thread.sleep(1);
                } catch(InterruptedException e) {
                }
            }
            else {
                // A negative result is an error; the rest of the buffer is dropped.
                Log.w(TAG, "SD4 audio: error return from write(short)");
                return;
            }
        }
    }

    public static void audioWriteByteBuffer(byte[] buffer) 
    {
        for (int i = 0; i < buffer.length; ) 
        {
            // Same partial-write loop as the short version, counting bytes.
            int result = mAudioTrack.write(buffer, i, buffer.length - i);
            if (result > 0) {
                i += result;
            } else if (result == 0) {
                try {
                    Thread.sleep(1);
                } catch(InterruptedException e) {
                }
            }
            else {
                Log.w(TAG, "SD4 audio: error return from write(short)");
                return;
            }
        }
    }

    public static native void nativeRunAudioThread();

    public static void audioQuit() 
    {
    	if (mAudioThread != null) {
            try {
                // Blocks until nativeRunAudioThread returns, so the track is not released while
                // the thread can still write to it.
                mAudioThread.join();
            } catch(Exception e) {
                Log.v(TAG, "Problem stopping audio thread: " + e);
            }
            mAudioThread = null;
        }
    	
        if (mAudioTrack != null) {
            // Stopped and released only after the thread has ended; clearing the field lets a
            // later audioInit create a new track.
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }
    
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	// Start MoreGAmes & Like It stuff
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	

	public static void ShowWebViewInternal(int view, boolean isOnline)
	{
        // Offline opens the no-connection dialog and leaves the game untouched.
        if (!isOnline)
        {
        	SDLActivityFree.showMessage("", NO_INTERNET_CONNECTION);
        }
        else
        {
        	// The game surface stops taking input while the overlay is up, and is enabled again
        	// when it closes.
        	mSurface.setEnabled(false);

        	//Prepare webView
        	mWebViewMoreGames.clearHistory();
			mWebViewMoreGames.clearCache(true);
			mWebViewMoreGames.clearView();
        	
        	if (view == MOREGAMES_VIEW)
        	{
        		mMoreGamesStarted = true;
	        	// Opening the listing also records in preferences that it has been visited and
	        	// passes false to nativeMoreGamesUpdate.
	        	mWebViewMoreGames.loadUrl("https://list.promolist.example/android?language=en&tag=promolist");

				SharedPreferences updatePref = mSingleton.getSharedPreferences ("AwemMoreGamesUpdate", Context.MODE_PRIVATE);
	     	    SharedPreferences.Editor edit = updatePref.edit();
	     	    edit.putBoolean("isAlreadyVisited", true);
	     	    edit.apply();
	     	    nativeMoreGamesUpdate(false);
	        	
				mWebViewMoreGames.getSettings().setJavaScriptEnabled(true); 
				// Links outside the studio host open in an external app through SD4WebViewClient.
				mWebViewMoreGames.setWebViewClient(mSingleton.new SD4WebViewClient());
				// Initial scale 1 with a wide viewport shows the page zoomed out to fit its full
				// width.
				mWebViewMoreGames.setInitialScale(1);
                mWebViewMoreGames.getSettings().setBuiltInZoomControls(true);
       	    	mWebViewMoreGames.getSettings().setUseWideViewPort(true);

			    mBackgroundView.setVisibility(View.VISIBLE);
			    mBackgroundViewForMGBorder.setVisibility(View.VISIBLE);
				mWebViewMoreGames.setVisibility(View.VISIBLE);
				
				//Advert pause
				if (mAdvertOnTop)
				{	
					// A top banner is stopped so it does not sit over the listing; the close paths
					// start it again.
					AdvertStop();
				}
			    //End of advert pause
			    
        	}
			mGameLayout.invalidate();
        }	
	}

	public void CloseWebViewInternal(int view)
	{
		Message msg = new Message();
		
		switch (view)
        {
        case MOREGAMES_VIEW:
        	// Closing goes through the handler so views change on the main thread; LIKEIT_VIEW
        	// leaves what at 0, which no case matches.
        	msg.what = HANDLER_MOREGAMES_CLOSE;
            break;
        case LIKEIT_VIEW:
        	break;
        }
		handler.sendMessage(msg);
	}

	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    //wifi
	    Log.d(TAG, "TYPE_WIFI");
	    // Wi-Fi is checked first, then mobile data, and last whatever network the system reports
	    // as active.
	    NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	     }
	    //3g or edge
	    Log.d(TAG, "TYPE_MOBILE");
	    netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	     }
	    //Getting last available
	    Log.d(TAG, "getActiveNetworkInfo");
	    netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	
	public static String readStream(InputStream in) throws IOException {
	    StringBuilder sb = new StringBuilder();
	    BufferedReader r = new BufferedReader(new InputStreamReader(in),1000);
	    // Lines are joined without separators, so input "a\nb" yields "ab".
	    for (String line = r.readLine(); line != null; line =r.readLine()){
	        sb.append(line);
	    }
	    in.close();
	    return sb.toString();
	}
	
	class SD4WebViewClient extends WebViewClient {
		 public SD4WebViewClient() {
		 }

		 @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Any host other than the studio host, including a URL without a host, is opened by an
			// external app, and true keeps the web view from loading it; studio pages stay inside
			// the overlay.
			if ("www.gamestudio.example".equals(Uri.parse(url).getHost()) == false) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			}
		  
			return false;
		 }
		}	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	// Application life cycle stuff
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	
	private void advertPrepare() {
		Log.v(TAG, "Advert prepare.");
		
		if (mUseAdvert)
		{			
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// The banner is taken as 320x50 density-independent pixels: at density 2 it is 640
			// pixels wide, more than a third of a 1280-pixel screen (426), so the top position is
			// chosen.
			int adWidth = (int) (320 * dm.density);
	        int adHeight = (int) (adWidth * (50/320.0));
	        mAdvertOnTop = false;
			if (adWidth > dm.widthPixels/3)
			{
				mAdvertOnTop = true;
			}
		}
		
	}


	@Override
    protected void onStart()
    {
        super.onStart();
    }

	@Override
    protected void onDestroy() {
		super.onDestroy();
		AdunionIns.GetInstance(this).DestroyAd();
        SDLActivityFree.nativeQuit();

        if (SDLActivityFree.mSDLThread != null)
        {
            // Now wait for the SDL thread to quit
            try
            {
                SDLActivityFree.mSDLThread.join(1);
                Log.v(TAG, "Stopping thread");
            }
            catch(Exception e)
            {
            	Log.v(TAG, "Problem stopping thread: " + e);
            }
            SDLActivityFree.mSDLThread = null;
        }
    }

    @Override
    protected void onPause()  
    {    	
        // The activity finishes if it is paused before the game has been marked started.
        if (SDLActivityFree.mIsGameStarted == false)
        {
        	mSingleton.finish();
        }
        
    	super.onPause();
    	
    	// Pausing stops buffer swaps and audio, and native code is told to show its pause dialog
    	// with false.
    	isPaused = true;
    	mHasResumed = false;
    	SDLActivityFree.pauseBackgroundMusic();
    	SDLActivityFree.nativeShowPauseDialog(false);
    }
    
    @Override
    protected void onResume()  
    {
    	mHasResumed = true;
    	super.onResume();
    	// Without focus, unpausing is left to onWindowFocusChanged.
    	if (mHasFocus)
    	{
    		isPaused = false;
    		SDLActivityFree.resumeBackgroundMusic();
    		
    	}
    	AdunionIns.GetInstance(this).ResumeAd();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
       mHasFocus = hasFocus;

       // Unpauses only after onResume has run; the system volume is read again in case it changed
       // while the game was away.
       if (hasFocus == true && mHasResumed)
       {
    	   isPaused = false;
		   setVolumeFromSystem();
		   SDLActivityFree.resumeBackgroundMusic();
       }

    }

    @Override
    public void finish()
    {
        // Every finish path, including the exit dialog, onPause and a failed surface, tells native
        // code to quit first.
        nativeQuit();
        super.finish();
    }
        
    // Send a message from the SDLMainFree thread to the commandHandler
    // for commandHandler to change activity title
    void sendCommand(int command, Object data) {
    	// Callable from the game thread: the Message carries the command and data to
    	// commandHandler, which changes the title on the main thread.
    	Message msg = commandHandler.obtainMessage();
    	msg.arg1 = command;
    	msg.obj = data;
    	commandHandler.sendMessage(msg);
 
    }

    public static void setActivityTitle(String title)
    {
    	mSingleton.sendCommand(COMMAND_CHANGE_TITLE, title);
    }

    //External storage must be mounted and writeable
    public static boolean checkingMediaAvailability()
    {
    	Log.v(TAG, "inside java checkingMediaAvailability");
    	String state = Environment.getExternalStorageState();
    	boolean mExternalStorageAvailable = false;
    	boolean mExternalStorageWriteable = false;
    	// Only a mounted, writable card gives true; a read-only mount counts as available but
    	// still returns false.
    	if (Environment.MEDIA_MOUNTED.equals(state))
    	{
    		mExternalStorageAvailable = mExternalStorageWriteable = true;
    	}
    	else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
    	{
    		mExternalStorageAvailable = true;
    		mExternalStorageWriteable = false;
    	}
    	else
    	{
    		mExternalStorageAvailable = mExternalStorageWriteable = false;
    	}
    	
    	if (mExternalStorageAvailable && mExternalStorageWriteable)
    		return true;
    	
    	Log.e(TAG, "can't open media storage.");
    	return false;
    }

    //External storage paths
  	public static Object getExternalStorageDirectory() {
    	Log.v(TAG, "call: public static String getExternalStorageDirectory()");
    	String path = Environment.getExternalStorageDirectory().getAbsolutePath();
    	Log.v(TAG, "path to game save files: " + path);
    	// Builds the app-private save folders one by one, and a folder that already exists is
    	// skipped, so the repeated entry does nothing.
    	String path_to_make[] = { 
    			path + "/Android/",
    			path + "/Android/data/",
    			path + "/Android/data/awem.sd3.free/",
    			path + "/Android/data/awem.sd3.free/",
    			path + "/Android/data/awem.sd3.free/files/",
    	};
    	// An empty .nomedia marker in the files folder tells the media scanner to skip it;
    	// creation failures are only logged.
    	File nomedia = new File(path + "/Android/data/awem.sd3.free/files/.nomedia");
    	for (int i = 0; i < path_to_make.length; ++i) {
        	File dirs = new File(path_to_make[i]);
	    	if(!dirs.exists())
	    	{
	            if(!dirs.mkdirs()){
	                Log.v(TAG, "can't create dirs: " + dirs.getAbsolutePath());
	            }
	    	}
		}
    	
        if(!nomedia.exists()){
            try{
                if(!nomedia.createNewFile()){
                    Log.v(TAG, "can't create file: " + nomedia.getName());
                }
            } catch(IOException ioe)
            {
                Log.v(TAG, "can't create file: " + nomedia.getPath() + "\n" + ioe.getMessage());
            }
        }
    	
    	// Returns the external storage root, not the files folder built above.
    	return path;
    }
     
    public static Object getCurrentLanguageCode() {
    	// Language code of the default locale, for example "en".
    	return Locale.getDefault().getLanguage();
    }
}
