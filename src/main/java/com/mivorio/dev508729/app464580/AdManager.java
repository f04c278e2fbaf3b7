package com.mivorio.dev508729.app464580;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ads. The app has no ad service: a screen's content-ad layout is emptied and hidden, and the
 * lifecycle calls do nothing.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void setupContentAd(Activity activity, LinearLayout layout) {
        setupContentAd(activity, layout, AdConfig.AdPlacement.NONE);
    }

    public static void setupContentAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /** Called when a screen restarts. */
    public static void refreshAds() {
    }

    public static void onActivityCreated() {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void onInterstitialFinished() {
    }
}
