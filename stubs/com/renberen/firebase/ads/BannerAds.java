/*
 * Its four methods are empty bodies.
 */
package com.renberen.firebase.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the maker's banner ad view: an empty view that shows no ad.
 */
public class BannerAds extends FrameLayout {

    public BannerAds(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowAds(boolean showAds) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
