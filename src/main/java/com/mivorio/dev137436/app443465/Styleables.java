package com.mivorio.dev137436.app443465;

/**
 * The attribute arrays the custom views pass to obtainStyledAttributes, declared in res/values/attrs.xml.
 */
final class Styleables {
    private Styleables() {
    }

    static final class StyleAttrs {
        // Index 0: panelDuration, the animation duration in ms.
        static int[] SlidingPanel = R.styleable.SlidingPanel;
        // Index 0: tintColor, a color or a color reference.
        static int[] TintableImageView = R.styleable.TintableImageView;

        private StyleAttrs() {
        }
    }
}
