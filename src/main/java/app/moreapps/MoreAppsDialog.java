/*
 * Builds and shows a dialog whose yes button finishes the activity. The dialog holds either a
 * native ad, when one is loaded and renders, or a list of other apps. showIfAllowed is the entry
 * point: it checks ad and config gates, builds the dialog on first use and reuses it afterwards,
 * then shows it at once or after a delay. The other button cancels the dialog. A tapped list item
 * goes to an external listener if one is set; otherwise the app's link is opened.
 */
package app.moreapps;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;
import java.util.Random;

import model.MoreAppItem;

import ads.AdsUtils;
import ads.R;

import adloader.NativeAdLoader;

public class MoreAppsDialog implements View.OnClickListener, MoreAppsAdapter.OnMoreAppClickListener {

    private final Activity activity;
    private final MoreAppsAdapter adapter;
    private final NativeAdLoader nativeAdLoader;
    /**
     * When true, each buildDialog call picks a random gift theme.
     */
    private boolean showGift = true;
    /**
     * -1 means no gift theme; otherwise 1 to 5, used to look up the ma_gift_N and ma_button_N
     * drawables.
     */
    private int giftIndex = -1;
    private boolean nightMode;
    /**
     * Built on the first allowed show and reused for later shows.
     */
    private AlertDialog dialog;
    /**
     * These nullable style fields override the gift and night-mode styling whenever they are
     * non-null.
     */
    private Integer titleTextColor;
    private Integer buttonTextColor;
    private Integer buttonBackground;
    private Integer dialogBackground;
    private Integer giftImageRes;

    /**
     * Created on the first delayed show with the no-argument constructor, so it posts to the
     * calling thread's looper.
     */
    private Handler handler;
    private MoreAppsAdapter.OnMoreAppClickListener listener;

    public MoreAppsDialog(@NonNull Activity activity) {
        // Uses the app list that AdsUtils supplies for this activity.
        this(activity, AdsUtils.getMoreApps(activity));
    }

    public MoreAppsDialog(@NonNull Activity activity, @NonNull List<MoreAppItem> items) {
        this.activity = activity;
        // Passes itself as the adapter's click listener, so item taps reach onItemClick.
        adapter = new MoreAppsAdapter(activity, items, this);
        nativeAdLoader = new NativeAdLoader(activity);
    }

    private void buildDialog() {
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_more_apps, null, false);

        ConstraintLayout layBackground = layout.findViewById(R.id.ma_background);
        ImageView ivGift = layout.findViewById(R.id.iv_gift);
        RecyclerView recyclerView = layout.findViewById(R.id.recycler_view);
        Button btnYes = layout.findViewById(R.id.btn_yes);
        Button btnNo = layout.findViewById(R.id.btn_no);
        TextView tvConfirmExit = layout.findViewById(R.id.tv_confirm_exit);

        // The dark background goes on first; a non-null dialogBackground below replaces it.
        if (nightMode) {
            layBackground.setBackgroundResource(R.drawable.ma_dialog_bg_dark);
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);

        if (showGift) {
            // nextInt(5) yields 0 to 4, so giftIndex is 1 to 5; for example, 3 selects ma_gift_3
            // and ma_button_3.
            giftIndex = new Random().nextInt(5) + 1;
        }

        if (giftIndex != -1) {
            ivGift.setImageResource(activity.getResources().getIdentifier("ma_gift_" + giftIndex, "drawable", activity.getPackageName()));

            int buttonRes = activity.getResources().getIdentifier("ma_button_" + giftIndex, "drawable", activity.getPackageName());

            btnYes.setBackgroundResource(buttonRes);
            btnNo.setBackgroundResource(buttonRes);
        }

        // Explicit overrides run after the gift and night styling so that they take precedence.
        if (dialogBackground != null) {
            layBackground.setBackgroundResource(dialogBackground);
        }
        if (giftImageRes != null) {
            ivGift.setImageResource(giftImageRes);
        }
        if (buttonBackground != null) {
            btnYes.setBackgroundResource(buttonBackground);
            btnNo.setBackgroundResource(buttonBackground);
        }
        if (buttonTextColor != null) {
            btnYes.setTextColor(buttonTextColor);
            btnNo.setTextColor(buttonTextColor);
        }
        if (titleTextColor != null) {
            tvConfirmExit.setTextColor(titleTextColor);
            // Also tints the app names in the list rows.
            adapter.setTextColor(titleTextColor);
        }

