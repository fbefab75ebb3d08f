/*
 * Loads the first vCard found at a file path on a background thread, shrinks its first photo to
 * fit within 360 by 360 pixels, and passes the card, or null on any failure, to a callback on the
 * main thread. With fromFile set, the file is read as unfolded logical lines: lines belonging to a
 * PHOTO; property are kept out of the text that ez-vcard parses, then decoded from Base64 by hand
 * and attached as a JPEG photo. Without it, the whole file is read as UTF-8, parsed, and the first
 * parsed photo is scaled in place. The reader and pendingLine fields are shared between
 * doInBackground and readLogicalLine, which rely on them across calls.
 */
package vcard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.belrazo.util.Log;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.ImageType;
import ezvcard.property.BinaryProperty;
import ezvcard.property.Photo;
import ezvcard.util.org.apache.commons.codec.binary.Base64;

import com.belrazo.binder.ui.util.BitmapUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class VCardLoader extends AsyncTask<String, Void, VCard> {
    private final static String TAG = "o9.a";
    /**
     * Opened in doInBackground and read by readLogicalLine, so readLogicalLine must not be called
     * before the reader is opened.
     */
    private BufferedReader reader = null;
    /**
     * A one-line lookahead: the physical line that started the next logical line, read before it
     * could be known whether the previous line continued.
     */
    private String pendingLine;

    public interface Callback {
        void onVCardLoaded(final VCard vCard);
    }

    private Callback callback;
    private boolean fromFile;

    public VCardLoader(boolean fromFile, Callback callback) {
        this.callback = callback;
        this.fromFile = fromFile;
    }

    @SuppressWarnings({"deprecation"})
    @Override
    protected VCard doInBackground(String... params) {
        String filePath = params[0];
        if (filePath == null || filePath.isEmpty()) {
            Log.e(TAG, "Contact file path is empty.");
            return null;
        }
        String vcf = null;
        StringBuilder vcardPhoto = null;
        // Both modes read from the given path; the flag only chooses between line-by-line photo
        // extraction and a plain whole-file read.
        if (fromFile) {
            try {
                reader = new BufferedReader(new FileReader(new java.io.File(filePath)));
                StringBuilder vcfSB = new StringBuilder();
                boolean isAddPhoto = false;
                while (true) {
                    String line = readLogicalLine();
                    if (line == null) {
                        break;
                    }
                    // A line containing "PHOTO;" starts photo capture, and the next line with a
                    // colon that is not a photo line ends it; lines without a colon in between
                    // stay with the photo.
                    if (line.contains("PHOTO;")) {
                        isAddPhoto = true;
                    } else if (line.contains(":")) {
                        isAddPhoto = false;
                    }
                    if (isAddPhoto) {
                        if (vcardPhoto == null) {
                            vcardPhoto = new StringBuilder();
                        }
                        vcardPhoto.append(line);
                    } else {
                        // Logical lines have their folds removed, so each one is rejoined here
                        // with a newline before parsing.
                        vcfSB.append(line + "\n");
                    }
                    // Reading stops at the first END:VCARD, so only the first card in the file is
                    // parsed.
                    if (line.contains("END:VCARD")) {
                        break;
                    }
                }
                reader.close();
                vcf = vcfSB.toString();
            } catch (IOException e) {
                e.printStackTrace();
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
                return null;
            }
        } else {
            vcf = readContent(filePath);
        }
        if (vcf == null) {
            Log.e(TAG, "Can not get VCF file content.");
            return null;
        }
        // A Base64 photo value left in the text is never parsed here, because photo lines were
        // removed from vcf above.
        VCard vcard = Ezvcard.parse(vcf).first();
        if (vcard == null) {
            Log.e(TAG, "VCard is null, can not parse VCF file content.");
            return null;
        }
        // Photo text is decoded only when it declares one of the four listed ENCODING forms; any
        // other encoding means no photo is added.
        if (fromFile && vcardPhoto != null) {
            if (vcardPhoto.toString().contains("ENCODING=BASE64") || vcardPhoto.toString().contains("ENCODING=B")
                    || vcardPhoto.toString().contains("ENCODING=base64") || vcardPhoto.toString().contains("ENCODING=b")) {
                // Takes everything from the first colon onward as the encoded image data.
                String imgcodes = vcardPhoto.substring(vcardPhoto.indexOf(":"), vcardPhoto.length());
                byte[] value = Base64.decodeBase64(imgcodes.getBytes());
                Bitmap bitmap = BitmapFactory.decodeByteArray(value, 0, value.length);

                // Scale the bitmap of vCard if it is more than 360*360.
                int maxWidth = 360, maxHeight = 360;
                // Scales only when a side is strictly larger than 360: 720x480 is scaled, while
                // 360x360 is kept as it is.
                if (bitmap != null && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)) {
                    Bitmap scaledBitmap = BitmapUtils.scaleBitmap(bitmap, maxWidth, maxHeight);
                    value = BitmapUtils.toBytes(scaledBitmap);
                    if (scaledBitmap != null) {
                        scaledBitmap.recycle();
                    }
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }

                // Attached as JPEG whether or not the bytes were scaled; if the bitmap could not
                // be decoded, the raw decoded bytes are attached unchanged.
                vcard.addPhoto(new Photo(value, ImageType.JPEG));
            }
        } else {
            // Also runs in file mode when no PHOTO; line was seen, so a photo that ez-vcard parsed
            // is still scaled.
            List<Photo> photos = vcard.getPhotos();
            if (photos != null && !photos.isEmpty()) {
                BinaryProperty binaryProperty = photos.get(0);
                ImageType imageType = (ImageType) binaryProperty.getContentType();
                byte[] value = binaryProperty.getData();
                Bitmap bitmap = BitmapFactory.decodeByteArray(value, 0, value.length);

                // Scale the bitmap of vCard if it is more than 360*360.
                int maxWidth = 360, maxHeight = 360;
                if (bitmap != null && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)) {
                    Bitmap scaledBitmap = BitmapUtils.scaleBitmap(bitmap, maxWidth, maxHeight);
                    value = BitmapUtils.toBytes(scaledBitmap);
                    // Replaces the photo's data in place and keeps its original content type.
                    binaryProperty.setData(value, imageType);
                    if (scaledBitmap != null) {
                        scaledBitmap.recycle();
                    }
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
        return vcard;
    }

    /**
     * Returns the next logical line, with folded continuation lines that begin with a space or tab
     * joined onto the line before them without that first character, or null at the end of the
     * file. Example: the lines "A", " b", "C" give "Ab" on the first call, "C" on the second and
     * null on the third.
     */
    protected String readLogicalLine() throws IOException {
        StringBuilder sb = null;
        while (true) {
            String line = reader.readLine();
            // At the end of the file, a line still being built is returned first, then the pending
            // line, then null.
            if (line == null) {
                if (sb != null) {
                    return sb.toString();
                }
                if (pendingLine != null) {
                    String m = pendingLine;
                    pendingLine = null;
                    return m;
                }
                return null;
            } else if (line.length() == 0) {
                if (sb != null) {
                    return sb.toString();
                }
                if (pendingLine != null) {
                    String m = pendingLine;
                    pendingLine = null;
                    return m;
                }
                continue;
            }
            // A continuation starts a builder from the pending line and clears it, so the pending
            // line is not returned a second time.
            if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
                if (sb != null) {
                    sb.append(line.substring(1));
                } else {
                    sb = new StringBuilder();
                    sb.append(pendingLine);
                    pendingLine = null;
                    sb.append(line.substring(1));
                }
            } else {
                // A new line that does not continue the previous one means the pending line is
                // complete: the pending line is returned and the new line takes its place.
                if (pendingLine != null) {
                    String m = pendingLine;
                    pendingLine = line;
                    return m;
                }
                // With no pending line, the new line is kept as the lookahead, and any logical
                // line already built in the builder is returned.
                pendingLine = line;
                if (sb != null) {
                    return sb.toString();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(VCard vCard) {
        super.onPostExecute(vCard);
        // Runs on the main thread and passes null whenever loading or parsing failed.
        if (callback != null) {
            callback.onVCardLoaded(vCard);
        }
    }

    /** The whole file as UTF-8 text, or null when it cannot be read. */
    private static String readContent(String path) {
        try {
            java.io.File file = new java.io.File(path);
            byte[] data = new byte[(int) file.length()];
            try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(file))) {
                in.readFully(data);
            }
            return new String(data, java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "readContent: " + e);
            return null;
        }
    }
}
