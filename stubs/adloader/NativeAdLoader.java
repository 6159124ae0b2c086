/*
 * showNativeAd leaves the container untouched.
 */
package adloader;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the maker's native ad loader: no native ad ever loads.
 */
public class NativeAdLoader {

    public NativeAdLoader(Activity activity) {
    }

    public boolean isNativeAdLoaded() {
        return false;
    }

    public boolean showNativeAd(ViewGroup container, int admobLayout, int startAppLayout) {
        return false;
    }
}
