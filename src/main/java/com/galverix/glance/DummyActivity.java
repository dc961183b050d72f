/*
 * Empty activity that ends itself in onCreate without setting any layout.
 */
package com.galverix.glance;

import android.app.Activity;
import android.os.Bundle;

/**
 * Invisible activity that OverlayService starts when its task is removed, so the process is
 * brought back to the foreground for a moment; it finishes at once.
 */
public class DummyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing in onCreate means the activity never shows a window.
        finish();
    }
}
