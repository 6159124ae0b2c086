/*
 * One static flag, set by setPurchased, answers both isAdsRemoved and isPremium, while canShowAds
 * stays true regardless.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import model.MoreAppItem;

/**
 * Stand-in for the maker's ad and billing library. No ad is loaded or shown and nothing is bought:
 * the purchase answers unpaid unless a test sets it. Its config has every ad type on, as an ad
 * service's default config would.
 */
public class AdsUtils {
    private static boolean purchased;

    public static class Config {
        public boolean isBannerEnabled() {
            return true;
        }

        public boolean isInterstitialEnabled() {
            return true;
        }

        public boolean isNativeEnabled() {
            return true;
        }

        public boolean isMoreAppsEnabled() {
            return true;
        }
    }

    /**
     * Only a test calls this; the app itself never buys anything.
     */
    public static void setPurchased(boolean purchased) {
        AdsUtils.purchased = purchased;
    }

    public static void init(Activity activity) {
    }

    public static boolean isAdsRemoved(Context context) {
        return purchased;
    }

    public static boolean isPremium(Context context) {
        return purchased;
    }

    public static Config getConfig(Context context) {
        return new Config();
    }

    public static boolean canShowAds(Context context) {
        return true;
    }

    /**
     * There is no server here, so the list is empty.
     */
    public static List<MoreAppItem> getMoreApps(Context context) {
        return new ArrayList<>();
    }

    /**
     * With no activity to handle the link, startActivity throws ActivityNotFoundException.
     */
    public static void openApp(Activity activity, String link) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
