/*
 * Writes the same key twice through SettingsStore.setSetting, then reads it back through
 * GlanceProvider's content URI to check that the second write replaced the first instead of adding
 * a row.
 */
package com.galverix.glance.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.galverix.glance.GlanceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void aSettingIsStoredOncePerKeyAndReadBackThroughTheProvider() {
        Context context = RuntimeEnvironment.getApplication();

        SettingsStore.setSetting(context, "txtMemo", "first");
        SettingsStore.setSetting(context, "txtMemo", "second");

        Cursor cursor = context.getContentResolver().query(GlanceProvider.contentUri,
                new String[]{"KEY", "VALUE"}, "KEY = ?", new String[]{"txtMemo"}, null);
        // One row proves that the key was replaced; column 1 is VALUE by the order of the
        // projection.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("second", cursor.getString(1));
        cursor.close();
    }
}
