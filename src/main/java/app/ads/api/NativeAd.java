/*
 * Declares the read-only contract of a native ad: headline, body, call to action, advertiser,
 * images, an icon, rating, price, store and extras, each exposed only through an abstract getter
 * that a subclass implements. The nested listener hands a loaded ad to its caller.
 */
package app.ads.api;

import androidx.annotation.RecentlyNonNull;

import java.util.List;

@Deprecated
public abstract class NativeAd {

    /**
     * Listener interface for receiving when the native ad is loaded.
     */
    @Deprecated
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(@RecentlyNonNull NativeAd ad);
    }

    @RecentlyNonNull
    public abstract String getHeadline();

    @RecentlyNonNull
    public abstract List<NativeAdImage> getImages();

    @RecentlyNonNull
    public abstract String getBody();

    @RecentlyNonNull
    public abstract String getCallToAction();

    @RecentlyNonNull
    public abstract NativeAdImage getIcon();

    @RecentlyNonNull
    public abstract String getAdvertiser();

    /**
     * Returns a {@link com.google.android.gms.ads.f_2} associated with this ad.
     */
    @Deprecated
    @RecentlyNonNull
    public abstract com.google.android.gms.ads.f_2 getAdChoicesInfo();

    @RecentlyNonNull
    public abstract String getPrice();

    @RecentlyNonNull
    public abstract String getStore();

    @RecentlyNonNull
    public abstract Double getStarRating();

    /**
     * Extras are typed only as Object, so callers must cast to whatever the implementing subclass
     * returns.
     */
    @RecentlyNonNull
    public abstract Object getExtras();
}
