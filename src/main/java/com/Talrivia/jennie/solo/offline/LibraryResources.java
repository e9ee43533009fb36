package com.Talrivia.jennie.solo.offline;

/**
 * The styleable attribute arrays of the library views that the app carries.
 */
final class LibraryResources {
    private LibraryResources() {
    }

    static final class StyleableAttributes {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private StyleableAttributes() {
        }
    }
}
