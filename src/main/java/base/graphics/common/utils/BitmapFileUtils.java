package base.graphics.common.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapFileUtils {
    /**
     * Writes the bitmap as a JPEG. False for a null bitmap or a failed write.
     */
    public static boolean save(Bitmap bitmap, File file) {
        if (bitmap == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality is 90 of 100. A false from compress is returned as a failed save, the same
            // as an IOException.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
