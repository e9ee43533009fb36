package com.Talrivia.jennie.solo.offline;

/**
 * The app's styleable attribute arrays, as the app's own views read them.
 */
final class AppResources {
    private AppResources() {
    }

    static final class StyleableAttributes {
        static final int[] TintableImageView = R.styleable.TintableImageView;

        private StyleableAttributes() {
        }
    }
}
