/*
 * Writes one bitmap into an app-private file on an AsyncTask background thread. The constructor
 * captures the bitmap, file name, format and context, and doInBackground hands control to
 * saveBitmapToFile.
 */
package com.galverix.glance.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSaveTask extends AsyncTask {

    Bitmap bitmap;
    String fileName;
    Context context;
    Bitmap.CompressFormat format;

    public BitmapSaveTask(Bitmap bitmap, String fileName, Bitmap.CompressFormat format, Context context) {
        this.bitmap = bitmap;
        this.fileName = fileName;
        this.context = context;
        this.format = format;
	}

    /**
     * Opens the file in MODE_PRIVATE, which replaces any earlier content, and logs any exception
     * instead of rethrowing it.
     */
    protected Boolean saveBitmapToFile(Object... params) {

        try {
            FileOutputStream fileout = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            if (!fileName.equals("")) { //only save file if file is set
                // PNG ignores the quality value; for lossy formats 100 is the highest quality.
                bitmap.compress(format, 100, fileout);
            }

            fileout.close();

        } catch (FileNotFoundException ex) {
            Logger.error(ex.getMessage());
        } catch (IOException ex) {
            Logger.error(ex.getMessage());
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }

        return true;
    }

    @Override
    protected Object doInBackground(Object[] params) {
         return saveBitmapToFile(params);
    }
}
