/*
 * Places the optional background image in the content view's my_image_view. updateBackground reads
 * preferences for visibility, image choice, size and position, loads either a custom bitmap or a
 * drawable resource, and fits it to the screen. It positions the image with RelativeLayout rules
 * and small random margins. The image is drawn as a scaled background bitmap, or, for names ending
 * in "_gif", loaded by Glide and played once. It clears the static
 * OverlayService.isRefreshBackground flag and reads OverlayService.orientation; any exception is
 * logged and swallowed.
 */
package com.galverix.glance.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.galverix.glance.BackgroundScrollView;
import com.galverix.glance.OverlayService;
import com.galverix.glance.R;

public class BackgroundUtils {
	
	public static void updateBackground(final View mContentView) {
		try {
			SharedPrefWrapper sharedPref = new SharedPrefWrapper(mContentView.getContext(), Constants.SHARED_PREFERENCE_NAME);
			final ImageView imageView = (ImageView) mContentView.findViewById(R.id.my_image_view);
			boolean isShow = sharedPref.getBoolean("show_background", false);
			if (isShow) {
				// The shared flag is cleared only on this path; when the background is switched
				// off it is left as it was.
				OverlayService.isRefreshBackground = false;
				WindowManager wm = (WindowManager) mContentView.getContext().getSystemService(Context.WINDOW_SERVICE);
		    	Display display = wm.getDefaultDisplay();
		    	Point size = new Point();
		        display.getSize(size);
		        String backgroundSKU = sharedPref.getString("background_scroll", Constants.LAYOUT_BG_SKU_DEFAULT);
		        int resID = 0;
		        Bitmap myBitmap = null;
		        // A custom background comes from the in-memory
		        // BackgroundScrollView.custombackground when that is set, else from the stored
		        // "CUSTOM_IMAGE" through ImageUtils. Any other value is treated as a drawable
		        // resource name. resID stays 0 for custom images.
		        if (backgroundSKU.endsWith(Constants.BACKGROUND_SKU_CUSTOM)) {
		        	if (BackgroundScrollView.custombackground != null) {
						myBitmap = BackgroundScrollView.custombackground;
					} else {
						myBitmap = ImageUtils.loadBitmap(mContentView.getContext(), "CUSTOM_IMAGE");
					}
		        } else {
		        	resID = mContentView.getResources().getIdentifier(backgroundSKU , "drawable", mContentView.getContext().getPackageName());
		        	myBitmap = BitmapFactory.decodeResource(mContentView.getResources(), resID);
		        }
		        
		        int containerHeight;
				int containerWidth;
				int imgHeight;
				int imgWidth;
				containerHeight = size.y;
				containerWidth = size.x;
				// Without a bitmap the image size defaults to the screen size, so the ratio below
				// stays defined.
				imgHeight = containerHeight;
				imgWidth = containerWidth;
				if (myBitmap != null) {
					imgHeight = myBitmap.getHeight();
					imgWidth = myBitmap.getWidth();	
				}
				// Both h2w branches apply the same rule. On a taller-than-wide screen the image
				// takes the screen width and keeps its aspect ratio; otherwise it takes the screen
				// height. Example: a 1080x1920 screen and an 800x1200 image give h2w 1.5, so the
				// image becomes 1080 wide by 1620 high.
				boolean ch2cw = containerHeight > containerWidth ? true : false;
				float h2w = (float)imgHeight / imgWidth;
				float newImgWidth;
				float newImgHeight;
				if (h2w > 1) {
					if (ch2cw) {
						newImgWidth = containerWidth;
						newImgHeight = newImgWidth * h2w;
					} else {
						newImgHeight = containerHeight;
						newImgWidth = newImgHeight / h2w;
					}
				} else {
					if (ch2cw) {
						newImgWidth = containerWidth;
						newImgHeight = newImgWidth * h2w;
					} else {
						newImgHeight = containerHeight;
						newImgWidth = newImgHeight / h2w;
					}
				}
				// The "bg_font_size" preference scales the fitted size, with 20 meaning full size.
				// A value of 10 halves the 1080x1620 example to 540x810.
				int BG_SIZE = sharedPref.getInt("bg_font_size", Constants.LAYOUT_BG_SIZE_DEFAULT);
				newImgWidth = (((float)BG_SIZE) * newImgWidth / 20);
				newImgHeight = (((float)BG_SIZE) * newImgHeight / 20);
				
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				
			    int BG_VPOSITION = sharedPref.getInt("KEY_BG_POSITION_VERTICAL", 0);
			    int BG_HPOSITION = sharedPref.getInt("KEY_BG_POSITION_HORIZONTAL", 1);
			    
			    int leftMargin;
			    int rightMargin;
			    int topMargin;
			    int bottomMargin;
			    // Each margin is a random 0 to 4 pixels, so the image shifts slightly on every
			    // refresh.
			    leftMargin = (int) (Math.random() * 5);
			    bottomMargin = (int) (Math.random() * 5);
			    rightMargin = (int) (Math.random() * 5);
			    topMargin = (int) (Math.random() * 5);
			    
			    // In landscape the two preferences swap roles. The horizontal setting picks the
			    // vertical rule, with 2 meaning top and 0 bottom. The vertical setting picks the
			    // horizontal rule, with 2 meaning left and 0 right. A value outside 0 to 2 adds no
			    // rule for that axis.
			    if (OverlayService.orientation == Configuration.ORIENTATION_PORTRAIT) {
			    	// Vertical position
				    if (BG_VPOSITION == 0) { // BG_TOP
				    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				    	layoutParams.topMargin = topMargin;
				    } else if (BG_VPOSITION == 1) { // BG_CENTER
				    	layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				    	layoutParams.topMargin = leftMargin;
				    } else if (BG_VPOSITION == 2) { // BG_BOTTOM
				    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				    	layoutParams.bottomMargin = bottomMargin;
				    }
				    
				    // Horizontal position
				    if (BG_HPOSITION == 0) { // BG_LEFT
				    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				    	layoutParams.leftMargin = leftMargin;
				    } else if (BG_HPOSITION == 1) { // BG_CENTER
				    	layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				    	layoutParams.leftMargin = leftMargin;
				    } else if (BG_HPOSITION == 2) { // BG_RIGHT
				    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				    	layoutParams.rightMargin = rightMargin;
				    }
			    } else {
			    // Vertical position
				    if (BG_HPOSITION == 2) { // BG_TOP
				    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				    	layoutParams.topMargin = topMargin;
				    } else if (BG_HPOSITION == 1) { // BG_CENTER
				    	layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				    	layoutParams.topMargin = topMargin;
				    } else if (BG_HPOSITION == 0) { // BG_BOTTOM
				    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				    	layoutParams.bottomMargin = bottomMargin;
				    }
				    
				    // Horizontal position
				    if (BG_VPOSITION == 2) { // BG_LEFT
				    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				    	layoutParams.leftMargin = leftMargin;
				    } else if (BG_VPOSITION == 1) { // BG_CENTER
				    	layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				    	layoutParams.leftMargin = leftMargin;
				    } else if (BG_VPOSITION == 0) { // BG_RIGHT
				    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				    	layoutParams.rightMargin = rightMargin;
				    }
			    }
				imageView.setLayoutParams(layoutParams);
		        
				imageView.setMinimumHeight((int) newImgHeight);
		        imageView.setMinimumWidth((int) newImgWidth);
		        imageView.setMaxHeight((int) newImgHeight);
		        imageView.setMaxWidth((int) newImgWidth);
		        
		        imageView.setVisibility(View.VISIBLE);
		        
		        // Animated backgrounds are loaded by resource id through Glide at 500x500, apart
		        // from the computed size. The drawable is shown only if Glide reports it as
		        // animated, and it plays a single loop.
		        if (backgroundSKU.endsWith("_gif")) {
		        	imageView.setImageResource(android.R.color.transparent);
		        	imageView.setBackgroundDrawable(null);
		        	
		        	Glide.with(mContentView.getContext())
					.load(resID)
					.override(500, 500)
					.into(new SimpleTarget<GlideDrawable>(500, 500) {
						@Override
						public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
							if (resource.isAnimated()) {
								imageView.setImageDrawable(resource);
								resource.setLoopCount(1);
								resource.start();
							}							
					}
				});
	        	} else if (myBitmap == null) {
	        		imageView.setVisibility(View.GONE);
	        	} else {
	        		// Static images clear the source image and are drawn as a background bitmap
	        		// scaled to the computed size, without filtering.
	        		imageView.setImageResource(android.R.color.transparent);
		        	Bitmap bmp = Bitmap.createScaledBitmap(myBitmap, (int)newImgWidth, (int)newImgHeight, false);
		        	imageView.setBackgroundDrawable(new BitmapDrawable(bmp));
		        }
			} else {
				imageView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			LogUtils.e(e.getMessage());
		}
	}
}
