package app.ads.api;

import androidx.annotation.RecentlyNonNull;

@Deprecated
public interface AdHandle {
    /**
     * @return ID of the ad unit used by this ad.
     */
    @RecentlyNonNull
    String getAdId();

    /**
     * Listeners receive the handle that fired, so one instance can serve several ads.
     */
    interface OnAdShownListener {
        void onShown(@RecentlyNonNull AdHandle handle);
    }

    interface OnAdFailureListener {
        void onFailure(@RecentlyNonNull AdHandle handle, @RecentlyNonNull String errMessage);
    }
}
