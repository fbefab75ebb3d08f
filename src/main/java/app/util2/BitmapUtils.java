package app.util2;

import android.graphics.Bitmap;

/**
 * Bitmap housekeeping.
 */
public class BitmapUtils {

    /** Frees the bitmap's pixels; null or already recycled bitmaps are left alone. */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
