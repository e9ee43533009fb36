/*
 * Static helpers that turn theme attributes into colours and resource ids, wrap a context in
 * another theme, and derive a foreground colour and its disabled form. Every lookup resolves
 * references through to their final value.
 */
package com.Talrivia.jennie.solo.offline;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour an attribute names, or 0 when the theme does not set it. A colour state list
     * gives its default colour.
     */
    static int resolveColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // When the attribute points at a colour resource, ContextCompat reads that resource. An
        // inline colour value is taken straight from data.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /**
     * The resource id an attribute names, or 0 when the theme does not set it.
     */
    static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context createThemeContext(final Context context, final int themeRes) {
        // The given context is wrapped rather than changed, so its own theme stays as it was.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour, which reads well on its background.
     */
    static int getForegroundColor(final Context themeContext) {
        return resolveColor(themeContext, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour at the theme's disabled alpha.
     */
    static int getInactiveColor(final Context themeContext, final int activeColor) {
        final TypedValue value = new TypedValue();
        // The alpha stays at 0.5 when the theme gives no disabledAlpha.
        float alpha = 0.5f;
        if (themeContext.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            alpha = value.getFloat();
        }
        // Only the alpha byte is scaled and the RGB bits are kept. For 0xFF336699 at 0.5, 255 ×
        // 0.5 truncates to 127 (0x7F), which gives 0x7F336699.
        return ((int) (((activeColor >>> 24) & 0xff) * alpha) << 24) | (activeColor & 0xffffff);
    }
}
