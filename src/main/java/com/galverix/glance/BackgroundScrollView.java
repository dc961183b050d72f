/*
 * setupContentView fills the gallery with every BACKGROUND_IDS drawable, plus the custom picture
 * if one exists, and selects the stored "background_scroll". onActivityResult decodes a new
 * picture, keeps it in customBitmap, saves it as "CUSTOM_IMAGE" and selects it. The apply button
 * passes the selection to applyBackground. That method checks the purchase first, then stores the
 * choice and broadcasts "update_background".
 */
package com.galverix.glance;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.galverix.glance.activity.SettingsBaseActivity;
import com.galverix.glance.control.scrollimage.BitmapScrollImage;
import com.galverix.glance.control.scrollimage.ScrollGalleryView;
import com.galverix.glance.control.scrollimage.ScrollImageRequest;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.BitmapStorage;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

import java.io.InputStream;

/**
 * Lists the built-in backgrounds, plus the user's own picture, in a single-row gallery. The add
 * button of the gallery takes a picture from the camera (request 24) or the gallery (request 25);
 * the apply button in the action bar stores the selected background and broadcasts the change.
 */
public class BackgroundScrollView extends SettingsBaseActivity {
	/**
	 * The user's own picture, read by the overlay (BackgroundHelper) and the gallery preview
	 * before the stored "CUSTOM_IMAGE" copy.
	 */
	public static Bitmap customBitmap;

	/**
	 * Stays null until setupContentView runs, which is why the apply button checks it.
	 */
	private ScrollGalleryView gallery;
	/**
	 * The settings wrapper, shared by setup and applyBackground.
	 */
	PrefsManager preferences;

	@Override
	public void setupContentView(Bundle savedInstanceState) {
		setContentView(R.layout.layout_scroll_single_gallery);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String[] titles = getResources().getStringArray(R.array.scr_background_titles);

		preferences = GlanceApp.getSharedPrefWrapper(getApplicationContext());
		String background = preferences.getString("background_scroll", AppConstants.DEFAULT_BACKGROUND_ID);
		// Stays 0, the first built-in background, when the stored id matches no entry.
		int current = 0;

		gallery = (ScrollGalleryView) findViewById(R.id.scroll_gallery_single);
		// The gallery needs the activity to start the camera and gallery requests whose results
		// arrive in onActivityResult.
		gallery.activity = this;
		gallery.setButtonHidden(false);
		gallery.setThumbSize(260);
		// titles is read with the same index as BACKGROUND_IDS, so it needs as many entries.
		for (int i = 0; i < AppConstants.BACKGROUND_IDS.length; i++) {
			// Each background's drawable is looked up by its id as a resource name, so every id
			// needs a drawable of the same name.
			int drawableId = GlanceUtils.getResourceId(getApplicationContext(), AppConstants.BACKGROUND_IDS[i], "drawable", getPackageName());
			ScrollImageRequest req = ScrollImageRequest.create(new BitmapScrollImage(drawableId), AppConstants.BACKGROUND_IDS[i], titles[i]);
			gallery.addInfo(req);

			if (background.equals(AppConstants.BACKGROUND_IDS[i]))
				current = i;
		}

		// The user's own picture, if one was taken before, comes last.
		Bitmap custom = customBitmap != null ? customBitmap : BitmapStorage.loadBitmap(this, "CUSTOM_IMAGE");
		if (custom != null) {
			addCustomImage(custom);
			// When the stored choice is the custom picture, the last entry is selected, because
			// the custom picture was added last.
			if (background.equals(AppConstants.GENERATED_VIEW_ID))
				current = gallery.infos.size() - 1;
		}
		gallery.setCurrentItem(current);
	}

