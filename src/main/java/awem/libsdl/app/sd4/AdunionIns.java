/*
 * Keeps one JoyAd and one JoyBannerAd behind a lazily created singleton that is bound to the first
 * Activity passed in. Banner setup and display run on that activity's UI thread. The banner is
 * initialised once, and again only when the requested position changes. DestroyAd releases both ad
 * objects and clears the singleton, so a later GetInstance builds a fresh one.
 */
package awem.libsdl.app.sd4;

import android.app.Activity;

import com.letang.adunion.JoyAd;
import com.letang.adunion.JoyBannerAd;
import com.letang.adunion.JoyBannerAdPosition;

public class AdunionIns {
	private static AdunionIns mInstanceAdunion = null;
	private JoyAd mAd = null;
	private Activity mAdAct = null;

	private boolean mIsBannerInited = false;
	private JoyBannerAd mBanner = null;

	private boolean mIsAdInit = false;
	private JoyBannerAdPosition mShowPosition = JoyBannerAdPosition.POS_LEFT_TOP;
	private boolean mInitBanner = false;

    private AdunionIns(Activity act){
        if(mIsAdInit == false) {
            mIsAdInit = true;
            if (mAd == null) {
                mAd = new JoyAd();
            }
            mAdAct = act;
            mAd.initAd(mAdAct);
            if (mBanner == null) {
                mBanner = new JoyBannerAd();
            }
        }
    }
    /**
     * Only the first call's activity is used. Later calls return the existing instance and ignore
     * act until DestroyAd clears the static reference.
     */
    public static AdunionIns GetInstance(Activity act){
        if(mInstanceAdunion == null){
            mInstanceAdunion = new AdunionIns(act);
        }
        return mInstanceAdunion;
    }

    public void InitAds(){
    }
    public void ShowBannerAd(final JoyBannerAdPosition pos){
        // a changed position requires the banner to be initialised again
        if(! mShowPosition.equals(pos)) {
            mInitBanner = true;
        }
        mShowPosition = pos;
        mAdAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The banner is initialised on the first show or after a position change. For
                // example, moving from POS_LEFT_TOP to another position runs initBannerAd again
                // before showBannerAd.
                if(mBanner != null && (mIsBannerInited == false || mInitBanner == true)) {
                    mBanner.initBannerAd(mAdAct, mShowPosition);
                    mIsBannerInited = true;
                    mInitBanner = false;
                }
                if (mBanner != null && mInstanceAdunion != null) {
                    mBanner.showBannerAd();
                }
            }
        });
    }
    public void CloseBannerAd(){
        if (mBanner != null && mInstanceAdunion != null) {
            mBanner.closeBannerAd();
        }
    }
    public void ShowAds(String adpoint) {
        if (mInstanceAdunion != null && mAd != null) {
            mAd.showAd(adpoint);
        }
    }
    public void ResumeAd() {
        if (mInstanceAdunion != null && mAd != null) {
            mAd.resumeAd(mAdAct);
        }
    }
    public void DestroyAd(){
                if (mInstanceAdunion != null && mAd != null) {
                    mAd.destroyAd();
                }
                if (mInstanceAdunion != null && mBanner != null) {
                     mBanner.destroyBannerAd();
                }
                // With the static reference null, the guards in the other methods skip their
                // calls, and the next GetInstance creates and initialises a new instance.
                mInstanceAdunion = null;
                mAdAct = null;
                mIsBannerInited = false;
                mShowPosition = JoyBannerAdPosition.POS_LEFT_TOP;

                mBanner = null;
                mAd = null;
                mIsAdInit = false;
    }

    public boolean haveSupportAd() {
        // After DestroyAd, mAd is null, so a new JoyAd is created without initAd just to answer
        // this query.
        if(mAd == null) {
            mAd = new JoyAd();
        }
        return mAd.haveSupportAd();
    }
    public int getSwitchTime() {
        if(mAd == null) {
            mAd = new JoyAd();
        }
        return mAd.getSwitchTime();
    }
}
