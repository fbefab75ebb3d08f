package app.util2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.belrazo.mepsdk.util.ScratchFileProvider;

import java.io.File;

import app.files.FileInfo;

/** Uris of the app's files for other apps, and the files behind Uris. */
public final class UriHelper {

    private UriHelper() {
    }

    /** The file picked as uri, described for upload. */
    public static FileInfo fromUri(Context context, Uri uri) {
        return FileInfo.from(context, uri);
    }

    /** A content:// Uri other apps may read file through (the app's FileProvider). */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, ScratchFileProvider.Companion.getAuthority(), file);
    }

    public static Uri getUri(Context context, File file) {
        return getUriForFile(context, file);
    }

    /** The local path of uri: a file:// Uri's path, or the media store's file; null when there is none. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (RuntimeException ignored) {
            // Providers without a DATA column.
        }
        return null;
    }
}
