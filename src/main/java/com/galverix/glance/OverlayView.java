/*
 * Full-screen black root of the overlay, filled from layout_overlay. All touches go to a
 * GestureDetector. A single tap runs the corner shortcut at the touch point and then dismisses. A
 * double tap follows double_tap_action. The two media buttons send play or pause key events and
 * swap which button is visible. Dismissing goes to an attached GlanceTouchListener if there is
 * one; otherwise the view hides itself and broadcasts refresh and hide.
 */
package com.galverix.glance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.KeyActionHelper;
import com.galverix.glance.util.Logger;

/**
 * The overlay's root: inflates the overlay layout that ContentController fills. A tap closes the
 * glance (a corner tap runs the corner's shortcut first), a double tap follows double_tap_action
 * and the media buttons play or pause the music.
 */
public class OverlayView extends RelativeLayout {

    /**
     * Set by a host that shows the overlay itself; it then takes over dismissal.
     */
    public interface GlanceTouchListener {
        void onGlanceTouch();
    }

    /**
     * When null, dismiss hides the view and broadcasts instead.
     */
    private GlanceTouchListener glanceTouchListener;
    private final GestureDetector gestureDetector;

    public OverlayView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        inflate(context, R.layout.layout_overlay, this);
        // onSingleTapConfirmed waits until a second tap is ruled out, so a double tap never also
        // runs the single-tap path.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector receive the rest of the gesture;
                // without it no tap callbacks fire.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                int action = GlanceUtils.getCornerShortcut(OverlayView.this, e.getX(), e.getY());
                // -1 (no corner hit, or none set) does nothing
                KeyActionHelper.performKeyAction(getContext(), action);
                // Dismissal follows every single tap, whether or not a shortcut ran.
                dismiss();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // With no value stored, a double tap dismisses. Any value other than offscreen or
                // dismiss makes a double tap do nothing.
                String doubleTapAction = GlanceApp.getSharedPrefWrapper(getContext()).getString("double_tap_action", "dismiss");
                if ("offscreen".equals(doubleTapAction)) {
                    Intent intent = new Intent("com.galverix.glance");
                    intent.putExtra("action", "turn_off_screen");
                    getContext().sendBroadcast(intent);
                } else if ("dismiss".equals(doubleTapAction)) {
                    dismiss();
                }
                return true;
            }
        });
        // Play hides itself and shows pause; the pause button below does the reverse, so exactly
        // one of the two is visible after a press.
        findViewById(R.id.imageButton1).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
                v.setVisibility(View.GONE);
                findViewById(R.id.imageButton2).setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.imageButton2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
                v.setVisibility(View.GONE);
                findViewById(R.id.imageButton1).setVisibility(View.VISIBLE);
            }
        });
    }

    /** Kept for its callers: whoever shows the overlay adds and removes it, so it needs no window manager. */
    public void setWindowManager(WindowManager windowManager) {
    }

    public void setGlanceTouchListener(GlanceTouchListener glanceTouchListener) {
        this.glanceTouchListener = glanceTouchListener;
    }

    /**
     * Shows the media picture (album art) behind the content; null shows none.
     */
    public void setMediaBackground(Bitmap bitmap) {
        ImageView backgroundView = (ImageView) findViewById(R.id.background_imageview);
        if (bitmap == null) {
            backgroundView.setVisibility(View.GONE);
        } else {
            // The background drawable is cleared so only the bitmap shows behind the content.
            backgroundView.setBackground(null);
            backgroundView.setImageBitmap(bitmap);
            backgroundView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes through the detector, and its result decides whether the view consumes
        // the event.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * With a listener (an activity showing the overlay) the listener closes it; otherwise the view
     * hides itself and tells OverlayService.
     */
    private void dismiss() {
        try {
            if (glanceTouchListener != null) {
                glanceTouchListener.onGlanceTouch();
                return;
            }
            setVisibility(View.GONE);
            // The refresh broadcast is sent before the hide broadcast, and only when no listener
            // is attached.
            GlanceUtils.sendRefreshBroadcast(getContext());
            getContext().sendBroadcast(new Intent(AppConstants.ACTION_HIDE_OVERLAY_VIEW));
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    private void sendMediaKey(int keyCode) {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Down and up share one timestamp and are both dispatched, so together they form one
        // complete key press.
        long now = SystemClock.uptimeMillis();
        audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
    }
}
