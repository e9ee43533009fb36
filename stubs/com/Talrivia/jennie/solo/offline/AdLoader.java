package com.Talrivia.jennie.solo.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: no ad is ever loaded, and the ad
 * layout stays empty.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadAd(final Activity activity, final LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
