/*
 * Reads bitmaps from app-private files and writes them back; reads run on the calling thread, and
 * writes are handed to BitmapSaveTask.
 */
package com.galverix.glance.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class BitmapStorage {

    /**
     * Returns null when the file cannot be opened or its bytes do not decode to an image; the
     * error is logged.
     */
    public static Bitmap loadBitmap(Context context, String fileName) {
        Bitmap bitmap = null;

        try {
            FileInputStream fileInput = context.openFileInput(fileName);
            bitmap = BitmapFactory.decodeStream(fileInput);
            fileInput.close();

        } catch(FileNotFoundException ex) {
            Logger.error(ex.getMessage());
        }
        catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return bitmap;
    }

    /***
     * Save bitmap to filesystem (file name)
     * @param context
     * @param bitmap
     * @param fileName
     */
    public static void saveBitmap(Context context, Bitmap bitmap, String fileName, Bitmap.CompressFormat format) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
        // The write runs asynchronously, so the file may not exist or be complete yet when this
        // method returns.
        new BitmapSaveTask(scaled, fileName, format, context).execute();
    }
}
