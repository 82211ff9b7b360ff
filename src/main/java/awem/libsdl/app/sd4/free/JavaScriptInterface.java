package awem.libsdl.app.sd4.free;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import awem.libsdl.app.sd4.SDLActivity;
import awem.sd3.free.SDLActivityFree;

/**
 * Handed to the More Games page as "Android": the page's script closes the view through it.
 */
public class JavaScriptInterface {
	private final Activity mActivity;

	public JavaScriptInterface(Activity activity) {
		mActivity = activity;
	}

	@JavascriptInterface
	public void CloseWebView() {
		if (mActivity instanceof SDLActivity) {
			((SDLActivity) mActivity).CloseWebViewInternal(SDLActivity.MOREGAMES_VIEW);
		} else {
			((SDLActivityFree) mActivity).CloseWebViewInternal(SDLActivityFree.MOREGAMES_VIEW);
		}
	}
}
