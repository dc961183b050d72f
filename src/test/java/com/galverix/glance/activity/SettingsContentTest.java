/*
 * Robolectric tests of the Content screen, opened from the main screen's general_settings tile.
 * One test checks that show_album_art is enabled only once show_media is on. Another checks that
 * turning on incoming events asks for the calendar permission and reverts when the request is
 * refused. The memo test opens MemoSettingActivity from a row, stores a memo, and closes that
 * screen. It then opens PreviewActivity to see the memo shown in the overlay content.
 */
package com.galverix.glance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.TextView;

import com.galverix.glance.MemoSettingActivity;
import com.galverix.glance.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsContentTest extends SettingsBaseTest {

    private ActivityController<SettingsContentActivity> openContent() {
        return openFromMain(R.id.general_settings, SettingsContentActivity.class);
    }

    @Test
    public void mediaAndAlbumArtAreStored() {
        ActivityController<SettingsContentActivity> screen = openContent();
        PreferenceFragment content = fragment(screen.get());
        // show_album_art depends on show_media, so it stays disabled until show_media is tapped
        // on.
        assertFalse(content.findPreference("show_album_art").isEnabled());
        tap(list(content), "show_media");
        assertTrue(content.findPreference("show_album_art").isEnabled());
        tap(list(content), "show_album_art");
        // Each stored(screen, …) call pauses and resumes the screen, so both values are read after
        // saving.
        assertEquals("true", stored(screen, "show_media"));
        assertEquals("true", stored(screen, "show_album_art"));
    }

    @Test
    public void incomingEventsAskForTheCalendarAndTurnOffWhenRefused() {
        ActivityController<SettingsContentActivity> screen = openContent();
        PreferenceFragment content = fragment(screen.get());
        tap(list(content), "show_incoming");
        // The permission request is recorded as an activity started for result, whose intent
        // carries the requested permission names.
        ShadowActivity.IntentForResult ask = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.getAction());
        assertEquals(Manifest.permission.READ_CALENDAR,
                ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // The switch stays on while the request is pending and is only changed by the result.
        assertTrue(((TwoStatePreference) content.findPreference("show_incoming")).isChecked());

        // A refusal result pairs each permission name with its result at the same index in the two
        // arrays.
        Intent refused = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_CALENDAR})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED});
        // RESULT_OK is sent because the refusal is carried in the result extras, not in the result
        // code.
        shadowOf(screen.get()).receiveResult(ask.intent, SettingsContentActivity.RESULT_OK, refused);
        assertFalse(((TwoStatePreference) content.findPreference("show_incoming")).isChecked());
        assertEquals("false", stored(screen, "show_incoming"));
    }

    @Test
    public void memoIsStoredAndShownOnTheOverlay() {
        ActivityController<SettingsContentActivity> content = openContent();
        tap(list(fragment(content.get())), "memo_text");
        // openStarted checks that the memo_text row started MemoSettingActivity and makes that
        // activity the current screenController.
        ActivityController<MemoSettingActivity> memoScreen = openStarted(MemoSettingActivity.class);
        PreferenceFragment memo = fragment(memoScreen.get());
        tap(list(memo), "show_memo");
        enter(list(memo), "txtMemo", "buy milk");
        assertEquals("buy milk", memo.findPreference("txtMemo").getSummary().toString());
        // back to the content screen, then out of it
        memoScreen.pause().stop().destroy();
        assertEquals("buy milk", stored(content, "txtMemo"));

        // the overlay's content, as the preview shows it
        PreviewActivity preview = openFromMain(R.id.donate_fab_button, PreviewActivity.class).get();
        TextView shown = (TextView) preview.findViewById(R.id.txtMemo);
        assertEquals("buy milk", shown.getText().toString());
        // pnlText must be visible, not just filled, for the memo to be seen.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.pnlText).getVisibility());
    }
}
