/*
 * Exposes a rectangle of a camera frame's luminance bytes to ZXing as a LuminanceSource, reading
 * rows of dataWidth bytes from the start of the frame buffer. The buffer is kept by reference and
 * nothing is copied at construction. getMatrix and getRow copy out the cropped region on demand,
 * and toGreyscaleBitmap renders the same region as an opaque grey Bitmap.
 */
package camera;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public final class CroppedYuvSource extends LuminanceSource {
    private final byte[] yuvData;

    private final int dataWidth;
    private final int dataHeight;
    private final int left;
    private final int top;

    public CroppedYuvSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top, int width, int height) {

        super(width, height);

        // Rejects a crop that runs past the right or bottom edge: with dataWidth 640, left 600 and
        // width 50 it throws, since 650 > 640.
        if (left + width > dataWidth || top + height > dataHeight) {
            throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
        }

        this.yuvData = yuvData;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.left = left;
        this.top = top;
    }

    @Override
    public byte[] getMatrix() {

        int width = getWidth();

        int height = getHeight();

        // A full-frame crop returns the backing array itself, so callers must not modify the
        // result.
        if (width == dataWidth && height == dataHeight) {

            return yuvData;
        }

        int area = width * height;

        byte[] matrix = new byte[area];

        // Offset of the crop's first byte: with dataWidth 640, top 20 and left 10 it is 20 * 640 +
        // 10 = 12810.
        int inputOffset = top * dataWidth + left;

        // A full-width crop is contiguous in the buffer, so a single copy fills the matrix.
        if (width == dataWidth) {

            System.arraycopy(yuvData, inputOffset, matrix, 0, area);
            return matrix;
        }

        byte[] yuv = yuvData;

        for (int y = 0; y < height; y++) {

            int outputOffset = y * width;

            System.arraycopy(yuv, inputOffset, matrix, outputOffset, width);

            // Advances one whole frame row for each output row, skipping the bytes outside the
            // crop.
            inputOffset += dataWidth;
        }

        return matrix;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {

        if (y < 0 || y >= getHeight()) {

            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }

        int width = getWidth();

        // Reuses the caller's buffer when it holds at least width bytes; otherwise allocates a new
        // one.
        if (row == null || row.length < width) {

            row = new byte[width];
        }

        int offset = (y + top) * dataWidth + left;

        System.arraycopy(yuvData, offset, row, 0, width);
        return row;
    }

    public Bitmap toGreyscaleBitmap() {

        int width = getWidth();

        int height = getHeight();

        int[] pixels = new int[width * height];

        byte[] yuv = yuvData;

        int inputOffset = top * dataWidth + left;

        for (int y = 0; y < height; y++) {

            int outputOffset = y * width;

            for (int x = 0; x < width; x++) {

                int grey = yuv[inputOffset + x] & 0xff;

                // Multiplying by 0x010101 copies the grey byte into red, green and blue, and
                // 0xFF000000 makes the pixel opaque: grey 0x80 gives 0xFF808080.
                pixels[outputOffset + x] = 0xFF000000 | (grey * 0x00010101);
            }

            inputOffset += dataWidth;
        }

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
