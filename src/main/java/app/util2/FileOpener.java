package app.util2;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.belrazo.util.Log;

/**
 * Hands a file at a URL to the system's download manager, which saves it under the public
 * Downloads folder and shows its progress and result as a notification.
 */
public class FileOpener {

    private static final String TAG = "FileOpener";

    public static void download(Context context, Uri uri, String fileName) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null || uri == null) {
            Log.w(TAG, "download: no download manager or url");
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        long id = manager.enqueue(request);
        Log.d(TAG, "download: id={}, fileName={}", id, fileName);
    }
}
