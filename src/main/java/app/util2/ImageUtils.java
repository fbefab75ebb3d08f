package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.IOUtilsCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A helper class for images
 */

public class ImageUtils {
	public static String encodeSmallThumbnail(Bitmap image) {
		return encodeScaledThumbnail(image, 100, 100);
	}

	public static String encodeMediumThumbnail(Bitmap image) {
		return encodeScaledThumbnail(image, 200, 200);
	}

	public static String encodeLargeThumbnail(Bitmap image) {
		return encodeScaledThumbnail(image, 400, 400);
	}

	/**
	 * Stretches to exactly maxWidth x maxHeight, so the aspect ratio is not kept. Returns the path
	 * of a new temporary JPEG at quality 90, or null if encoding fails.
	 */
	public static String encodeScaledThumbnail(Bitmap image, int maxWidth, int maxHeight) {
		Bitmap scaled = Bitmap.createScaledBitmap(image, maxWidth, maxHeight, false);
		String thumbnail = encodeBitmap(scaled, true);
		// Recycle only the intermediate copy. The scaled result can be the caller's own bitmap,
		// which must stay usable.
		if (!(scaled == null || scaled.isRecycled()) && scaled != image) {
			scaled.recycle();
		}
		return thumbnail;
	}

    /**
     * Scales the source image to fit 380x336 and saves it as JPEG to the given file.
     * The source image is recycled when {@code from} is 2.
     */
	public static String saveScaledImage(Bitmap source, int from, File file) {
        if (source == null || source.isRecycled()) {
            return null;
        }

		// Fits within 380x336 and keeps the aspect ratio. For example, 1900x1000 gives scale 0.2
		// and a 380x200 result.
		Bitmap scaled = scaleToFit(source, 380, 336);

		String imageUrl = saveBitmapToFile(scaled, true, Bitmap.CompressFormat.JPEG, file);

		// scaled may be source itself, so it is recycled only when it is a distinct object.
		if (!(scaled == null || scaled.isRecycled()) && scaled != source) {
			scaled.recycle();
		}

        // Source is recycled only after it has been written, because scaled may be the same
        // object. For any other value of from, the caller still owns source.
        if (from == 2) {
            if (!source.isRecycled()) {
                source.recycle();
            }
        }

		return imageUrl;
	}

	/**
	 * Scale to fit the source image with given width and height
	 *
	 * @param source
	 *            The source image which will be scaled to fit the given dimension.
	 * @param width
	 *            The fit width of image.
	 * @param height
	 *            The fit height of image.
	 * @return A new <code>Bitmap</code> which was scaled based on the source image,
	 *            or null if the <code>source</code> is null.
	 */
	private static Bitmap scaleToFit(Bitmap source, int width, int height) {
		if (source == null) {
			return null;
		}
		float widthScale = ((float) width) / source.getWidth();
		float heightScale = ((float) height) / source.getHeight();
		// The smaller factor keeps both sides inside the box. For 1900x1000 into 380x336, 0.2
		// beats 0.336.
		float scale = widthScale < heightScale ? widthScale : heightScale;
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// With filtering on, the bitmap is smoothed while scaling. At scale 1 on an immutable
		// source, this can return source itself.
		Bitmap scaledBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		return scaledBitmap;
	}

