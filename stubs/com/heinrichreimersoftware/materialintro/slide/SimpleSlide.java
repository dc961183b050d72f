// Stand-in for material-intro's com.heinrichreimersoftware.materialintro.slide.SimpleSlide and its
// Builder: a slide with a title, a description and an optional call-to-action button (string resources).
package com.heinrichreimersoftware.materialintro.slide;

import android.view.View;

public class SimpleSlide implements Slide {
    private final int titleRes;
    private final int descriptionRes;
    private final int background;
    private final boolean canGoForward;
    private final boolean canGoBackward;
    private final int buttonCtaLabelRes;
    private final View.OnClickListener buttonCtaClickListener;

    protected SimpleSlide(Builder builder) {
        titleRes = builder.title;
        descriptionRes = builder.description;
        background = builder.background;
        canGoForward = builder.canGoForward;
        canGoBackward = builder.canGoBackward;
        buttonCtaLabelRes = builder.buttonCtaLabel;
        buttonCtaClickListener = builder.buttonCtaClickListener;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }

    @Override
    public int getBackground() {
        return background;
    }

    @Override
    public boolean canGoForward() {
        return canGoForward;
    }

    @Override
    public boolean canGoBackward() {
        return canGoBackward;
    }

    public int getButtonCtaLabelRes() {
        return buttonCtaLabelRes;
    }

    public View.OnClickListener getButtonCtaClickListener() {
        return buttonCtaClickListener;
    }

    /** Each build() makes a new slide from the values set so far; the builder stays usable. */
    public static class Builder {
        private int title;
        private int description;
        private int background;
        private boolean canGoForward = true;
        private boolean canGoBackward = true;
        private int buttonCtaLabel;
        private View.OnClickListener buttonCtaClickListener;

        public Builder title(int titleRes) {
            title = titleRes;
            return this;
        }

        public Builder description(int descriptionRes) {
            description = descriptionRes;
            return this;
        }

        public Builder background(int backgroundRes) {
            background = backgroundRes;
            return this;
        }

        /** The stand-in draws one background colour only. */
        public Builder backgroundDark(int backgroundDarkRes) {
            return this;
        }

        public Builder canGoForward(boolean canGoForward) {
            this.canGoForward = canGoForward;
            return this;
        }

        public Builder canGoBackward(boolean canGoBackward) {
            this.canGoBackward = canGoBackward;
            return this;
        }

        public Builder buttonCtaLabel(int buttonCtaLabelRes) {
            buttonCtaLabel = buttonCtaLabelRes;
            return this;
        }

        public Builder buttonCtaClickListener(View.OnClickListener listener) {
            buttonCtaClickListener = listener;
            return this;
        }

        /**
         * Builds even when no background was set, whereas material-intro's build() throws an
         * IllegalArgumentException then.
         */
        public SimpleSlide build() {
            return new SimpleSlide(this);
        }
    }
}
