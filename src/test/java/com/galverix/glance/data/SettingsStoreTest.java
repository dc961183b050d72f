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
    public void settingsAreStoredOncePerKeyAndReadBackThroughTheProvider() {
        Context context = RuntimeEnvironment.getApplication();

        SettingsStore.setSetting(context, "txtMemo", "first");
        SettingsStore.setSetting(context, "txtMemo", "second");
        SettingsStore.setSetting(context, "show_memo", "true");

        assertEquals("second", SettingsStore.getSetting(context, "txtMemo", "none"));
        assertEquals("none", SettingsStore.getSetting(context, "missing_key", "none"));
        assertEquals(2, SettingsStore.getAllSettings(context).size());

        Cursor cursor = context.getContentResolver().query(GlanceProvider.contentUri,
                new String[]{"KEY", "VALUE"}, "KEY = ?", new String[]{"txtMemo"}, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("second", cursor.getString(1));
        cursor.close();
    }
}
