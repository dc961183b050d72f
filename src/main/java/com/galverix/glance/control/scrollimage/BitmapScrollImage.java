/*
 * Shows a fixed bitmap in an ImageView: either one passed in directly, or one resolved from a
 * drawable resource on the first display and cached after that.
 */
package com.galverix.glance.control.scrollimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.galverix.glance.util.GlanceUtils;

public class BitmapScrollImage implements ScrollImageLoader {
	private Bitmap bitmap;
	private int resId;
	
	public BitmapScrollImage(int resId) {
		this.resId = resId;
	}
	
	public BitmapScrollImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	@SuppressWarnings("deprecation")
	private void loadBitmap(Context ctx) {
		if (bitmap == null) {
			// Runs only while no bitmap is cached. The resource must resolve to a BitmapDrawable,
			// or the cast fails.
			bitmap = ((BitmapDrawable)GlanceUtils.getDrawableCompat(ctx, resId)).getBitmap();
		}
	}
	
	@Override
	public void display(Context ctx, ImageView imageView, ScrollImageCallback callback) {
		loadBitmap(ctx);
		imageView.setImageBitmap(bitmap);
		if (callback != null) {
			callback.onDisplayed();
		}
	}
}
