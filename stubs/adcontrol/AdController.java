/*
 * Calls the listener during construction; the other methods do nothing.
 */
package adcontrol;

import android.app.Activity;

import ads.AdsUtils;

/**
 * Stand-in for the maker's ad controller and its billing flow. At creation it tells the listener
 * whether ads show; a purchase is answered unpaid, so nothing changes.
 */
public class AdController {

    public interface AdStateListener {
        void onShowAds();

        void onHideAds();
    }

    public AdController(Activity activity, AdStateListener listener) {
        if (AdsUtils.isAdsRemoved(activity)) {
            listener.onHideAds();
        } else {
            listener.onShowAds();
        }
    }

    public void destroy() {
    }

    /**
     * The billing stand-in answers unpaid.
     */
    public void removeAds() {
    }

    public void showAd() {
    }
}
