/*
 * Checks, under Robolectric with native graphics, that each of the three edge styles makes the
 * overlay add its own EdgeView subclass when the screen goes off after a green notification. The
 * edge view must paint green only near the screen border and then hide itself once
 * edge_anim_duration has passed. The single test posts one notification and then loops over two
 * matching arrays of style keys and expected view classes. For each style it shows the overlay,
 * finds the edge view among the root's children, renders it into a bitmap to sample pixels, and
 * then steps the main looper clock until the animation ends.
 */
package com.galverix.glance.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.galverix.glance.ActivityOverLockscreen;
import com.galverix.glance.BlinkEdgeView;
import com.galverix.glance.EdgeView;
import com.galverix.glance.LightingEdgeView;
import com.galverix.glance.R;
import com.galverix.glance.RunningEdgeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Native graphics: the edge views draw into a real bitmap, and the overlay's window reports itself
 * visible, which starts the edge animator (EdgeView.onWindowVisibilityChanged); with Robolectric's
 * legacy graphics the window stays GONE and no edge animation would ever start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayEdgeTest extends OverlayBaseTest {

    @Test
    public void eachEdgeStyleLightsTheScreenEdgesInTheNotificationColourForItsDuration() {
        // frames follow the clock (stepped below), so an animation does not run to its end within one idle
        ShadowChoreographer.setPaused(true);
        // turned on (after its purchase) in the notification settings
        prefs.putBoolean("edge_enable", true);
        // The 5000 ms stepped for each style below must outlast this setting for all three styles,
        // run_edge's extra pass included, or the GONE assertion fails.
        prefs.putInt("edge_anim_duration", 2);
        // Without this, screen off alone brings up no overlay, so shownOverlay() would return null
        // below.
        prefs.putBoolean("glance_when_off_screen", true);
        startOverlayService();
        // Posted once, before the loop, so every style's overlay shows the same notification;
        // Color.GREEN has red and blue at zero, which is exactly what green() tests for.
        postFromChat(new Notification.Builder(app, "chat")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle("Ann")
                .setColor(Color.GREEN)
                .build());
        // styles[i] pairs with views[i], so both arrays must keep the same length and order.
        String[] styles = {"flash_edge", "blink_edge", "run_edge"};
        Class<?>[] views = {LightingEdgeView.class, BlinkEdgeView.class, RunningEdgeView.class};

        for (int i = 0; i < styles.length; i++) {
            // Set before screenOff() so that the overlay started by it uses this style.
            prefs.putString("edge_style", styles[i]);
            screenOff();
            ActivityOverLockscreen overlay = shownOverlay();
            assertNotNull(styles[i], overlay);
            // The edge view sits beside container_content rather than inside it, so the search
            // runs over the children of its parent, the overlay's root view.
            EdgeView edge = edgeView((ViewGroup) overlay.findViewById(R.id.container_content).getParent());

            assertNotNull(styles[i] + " adds an edge view", edge);
            assertEquals(styles[i], views[i], edge.getClass());
            assertEquals(View.VISIBLE, edge.getVisibility());
            assertTrue(styles[i] + " draws green along the edges", greenOnTheEdgesOnly(edge));
            // run_edge makes one pass more than the seconds of edge_anim_duration
            for (int ms = 0; ms < 5000; ms += 100) {
                // Each step moves the looper clock by 100 ms and runs what became due; with the
                // choreographer paused, this is also what delivers animation frames, so 50 steps
                // give 5 s of animation.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            assertEquals(styles[i] + " goes out after edge_anim_duration", View.GONE, edge.getVisibility());
            // Closes this style's overlay before the next style is set and the screen is turned
            // off again.
            overlay.finish();
        }
    }

    /**
     * Returns the first direct child that is an EdgeView, or null when there is none, which the
     * caller reports through assertNotNull; deeper descendants are not searched.
     */
    private static EdgeView edgeView(ViewGroup overlayView) {
        for (int i = 0; i < overlayView.getChildCount(); i++) {
            if (overlayView.getChildAt(i) instanceof EdgeView) {
                return (EdgeView) overlayView.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Renders the view into a bitmap of its own size; a view laid out at zero width or height
     * would make createBitmap throw.
     */
    private static boolean greenOnTheEdgesOnly(View edge) {
        int w = edge.getWidth(), h = edge.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        edge.draw(new Canvas(bitmap));
        // A drawn centre means the view fills more than its edges; on a 1080x1920 view the sample
        // is at (540, 960).
        if (Color.alpha(bitmap.getPixel(w / 2, h / 2)) != 0) {
            return false;
        }
        // Scans the rows one pixel in from the top and bottom, then the columns one pixel in from
        // the left and right; a single green pixel on any of them passes.
        for (int x = 0; x < w; x++) {
            if (green(bitmap.getPixel(x, 1)) || green(bitmap.getPixel(x, h - 2))) {
                return true;
            }
        }
        for (int y = 0; y < h; y++) {
            if (green(bitmap.getPixel(1, y)) || green(bitmap.getPixel(w - 2, y))) {
                return true;
            }
        }
        return false;
    }

    private static boolean green(int pixel) {
        // Any strength of pure green passes: some alpha and some green, with red and blue exactly
        // zero, so blended or tinted colours do not count.
        return Color.alpha(pixel) > 0 && Color.green(pixel) > 0 && Color.red(pixel) == 0 && Color.blue(pixel) == 0;
    }
}
