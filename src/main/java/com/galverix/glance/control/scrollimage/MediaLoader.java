/*
 * Loads a thumbnail or full media into an ImageView, signalling completion via SuccessCallback;
 * isImage reports the media kind.
 */
package com.galverix.glance.control.scrollimage;

import android.content.Context;
import android.widget.ImageView;

public interface MediaLoader {
	public interface SuccessCallback {
		  void onSuccess();
	}
	void loadThumbnail(Context context,ImageView view, SuccessCallback callback);
    boolean isImage();
	void loadMedia(Context context,ImageView view, SuccessCallback callback);
}
