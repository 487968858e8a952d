package com.dorrizo.newsongs;

/**
 * Attribute arrays of the app's custom views, as read with
 * {@code obtainStyledAttributes}.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    /**
     * Styleable attribute arrays, taken from the generated resources.
     */
    static final class Styleable {

        private Styleable() {
        }

        /**
         * Attributes of {@link AspectRatioImageView}: 0 constrain flags (width 0x1, height 0x2),
         * 1 height ratio, 2 ancestor view id, 3 width ratio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
