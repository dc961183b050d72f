/*
 * Sizes, positions and shows the optional background image of an overlay layout, driven by several
 * preferences. When "show_background" is on, it picks a bitmap: either a custom image from a
 * static field or storage, or a drawable resource looked up by name. It scales that bitmap against
 * the display size and a size preference, and places it with RelativeLayout rules that depend on
 * the orientation stored in OverlayService. It also resets OverlayService.clockChanged, which it
 * shares with that service. Names ending in "_gif" are played through Glide instead.
 */
package com.galverix.glance.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.galverix.glance.BackgroundScrollView;
import com.galverix.glance.GlanceApp;
import com.galverix.glance.R;
import com.galverix.glance.service.OverlayService;

public class BackgroundHelper {
    public static void updateBackground(final View view) {
        try {

            // Every failure inside this try, such as a missing view or a bad resource, is only
            // logged, leaving the view as it was.
            PrefsManager prefs = GlanceApp.getSharedPrefWrapper(view.getContext());
            final ImageView bgIv = (ImageView) view.findViewById(R.id.background_imageview);
            boolean showBg = prefs.getBoolean("show_background", false);
            if (showBg) {
                // The shared flag is cleared only when a background is shown; the hidden path
                // leaves it untouched.
                OverlayService.clockChanged = false;
                Display display = ((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point pointSize = new Point();
                display.getSize(pointSize);

                String background = prefs.getString("background_scroll", AppConstants.DEFAULT_BACKGROUND_ID);
                int imgId = 0;
                Bitmap bmp = null;
                if (background.equals(AppConstants.GENERATED_VIEW_ID)) {
                    // The in-memory bitmap wins; the stored "CUSTOM_IMAGE" is only read when that
                    // static field is null.
                    if (BackgroundScrollView.customBitmap != null) {
                        bmp = BackgroundScrollView.customBitmap;
                    } else {
                        bmp = BitmapStorage.loadBitmap(view.getContext(), "CUSTOM_IMAGE");
                    }
                } else {
                    // getIdentifier returns 0 when no drawable has this name, and imgId stays 0
                    // for the custom image.
                    imgId = view.getResources().getIdentifier(background, "drawable", view.getContext().getPackageName());
                    bmp = BitmapFactory.decodeResource(view.getResources(), imgId);
                }

                int screen_height = pointSize.y;
                int screen_width = pointSize.x;

                // Before the null check below, source size defaults to the screen size, so without
                // a bitmap the ratio is the screen's own.
                float curr_screen_height = screen_height;
                float curr_screen_width = screen_width;

                // define default original height, width of a background (example: image.png (width: 100, height: 50))
                float sourceHeight = screen_height, sourceWidth = screen_width;

                // LANDSCAPE or PORTRAIT MODE
                boolean is_portrait = screen_height > screen_width;

                // For real images
                if (bmp != null) {
                    sourceHeight = bmp.getHeight();
                    sourceWidth = bmp.getWidth();
                }

                // Height over width. For example, a 1000x500 bitmap gives 0.5.
                float aspectRatio = sourceHeight / sourceWidth;
                float newBackgroundHeight, newBackgroundWidth;

                // image is taller than it is wide
                if (aspectRatio > 1) {
                    // In portrait the width matches the screen and the height follows the ratio.
                    // For example, ratio 0.5 on a 1080x1920 screen gives 1080x540. In landscape
                    // the height matches the screen and the width is height divided by ratio. The
                    // same split applies whatever the ratio.
                    if (is_portrait) {
                        newBackgroundWidth = curr_screen_width;
                        newBackgroundHeight = aspectRatio * newBackgroundWidth;
                    }
                    else
                    {
                        newBackgroundHeight = curr_screen_height;
                        newBackgroundWidth = newBackgroundHeight / aspectRatio;
                    }
                } else {
                    if (is_portrait) {
                        newBackgroundWidth = curr_screen_width;
                        newBackgroundHeight = aspectRatio * newBackgroundWidth;
                    }
                    else
                    {
                        newBackgroundHeight = curr_screen_height;
                        newBackgroundWidth = newBackgroundHeight / aspectRatio;
                    }
                }
                int bg_font_size = prefs.getInt("bg_font_size", AppConstants.DEFAULT_BACKGROUND_SIZE);
                // The size preference scales both sides by size/20. For example, 10 turns 1080x540
                // into 540x270, and 20 keeps the fitted size.
                newBackgroundWidth = (bg_font_size * newBackgroundWidth) / 20;
                newBackgroundHeight = (bg_font_size * newBackgroundHeight) / 20;

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                int position_vertical = prefs.getInt("KEY_BG_POSITION_VERTICAL", 0);
                int position_horizontal = prefs.getInt("KEY_BG_POSITION_HORIZONTAL", 1);
                // Each value is a random 0 to 4 pixel offset, so each call can shift the image by
                // a few pixels.
                int x = (int) (Math.random() * 5);
                int y = (int) (Math.random() * 5);
                int z = (int) (Math.random() * 5);
                int t = (int) (Math.random() * 5);
                // Only the stored orientation decides the branch, not is_portrait from the display
                // size. Preference values outside 0 to 2 add no rule for that axis.
                if (OverlayService.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (position_vertical == 0) { // top
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        layoutParams.topMargin = t;
                    }
                    else if (position_vertical == 1) { // middle
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                        layoutParams.topMargin = x;
                    }
                    else if (position_vertical == 2) { // bottom
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        layoutParams.bottomMargin = y;
                    }

                    if (position_horizontal == 0) { // left
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                        layoutParams.leftMargin = x;
                    }
                    else if (position_horizontal == 1) { // middle
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        layoutParams.leftMargin = x;
                    }
                    else if (position_horizontal == 2) { // right
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        layoutParams.rightMargin = z;
                    }
                } else {
                    // position_vertical, position_horizontal are swapped when not in portrait mode
                    if (position_horizontal == 2) { // right
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        layoutParams.topMargin = t;
                    }
                    else if (position_horizontal == 1) { // middle
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                        layoutParams.topMargin = t;
                    }
                    else if (position_horizontal == 0) { // left
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        layoutParams.bottomMargin = y;
                    }

                    if (position_vertical == 2) { // bottom
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                        layoutParams.leftMargin = x;
                    }
                    else if (position_vertical == 1) { // middle
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        layoutParams.leftMargin = x;
                    }
                    else if (position_vertical == 0) { // top
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        layoutParams.rightMargin = z;
                    }
                }
                bgIv.setLayoutParams(layoutParams);
                // Min and max are both set to the computed size, so the view is asked to keep
                // exactly that size.
                bgIv.setMinimumHeight((int) newBackgroundHeight);
                bgIv.setMinimumWidth((int) newBackgroundWidth);

                bgIv.setMaxHeight((int) newBackgroundHeight);
                bgIv.setMaxWidth((int) newBackgroundWidth);
                /*
                 * check the file is a gif or not we don't resize a gif
                 */
                bgIv.setVisibility(View.VISIBLE);
                // Names ending in "_gif" go through Glide with imgId at a fixed 500x500
                // and skip the computed size; the drawable is shown and started only when
                // resource.isAnimated() returns true.
                if (background.endsWith("_gif")) {
                    bgIv.setImageResource(android.R.color.transparent); // stop
                    bgIv.setBackgroundDrawable(null); // drop an earlier static picture
                    // currently
                    // playing
                    // animation
                    // if it's
                    // playing
                    Glide.with(view.getContext()).load(Integer.valueOf(imgId)).override(500, 500)
                            .into(new com.bumptech.glide.request.target.SimpleTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>(500, 500) {
                        @Override
                        public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                            if (resource.isAnimated()) {
                                bgIv.setImageDrawable(resource);
                                // A loop count of 1 plays the animation once and then stops.
                                resource.setLoopCount(1);
                                resource.start();
                            }
                        }
                    });
                } else if (bmp == null) {
                    // No stored custom image, or no drawable of that name: no background shows.
                    bgIv.setVisibility(View.GONE);
                } else {
                    // The image source is cleared to transparent and the picture is set as the
                    // background drawable instead, which matches what the GIF branch clears.
                    bgIv.setImageResource(android.R.color.transparent);
                    // The bitmap is scaled to the truncated computed size without filtering, and
                    // this replaces the local reference only, not the static custom bitmap.
                    bmp = Bitmap.createScaledBitmap(bmp, (int) newBackgroundWidth, (int) newBackgroundHeight, false);
                    bgIv.setBackgroundDrawable(new BitmapDrawable(bmp));
                }
            } else {
                bgIv.setVisibility(View.GONE);
            }
        }catch (Exception ex){
            Logger.error(ex.getMessage());
        }
    }
}
