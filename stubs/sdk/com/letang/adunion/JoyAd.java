// Stand-in for the ad network's interstitial ads (the network is not served): no ad is fetched or shown;
// each call is logged.
package com.letang.adunion;

import android.app.Activity;
import android.util.Log;

public class JoyAd {
	private static final String TAG = "JoyAd";
	private static final int SWITCH_TIME_SECONDS = 30;
	private boolean mInited;

	public void initAd(Activity activity) {
		mInited = true;
		Log.i(TAG, "initAd");
	}

	public void showAd(String adPoint) {
		Log.i(TAG, "showAd " + adPoint);
	}

	public void resumeAd(Activity activity) {
		Log.i(TAG, "resumeAd");
	}

	public void destroyAd() {
		mInited = false;
		Log.i(TAG, "destroyAd");
	}

	public boolean haveSupportAd() {
		Log.i(TAG, "haveSupportAd " + mInited);
		return mInited;
	}

	public int getSwitchTime() {
		Log.i(TAG, "getSwitchTime " + SWITCH_TIME_SECONDS);
		return SWITCH_TIME_SECONDS;
	}
}
