package app.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import app.res.Placeholders;
import core.AppContext;

/** Temporary image files, and the sizes images and pages are shown at. */
public final class TempFiles {

    private TempFiles() {
    }

    /** A new, not yet existing file in the app's temp folder. */
    public static File createTempFile() {
        return new File(AppContext.getTempDir(), UUID.randomUUID().toString() + ".tmp");
    }

    /** The temp file for an image named name (e.g. a date and time), as a JPEG. */
    public static File buildPath(String name) {
        return new File(AppContext.getTempDir(), name.replaceAll("[^A-Za-z0-9_.-]", "_") + ".jpg");
    }

    /** Width and height of the image file at path, read without decoding it; (0, 0) if unreadable. */
    public static Pair<Integer, Integer> getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (java.io.InputStream in = new java.io.FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (java.io.IOException e) {
            return new Pair<>(0, 0);
        }
        return new Pair<>(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /** The factor that fits a width x height page into the thumbnail size, never enlarging it. */
    public static float getScale(int width, int height) {
        return Math.min(1f, computeFitScale(width, height));
    }

    public static float computeScale(int width, int height) {
        return getScale(width, height);
    }

    /** The factor that makes the longer side of a width x height page the thumbnail size. */
    public static float computeFitScale(int width, int height) {
        int longer = Math.max(width, height);
        if (longer <= 0) {
            return 0f;
        }
        int max = AppContext.getDimensionPixelSize(Placeholders.thumbnailMaxSize);
        return (float) max / longer;
    }

    /**
     * Decodes in, sampled down by powers of two to about maxWidth x maxHeight; when exact, the
     * result is then scaled to fit within those bounds. Null if it is no image.
     */
    public static Bitmap decodeBitmap(InputStream in, int maxWidth, int maxHeight, boolean exact) throws IOException {
        BufferedInputStream stream = new BufferedInputStream(in);
        stream.mark(Integer.MAX_VALUE);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        stream.reset();
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, decode);
        if (bitmap == null || !exact) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
