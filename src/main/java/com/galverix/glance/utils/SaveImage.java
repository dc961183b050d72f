/*
 * Writes one bitmap to a private internal-storage file on a background thread. Callers build it
 * with the bitmap, file name, format and context, then call execute(); an AsyncTask instance can
 * be executed only once.
 */
package com.galverix.glance.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveImage extends AsyncTask<Object, Integer, Boolean> {
    Bitmap image;
    String fileName;
    Context ctx;
    Bitmap.CompressFormat fileType;

    public SaveImage(Bitmap bm, String picName, Bitmap.CompressFormat _fileType, Context context)
    {
        this.image = bm;
        this.fileName = picName;
        this.ctx = context;
        this.fileType = _fileType;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        FileOutputStream fos;
        try {
            // MODE_PRIVATE replaces any existing file of the same name.
            fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            if (fileName.equals("") == false) {
                // A quality of 100 is the highest for lossy formats such as JPEG; PNG ignores the
                // quality value.
                image.compress(fileType, 100, fos);
            }
            fos.close();
        } catch (FileNotFoundException ex) {
            LogUtils.e(ex.getMessage());
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
        }catch(Exception e) {
            LogUtils.e(e.getMessage());
        }
        // Returns true even when the write failed; failures show up only in the log.
        return true;
    }
}
