package com.mivorio.dev710560.app899058;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: no ad is ever shown, so each
 * screen's ad container is hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void loadContentAd(Activity activity, LinearLayout container, AdConfig.AdPosition position) {
        loadContentAd(activity, container);
    }

    public static void refresh() {
    }
}
