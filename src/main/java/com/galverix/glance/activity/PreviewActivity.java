/*
 * Shows a full-screen preview of the overlay inside an ordinary activity. onCreate builds an
 * OverlayView, makes its content container transparent, gives it a WindowManager, binds view and
 * content to a ContentController driven by this activity's handler, applies the background and
 * posts the controller to run. Touching the overlay finishes the activity. Any exception during
 * setup is logged, leaving the activity without its overlay content.
 */
package com.galverix.glance.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.galverix.glance.OverlayView;
import com.galverix.glance.R;
import com.galverix.glance.util.BackgroundHelper;
import com.galverix.glance.util.ContentController;
import com.galverix.glance.util.Logger;

public class PreviewActivity extends Activity {
    /**
     * Created along with the activity on the main thread, so the controller posted to it runs on
     * that thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            OverlayView overlayView = new OverlayView(this);
            View content = overlayView.findViewById(R.id.container_content);
            content.forceLayout();
            content.setAlpha(0.0f);
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.gravity = Gravity.BOTTOM;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            overlayView.setWindowManager(windowManager);
            ContentController controller = new ContentController(handler);
            controller.bindViews(overlayView, content);
            // Immersive sticky hides the status and navigation bars; an edge swipe shows them only
            // briefly, keeping the preview full screen.
            getWindow().getDecorView().setSystemUiVisibility(0
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            if (overlayView != null) {
                controller.bindViews(overlayView, content);
                BackgroundHelper.updateBackground(overlayView);
                // Posting defers the controller until after onCreate returns and setContentView
                // has attached the overlay.
                handler.post(controller);
            }
            overlayView.setGlanceTouchListener(new OverlayView.GlanceTouchListener() {
                @Override
                public void onGlanceTouch() {
                    finish();
                }
            });
            setContentView(overlayView);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }


}
