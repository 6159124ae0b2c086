/*
 * Ties ad handling to the screen's lifecycle. onCreate builds the AdsManager, setContentView(int)
 * picks up an optional banner view, and pause, resume and destroy are passed on to both.
 * Subclasses call loadAdsIfNeeded, setAdsVisible and addAdCallback, and these need onCreate to
 * have run first, because adsManager is only set there.
 */
package com.renberen.alarmclock.activity;

import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.renberen.alarmclock.R;
import com.renberen.firebase.ads.BannerAds;

import ads.AdsManager;

public abstract class BaseActivity extends AppCompatActivity {
    private AdsManager adsManager;
    /**
     * Null when the layout has no view with id banner_ads or when setContentView(int) was not
     * used; every use checks for that.
     */
    private BannerAds bannerAds;

    public void loadAdsIfNeeded() {
        if (!adsManager.isLoaded()) {
            adsManager.load();
        }
    }

    public void setAdsVisible(boolean visible) {
        if (bannerAds != null) {
            bannerAds.setShowAds(visible);
        }
    }

    public void addAdCallback(AdsManager.AdCallback callback) {
        adsManager.addCallback(callback);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adsManager = new AdsManager(this);
    }

    @Override
    protected void onDestroy() {
        if (bannerAds != null) {
            bannerAds.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (bannerAds != null) {
            bannerAds.pause();
        }
        adsManager.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAds != null) {
            bannerAds.resume();
        }
        adsManager.resume();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        bannerAds = findViewById(R.id.banner_ads);
    }
}
