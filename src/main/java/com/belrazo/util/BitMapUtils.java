/*
 * Turns near-white pixels of a bitmap transparent: it copies the pixels into an array, clears the
 * bright ones and writes the array into a new ARGB_8888 bitmap, so the source bitmap is only read.
 */
package com.belrazo.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class BitMapUtils {

    /**
     * Brightness runs 0..255; any pixel at or above this value is cleared.
     */
    private static final int BRIGHTNESS_THRESHOLD = 200;

    private BitMapUtils() {
    }

    /** A copy of source in which the bright (near white) pixels are transparent: a stamp's paper background. */
    public static Bitmap makeHighBrightnessPixelsTransparent(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Weighted integer luma: white (255,255,255) gives 255 and is cleared, while a gray of
            // (180,180,180) gives 180 and stays; alpha plays no part.
            int brightness = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            if (brightness >= BRIGHTNESS_THRESHOLD) {
                pixels[i] = Color.TRANSPARENT;
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
