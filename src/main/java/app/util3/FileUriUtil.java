/*
 * Works out a file extension or display name from an Android Uri. getFileName asks the content
 * resolver for the display-name column, then the DATA path column, and last takes the final
 * segment of the Uri path. getNameFromPath and indexOfLastSlash do the path splitting.
 */
package app.util3;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.belrazo.util.Log;

import java.io.File;

public class FileUriUtil {
    public FileUriUtil() {
    }

    /**
     * For content Uris the extension comes from the MIME type the resolver reports, and for others
     * it comes from the path. The result is null when MimeTypeMap knows no mapping.
     */
    public static String getExtension(Context context, Uri uri) {
        String extension;
        if ("content".equals(uri.getScheme())) {
            String mimeType = context.getContentResolver().getType(uri);
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        } else {
            // The path is rebuilt as a file Uri string so getFileExtensionFromUrl can parse it;
            // for example, /a/b.pdf gives pdf.
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }

        return extension;
    }

    public static String getFileName(Context context, Uri uri) {
        String name = null;
        if (context != null && uri != null) {
            Cursor cursor = null;

            try {
                // Any exception from the query is logged and swallowed. The finally block closes
                // the cursor, and the path fallback below still runs.
                cursor = context.getContentResolver().query(uri, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) {
                        name = cursor.getString(idx);
                    }

                    // When the display name is empty, the last path segment of the DATA column is
                    // used instead.
                    if (TextUtils.isEmpty(name)) {
                        idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        if (idx >= 0) {
                            name = getNameFromPath(cursor.getString(idx));
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("FileUriUtil", "", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }

            // Only null triggers this fallback; an empty name read from the cursor is returned as
            // is. For example, the path /docs/a.txt gives a.txt.
            if (name == null) {
                name = uri.getPath();
                int cut = name.lastIndexOf('/');
                if (cut != -1) {
                    name = name.substring(cut + 1);
                }
            }
        }

        return name;
    }

    public static String getNameFromPath(String path) {
        if (path == null) {
            return null;
        } else {
            // With no slash, p is -1 and the whole path is returned.
            int p = indexOfLastSlash(path);
            return path.substring(p + 1);
        }
    }

    public static int indexOfLastSlash(String path) {
        return path == null ? -1 : path.lastIndexOf("/");
    }
}
