// Stand-in for material-intro's com.heinrichreimersoftware.materialintro.slide.Slide: one page of an
// IntroActivity, with its background colour and whether the user may leave it forward or backward.
package com.heinrichreimersoftware.materialintro.slide;

public interface Slide {
    int getBackground();

    boolean canGoForward();

    boolean canGoBackward();
}
