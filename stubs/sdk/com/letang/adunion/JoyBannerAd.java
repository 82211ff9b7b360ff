// Stand-in for the ad network's banner (the network is not served): no banner is drawn; it keeps whether
// it is shown and where, and logs each call.
package com.letang.adunion;

import android.app.Activity;
import android.util.Log;

public class JoyBannerAd {
	private static final String TAG = "JoyBannerAd";
	private JoyBannerAdPosition mPosition;
	private boolean mShown;

	public void initBannerAd(Activity activity, JoyBannerAdPosition position) {
		mPosition = position;
		Log.i(TAG, "initBannerAd " + position);
	}

	public void showBannerAd() {
		mShown = true;
		Log.i(TAG, "showBannerAd " + mPosition);
	}

	public void closeBannerAd() {
		mShown = false;
		Log.i(TAG, "closeBannerAd " + mPosition);
	}

	public void destroyBannerAd() {
		Log.i(TAG, "destroyBannerAd shown=" + mShown);
		mShown = false;
	}
}