    /**
     * Check if the given picture is at least as large as the given dimension.
     *
     * @param context
     *            The given <code>Context</code> for processing.
     * @param src
     *            The given <code>Uri</code> of the picture.
     * @param width
     *            The given width of the picture.
     * @param height
     *            The given height of the  picture.
     * @return <code>true</code> if both sides are at least the given dimension;
     *            <code>false</code> if not.
     */
    public static boolean isLargerThan(Context context, Uri src, int width, int height) {
        if (src == null) {
            return false;
        }

        boolean isLarger = false;
        InputStream inStream = null;
        try {
            inStream = context.getContentResolver().openInputStream(src);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is decoded, so no pixel memory is allocated. If the stream cannot be
            // decoded, outWidth and outHeight stay -1 and the result is false.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inStream, null, options);
            if (options.outWidth >= width && options.outHeight >= height) {
                isLarger = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtilsCompat.closeQuietly(inStream);
        }

        return isLarger;
    }

	/**
	 * Save a given bitmap object to a local image file as jpg
	 *
	 * @param source
	 *            The source image which will be stored to local file.
	 * @param destFile
	 *            The image file to be saved to.
	 * @return absolute path of the file image
	 */
	public static String saveAsJpeg(Bitmap source, File destFile) {
		return saveBitmap(source, destFile, Bitmap.CompressFormat.JPEG);
	}

	/**
	 * Save a bitmap as jpg to a new temporary file and return the file's path
	 *
	 * @param source
	 *            The source image which will be encoded.
	 * @param useDefault
	 *            Whether to use the default encoding quality 90 instead of 85
	 * @return absolute path of the written file, or null on failure.
	 *
	 */
    public static String encodeBitmap(Bitmap source, boolean useDefault) {
        return saveBitmapToFile(source, useDefault, Bitmap.CompressFormat.JPEG, TempFiles.createTempFile());
    }

    public static String saveBitmapToFile(Bitmap source, boolean useDefault, Bitmap.CompressFormat format, File file) {
        if (!(source == null || source.isRecycled()) && file != null) {
            // Creating the stream truncates the file first. If compress fails, null is returned
            // but the file stays on disk.
            try (OutputStream stream = new FileOutputStream(file)) {
                int quality = 85;
                if (useDefault) {
                    // default encoding quality
                    quality = 90;
                }
                if (source.compress(format, quality, stream)) {
                    return file.getAbsolutePath();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            }
        }
        return null;
    }

	/**
	 * Save a given bitmap object to a image file
	 *
	 * @param bitmap
	 *            The source image which will be stored to local file.
	 * @param destFile
	 *            The image file to be saved to.
	 * @param format
	 *            The image format such as jpg or png
	 * @return absolute path of the file image
	 */
	public static String saveBitmap(Bitmap bitmap, File destFile, Bitmap.CompressFormat format) {

		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}

		if (destFile == null) {
			return null;
		}

        String result = null;
        OutputStream out = null;

		try {

			out = FileUtilsCompat.openOutputStream(destFile);
			// Quality is fixed at 85 here, unlike saveBitmapToFile, which can use 90.
			boolean compressed = bitmap.compress(format, 85, out);
			// Closing here, before the result is set, turns flush errors into an IOException and a
			// null result. The finally block closes the stream on the exception paths.
			out.close();
			if (compressed) {

				result = destFile.getAbsolutePath();
			}

		} catch (FileNotFoundException ex) {

			ex.printStackTrace();

		} catch (IOException ex) {

			ex.printStackTrace();

		} finally {

			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {

				ex.printStackTrace();

			}
		}

		return result;
	}

	public static Bitmap createTextBitmap(float textSize, int color, String text) {

		Paint textPaint = new Paint();
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setColor(color);

		Paint.FontMetricsInt textFontMetrics = textPaint.getFontMetricsInt();
		// The width is truncated from measureText. Empty text gives width 0, which
		// Bitmap.createBitmap rejects with IllegalArgumentException.
		int imagePlayWidth = (int) textPaint.measureText(text);
		// ascent is negative, so the height is its magnitude plus descent. For example, ascent -30
		// and descent 8 give 38 px.
		int imagePlayHeight = textFontMetrics.descent - textFontMetrics.ascent;

		Bitmap commentBitmap = Bitmap.createBitmap(imagePlayWidth, imagePlayHeight, Bitmap.Config.ARGB_8888);
		Canvas commentCanvas = new Canvas(commentBitmap);
		// A baseline at -ascent puts the top of the glyphs at y 0. With ascent -30 and leading 0,
		// the baseline is 30.
		commentCanvas.drawText(text, 0, (-textFontMetrics.ascent + textFontMetrics.leading), textPaint);
		commentCanvas.save();

		return commentBitmap;
	}

    /** A resource image decoded at no more than maxWidth x maxHeight (sampled down by powers of 2). */
    public static Bitmap decodeResource(android.content.res.Resources res, int resId, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /** An image file decoded at no more than maxWidth x maxHeight (sampled down by powers of 2). */
    public static Bitmap decodeFile(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        int sample = 1;
        while (options.outWidth / sample > maxWidth || options.outHeight / sample > maxHeight) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * A copy of source with watermark drawn in its bottom right corner; source itself when there
     * is no watermark.
     */
    public static Bitmap addWatermark(Bitmap source, Bitmap watermark) {
        if (source == null || watermark == null) {
            return source;
        }
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(watermark, result.getWidth() - watermark.getWidth(),
                result.getHeight() - watermark.getHeight(), null);
        return result;
    }
}
