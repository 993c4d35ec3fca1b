/*
 * Saves bitmaps as PNG files, loads them back through the platform decoder, and rescales them with
 * a scaling matrix; every method is static and keeps no state apart from logging.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.ralrevio.common.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Handles bitmap saving, loading and resizing
 */
public class DisplayBitmapHelper {
    private static final Logger L = new Logger("DisplayBitmapHelper");
    
    /**
     * Saves a bitmap to file
     * @param bitmap 
     * 
     * @param file
     * @return true if successful 
     */
    public static boolean save(final Bitmap bitmap, final File file) {
        L.d("save", file);
        boolean bResult = false;
        // An existing file is never overwritten; the method logs and returns false instead.
        if (!file.exists()) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                bResult = true;
            } catch (FileNotFoundException e) {
                L.e("save", e.getMessage());
                e.printStackTrace();
                file.delete();
            } finally {
                // Closing in finally releases the stream whether or not writing succeeded.
                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                    L.e("save", e.getMessage());
                    e.printStackTrace();
                }
            }
        } else {
            L.e("save cannot save, file exists", file);
        }
        return bResult;
    }
    
    /**
     * Loads a bitmap from file.
     * 
     * @param file
     * @return null if unsuccessful
     */
    public static Bitmap load(final File file) {
        return load(file.getAbsolutePath());
    }
    
    /**
     * Loads a bitmap from file.
     * 
     * @param pathName
     * @return null if unsuccessful
     */
    public static Bitmap load(final String pathName) {
        L.d("load",pathName);
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(pathName);
    }
    
    /**
     * Height comes before width in the parameters. Scale factors are target over source per axis,
     * so a 200x100 bitmap resized with newWidth 100 and newHeight 50 gets 0.5 on both axes;
     * filtering is off, so pixels are sampled without smoothing.
     */
    public static Bitmap resize(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
                matrix, false);
        return resizedBitmap;
    }
}
