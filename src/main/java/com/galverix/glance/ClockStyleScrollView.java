/*
 * Shows every clock style as a thumbnail in a single gallery, with the stored style preselected,
 * and lets the user apply a new one from an action-bar button. onCreate reads the style list and
 * the saved preferences, then fills the gallery with one request per style. The button installed
 * in onCreateOptionsMenu reads the gallery's selection. If the style differs from the stored one,
 * it saves the style and its position to the same preferences and broadcasts a change intent. A
 * toast is shown either way.
 */
package com.galverix.glance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.galverix.glance.control.scrollimage.BitmapScrollImage;
import com.galverix.glance.control.scrollimage.ScrollGalleryView;
import com.galverix.glance.control.scrollimage.ScrollImageRequest;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

public class ClockStyleScrollView extends AppCompatActivity {
	private ScrollGalleryView gallery;
	PrefsManager preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_scroll_single_gallery);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String[] titles = getResources().getStringArray(R.array.clock_styles_headers);
		String[] styles = getResources().getStringArray(R.array.clock_styles);
		
		preferences = GlanceApp.getSharedPrefWrapper(getApplicationContext());
		String clock_main_style = preferences.getString("clock_main_style",AppConstants.CLOCK_DIGITAL);
		// The saved position is only a fallback: the loop below replaces it whenever a style in
		// the array equals the stored style name.
		int current = preferences.getInt("KEY_CLOCK_STYLE_CURRENT_POSITION", 0);
		
		gallery = (ScrollGalleryView) findViewById(R.id.scroll_gallery_single);
		gallery.activity = this;
		gallery.setButtonHidden(true);
		gallery.setThumbSize(260);
		// titles is read with the same index as styles, so clock_styles_headers needs at least as
		// many entries as clock_styles.
		for(int i = 0;i < styles.length;i++){
			// Thumbnails are looked up by name, so a style "s1" needs a drawable called
			// thumb_clock_s1.
			int thumbId = GlanceUtils.getResourceId(getApplicationContext(), "thumb_clock_"+styles[i], "drawable", getPackageName());
			BitmapScrollImage thumb = new BitmapScrollImage(thumbId);
			// The request name is "clock_" plus the style, so the style can be recovered with
			// substring(6), since "clock_" is six characters; the apply handler relies on that.
			ScrollImageRequest req = ScrollImageRequest.create(thumb, "clock_"+styles[i], titles[i]);
			gallery.addInfo(req);
			
			// Each match overwrites current, so if the stored style appears more than once the
			// last index wins.
			if(clock_main_style.equals(styles[i]))
				current = i;
		}
		gallery.setCurrentItem(current);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Any failure while building the menu is only logged, and the method still returns true so
		// the menu is shown.
		try{
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.menu_main, menu);
			
			MenuItem applyAction = menu.findItem(R.id.menu_apply_changes);
			
			// The button sits inside the menu item's custom action view, so the click listener
			// goes on that inner button rather than on the menu item.
			Button button = (Button) MenuItemCompat.getActionView(applyAction).findViewById(R.id.txtApplyAdvanced);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if (gallery != null){
						// With no selection the click does nothing, not even the toast.
						ScrollImageRequest selectedItem = gallery.getSelectedBackground();
						if (selectedItem != null) {
							String key = "clock_main_style";
							String value = preferences.getString(key, "");
							// When the stored style equals the selected one, nothing is saved or
							// broadcast and only the toast is shown.
							if (!value.equals(selectedItem.getName().substring(6))) {

								// The gallery position is saved next to the style so onCreate has
								// a fallback index if the style name no longer matches an entry.
								preferences.putInt("KEY_CLOCK_STYLE_CURRENT_POSITION", gallery.getSelectedImage());
								// strip the "clock_" prefix
								preferences.putString("clock_main_style", 
										selectedItem.getName().substring(6));
								// The broadcast carries the full prefixed name (for style "s1",
								// sku is "clock_s1") plus the action "change_clock", while the
								// preference holds only "s1".
								Intent intent = new Intent("com.galverix.glance");
								intent.putExtra("sku", selectedItem.getName());
								intent.putExtra("action","change_clock");
								getBaseContext().sendBroadcast(intent);
								
								Toast.makeText(getBaseContext(), R.string.message_clock_style_changed, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getBaseContext(), R.string.message_clock_style_changed, Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
				
			});
		}catch(Exception e){Logger.error(e.getMessage());}
		
		// Returning true keeps the menu visible even if the try block failed.
		return true;
	}

}