        dialog = new MaterialAlertDialogBuilder(activity).setView(layout).create();
        // No title and a transparent window background leave only the inflated layout's own
        // background visible.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void restoreLandscape(DialogInterface dialogInterface) {
        // Installed as the cancel listener only when the dialog was opened from landscape.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void showDialog() {
        dialog.show();
    }

    private void scheduleShow(long delay) {
        // Does nothing when the dialog is missing or already visible; otherwise the list is
        // reshuffled before each new show.
        if (dialog != null && !dialog.isShowing()) {
            adapter.reshuffle();

            if (delay == 0)
                dialog.show();
            else {
                if (handler == null)
                    handler = new Handler();

                // Example: from landscape the delay is 1000 ms, so the dialog appears one second
                // after portrait was requested.
                handler.postDelayed(this::showDialog, delay);
            }
        }
    }

    @Override
    public void onItemClick(MoreAppItem item) {
        // An external listener, when set, replaces the default of opening the item's link.
        if (listener != null)
            listener.onItemClick(item);
        else
            AdsUtils.openApp(activity, item.getLink());
    }

    public void cancelDialog() {
        // Cancel, unlike dismiss, runs the cancel listener, which restores landscape when one is
        // installed.
        if (dialog != null)
            dialog.cancel();
    }

    public void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void setShowGift(boolean showGift) {
        this.showGift = showGift;
    }

    public boolean showIfAllowed() {
        // All gates must pass: ads not removed, more-apps enabled in the config, ads currently
        // allowed, and at least one app item. Otherwise it returns false without touching
        // orientation.
        if (!AdsUtils.isAdsRemoved(activity) && AdsUtils.getConfig(activity).isMoreAppsEnabled() && AdsUtils.canShowAds(activity) &&
                !adapter.isEmpty()) {
            boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            // the dialog is shown in portrait; landscape is restored when it is cancelled
            if (isLandscape) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // The layout is chosen only when the dialog is first built; later calls reuse the same
            // dialog.
            if (dialog == null) {
                if (nativeAdLoader.isNativeAdLoaded()) {
                    View rootView = activity.getLayoutInflater().inflate(R.layout.dialog_native_ads, null, false);

                    ViewGroup layNativeAds = rootView.findViewById(R.id.fl_native_ads);
                    // Falls back to the app-list dialog when the native ad cannot be shown in the
                    // container.
                    if (nativeAdLoader.showNativeAd(layNativeAds, R.layout.admob_native_ad_view, R.layout.startapp_native_ad_view)) {
                        Button btnYes = rootView.findViewById(R.id.btn_yes);
                        Button btnNo = rootView.findViewById(R.id.btn_no);
                        btnYes.setOnClickListener(this);
                        btnNo.setOnClickListener(this);

                        if (giftIndex != -1) {
                            int buttonRes = activity.getResources().getIdentifier("ma_button_" + giftIndex, "drawable", activity.getPackageName());

                            btnYes.setBackgroundResource(buttonRes);
                            btnNo.setBackgroundResource(buttonRes);
                        }

                        // Same override order as buildDialog: an explicit background and text
                        // color win over gift styling.
                        if (buttonBackground != null) {
                            btnYes.setBackgroundResource(buttonBackground);
                            btnNo.setBackgroundResource(buttonBackground);
                        }
                        if (buttonTextColor != null) {
                            btnYes.setTextColor(buttonTextColor);
                            btnNo.setTextColor(buttonTextColor);
                        }

                        dialog = new MaterialAlertDialogBuilder(activity).setView(rootView).create();
                    } else {
                        buildDialog();
                    }
                } else {
                    buildDialog();
                }
            }

            // Set on every call, so a landscape restore left from an earlier call is cleared when
            // the dialog opens in portrait.
            dialog.setOnCancelListener(isLandscape ? this::restoreLandscape : null);

            scheduleShow(isLandscape ? 1000 : 0);

            // Returns true even when the dialog was already showing and nothing new was scheduled.
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        // Yes dismisses without firing the cancel listener, then finishes the activity; any other
        // clicked view cancels.
        if (view.getId() == R.id.btn_yes) {
            dismissDialog();
            activity.finish();
        } else {
            cancelDialog();
        }
    }


}
