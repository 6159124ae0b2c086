/*
 * addCallback answers before returning; a null callback is ignored.
 */
package ads;

import android.app.Activity;

/**
 * Stand-in for the maker's interstitial ad manager. No ad ever loads, so a callback is answered at
 * once with false (no ad was shown).
 */
public class AdsManager {

    public interface AdCallback {
        void onAdFinished(boolean shown);
    }

    public AdsManager(Activity activity) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void load() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void addCallback(AdCallback callback) {
        if (callback != null) {
            callback.onAdFinished(false);
        }
    }
}
