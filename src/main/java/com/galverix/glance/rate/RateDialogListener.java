package com.galverix.glance.rate;

/**
 * Told what the user did with the rate dialog. Choosing to rate opens the store and tells nothing.
 */
public interface RateDialogListener {
    /** The dialog was closed with back or a touch outside it. */
    void onRateDismissed();

    /** The user asked to be reminded later. */
    void onRateLater();

    /** The user does not want to rate; the dialog does not come back. */
    void onRateDeclined();
}
