/*
 * Holds one static, weak-keyed map from views to trackers; collected views drop out.
 */
package app.ads.api;

import android.view.View;

import java.util.WeakHashMap;

@Deprecated
public final class ViewAdTracker {
    public static final WeakHashMap<View, ViewAdTracker> trackers = new WeakHashMap<>();
}
