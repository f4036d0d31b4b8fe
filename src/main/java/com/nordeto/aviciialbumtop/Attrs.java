package com.nordeto.aviciialbumtop;

/**
 * The styleables that the custom views read, declared in res/values/attrs.xml.
 */
final class Attrs {
    private Attrs() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
