/*
 * Contract for putting an image into an ImageView, with an optional callback once it is shown.
 */
package com.galverix.glance.control.scrollimage;

import android.content.Context;
import android.widget.ImageView;

public interface ScrollImageLoader {
	public void display(Context context, ImageView imageView, ScrollImageCallback callback);
	public static interface ScrollImageCallback {
		void onDisplayed();
	}
}
