package com.mivorio.dev508729.app464580;

/**
 * Attribute sets read by the custom views, one attribute each, so index 0 is that attribute.
 */
public final class Styleables {
    public static final class StyleableIds {
        // index 0: tint (colour or colour state list)
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        // index 0: duration (integer, milliseconds)
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
