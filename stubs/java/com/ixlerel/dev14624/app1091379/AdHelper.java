/*
 * Runs the app's ad calls without any ad service.
 */
package com.ixlerel.dev14624.app1091379;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in of the ad service, which cannot be had here: loadContentAd shows no ad, runAfterAd runs
 * the action at once (no interstitial comes first), and refresh has nothing to refresh.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void runAfterAd(Activity activity, Runnable action) {
        action.run();
    }

    public static void refresh() {
    }
}
