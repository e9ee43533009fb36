/*
 * Static helpers that read the application's manifest theme, the colorAccent of the current theme
 * through ThemeUtils, and the app label from the package manager.
 */
package com.Talrivia.jennie.solo.offline;

import android.content.Context;

/**
 * The app-wide theme choices: the theme, its accent colour and the app's name.
 */
final class ThemeResolver {
    private ThemeResolver() {
    }

    static int resolve(final Context context) {
        // This is the theme declared for the whole application, not the theme of any single
        // activity.
        return context.getApplicationInfo().theme;
    }

    static int getDefaultAccent(final Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    static String getAppName(final Context context, final int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
