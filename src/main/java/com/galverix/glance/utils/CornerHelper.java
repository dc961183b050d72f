/*
 * Maps a corner action code from Constants to its icon and carries the action out. getIconResource
 * indexes ICON_IDS directly with the code, so only 0 to 2 are valid and any other value throws
 * ArrayIndexOutOfBoundsException. perform does nothing for unknown codes or for the unlock code.
 */
package com.galverix.glance.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.galverix.glance.R;

/**
 * Actions of touch on screen corner.
 */
public class CornerHelper {
    /**
     * Order must match KEY_ACTION_UNLOCK (0), KEY_ACTION_CAMERA (1) and KEY_ACTION_DIAL (2).
     */
    private static final int[] ICON_IDS = {
            R.drawable.ic_corner_unlock_white,
            R.drawable.ic_corner_launch_photo_camera_white,
            R.drawable.ic_corner_launch_dialer_white,
    };

    @DrawableRes
    public static int getIconResource(int cornerAction) {
        return ICON_IDS[cornerAction];
    }

    public static void perform(@NonNull Context context, int actionIndex) {
        switch (actionIndex) {
            case Constants.KEY_ACTION_UNLOCK:

                break;
            case Constants.KEY_ACTION_CAMERA:
                try {
                    // Tries the secure still-image camera action first, because it can run while
                    // the device is locked; only when no activity resolves it does the code switch
                    // to the plain still-image action.
                    Intent i = new Intent(android.provider.MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
                    // NEW_TASK is required when the context is not an Activity; without it
                    // startActivity throws.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ComponentName name = i.resolveActivity(context.getPackageManager());
                    if (null == name) {
                        i.setAction(android.provider.MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                    }
                    // The plain action is not resolved again. If neither action has a handler,
                    // startActivity throws ActivityNotFoundException and the catch below logs it.
                    context.startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e("KEY_ACTION_CAMERA: " + e.getMessage());
                }

                break;
            case Constants.KEY_ACTION_DIAL:
                try {
                    Intent i = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL only opens the dialer with the number filled in and does not
                    // place the call, so no call permission is needed.
                    i.setData(Uri.parse("tel:" + "123131232"));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } catch (Exception e) {
                    LogUtils.e("KEY_ACTION_DIAL: " + e.getMessage());
                    e.printStackTrace();
                }
                break;
        }
    }
}