	private void addCustomImage(Bitmap bitmap) {
		// The gallery replaces an earlier entry of this name, so there is at most one.
		ScrollImageRequest req = ScrollImageRequest.create(new BitmapScrollImage(bitmap),
				AppConstants.GENERATED_VIEW_ID, getString(R.string.scr_background_custom_title));
		gallery.addInfo(req);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// A cancelled camera or picker returns here and changes nothing.
			if (resultCode != RESULT_OK)
				return;
			Uri imageUri = null;
			// The camera writes to the location ScrollGalleryView handed it; the gallery returns
			// the picked picture in the result.
			if (requestCode == 24)
				imageUri = ScrollGalleryView.customImageUri;
			else if (requestCode == 25 && data != null)
				imageUri = data.getData();
			if (imageUri == null)
				return;

			// Decoding can fail and return null. In that case nothing is stored or added.
			Bitmap bitmap = decodePicture(imageUri);
			if (bitmap != null) {
				// Set before saving, so the overlay and the gallery use the new picture even
				// before the stored copy is read back.
				customBitmap = bitmap;
				BitmapStorage.saveBitmap(this, bitmap, "CUSTOM_IMAGE", Bitmap.CompressFormat.PNG);
				addCustomImage(bitmap);
				// Selects the custom entry, which addCustomImage keeps last.
				gallery.setCurrentItem(gallery.infos.size() - 1);
			}
		} catch (Exception ex) {
			Logger.error(ex.getMessage());
		}
	}

	/**
	 * Decodes the picture, halving it until it is at most twice the screen width wide.
	 */
	private Bitmap decodePicture(Uri imageUri) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the size into outWidth and allocates no pixels.
		options.inJustDecodeBounds = true;
		InputStream input = getContentResolver().openInputStream(imageUri);
		BitmapFactory.decodeStream(input, null, options);
		// The stream is used up by the first pass, so the real decode opens it again.
		input.close();

		int maxWidth = getResources().getDisplayMetrics().widthPixels * 2;
		options.inSampleSize = 1;
		// For a 1080-pixel screen, maxWidth is 2160. A 4000-pixel picture is tried at 1, giving
		// 4000, then at 2, giving 2000, so it is decoded at half size. If the size could not be
		// read, outWidth is negative and the loop never runs.
		while (options.outWidth / options.inSampleSize > maxWidth)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;

		input = getContentResolver().openInputStream(imageUri);
		Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
		input.close();
		return bitmap;
	}

	/**
	 * Stores the background and tells the overlay. Each pick goes through the purchase check first
	 * (the user's own picture as CUSTOM_BACKGROUND_ID), and an unpaid one opens the purchase instead.
	 */
	private void applyBackground(String name) {
		boolean isCustom = name.equals(AppConstants.GENERATED_VIEW_ID);
		if (!checkPurchase(name)) {
			// The user's own picture is sold under CUSTOM_BACKGROUND_ID. Built-in backgrounds are
			// sold under their own ids.
			buyItem(isCustom ? AppConstants.CUSTOM_BACKGROUND_ID : name);
			return;
		}

		// With no stored value the default is "", so the first apply always stores and broadcasts.
		String value = preferences.getString("background_scroll", "");
		// A new own picture keeps the same name, so it is always stored and broadcast.
		if (!value.equals(name) || isCustom) {
			preferences.putString("background_scroll", name);
			Intent intent = new Intent("com.galverix.glance");
			intent.putExtra("sku", name);
			intent.putExtra("action", "update_background");
			// The broadcast carries the new id as "sku" along with the "update_background" action.
			getBaseContext().sendBroadcast(intent);
		}
		// The toast appears even when the same built-in background is applied again.
		Toast.makeText(getBaseContext(), R.string.scr_message_background_changed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			getMenuInflater().inflate(R.menu.menu_main, menu);

			MenuItem applyAction = menu.findItem(R.id.menu_apply_changes);

			// The apply button lives in the menu item's action view, not in the menu item itself.
			Button button = (Button) MenuItemCompat.getActionView(applyAction).findViewById(R.id.txtApplyAdvanced);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (gallery != null) {
						ScrollImageRequest selected = gallery.getSelectedBackground();
						// Nothing happens when no entry is selected.
						if (selected != null)
							applyBackground(selected.getName());
					}
				}
			});
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
		return true;
	}
}
