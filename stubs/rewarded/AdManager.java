/*
 * showRewardedAd answers unavailable at once; a null callback throws.
 */
package rewarded;

import android.app.Activity;

/**
 * Stand-in for the maker's rewarded video manager: no video is ever ready.
 */
public class AdManager {

    public interface RewardedCallback {
        void onRewardedVideoCompleted();

        void onRewardedVideoUnavailable();
    }

    public AdManager(Activity activity) {
    }

    public boolean isRewardReady() {
        return false;
    }

    public void loadRewarded() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void showRewardedAd(RewardedCallback callback) {
        callback.onRewardedVideoUnavailable();
    }
}
