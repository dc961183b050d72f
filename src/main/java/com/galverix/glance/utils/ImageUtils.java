/*
 * Saves bitmaps to, and loads them from, the app's private internal storage by file name. saveFile
 * hands a copy to SaveImage, which writes on a background thread, so a loadBitmap right afterwards
 * may not yet see the file. loadBitmap returns null when the file is missing or cannot be decoded.
 */
package com.galverix.glance.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ImageUtils {
    public static void saveFile(Context ctx, Bitmap bm, String picName, Bitmap.CompressFormat fileType) {
        Bitmap copy = Bitmap.createScaledBitmap(bm, bm.getWidth(), bm.getHeight(), false);

        SaveImage saver = new SaveImage(copy, picName, fileType, ctx);
        saver.execute();
    }

    public static Bitmap loadBitmap(Context ctx, String picName) {
        Bitmap b = null;
        try {
            FileInputStream fis;
            fis = ctx.openFileInput(picName);
            // decodeStream returns null for data it cannot decode, and that null is passed on to
            // the caller.
            b = BitmapFactory.decodeStream(fis);
            fis.close();
        }  catch (FileNotFoundException ex) {
            LogUtils.e(ex.getMessage());
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }

        return b;
    }
}
