// Stand-in for material-intro's com.heinrichreimersoftware.materialintro.slide.Slide: one page of an
// IntroActivity, with its background colours and whether the user may leave it forward or backward.
package com.heinrichreimersoftware.materialintro.slide;

public interface Slide {
    int getBackground();

    int getBackgroundDark();

    boolean canGoForward();

    boolean canGoBackward();
}
