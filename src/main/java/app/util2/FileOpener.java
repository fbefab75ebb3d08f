/*
 * Hands files to the rest of the system in two ways: download queues a URL with the download
 * manager, and the open methods send a view intent so an installed app shows the file. The chat
 * entry points pick a URL from the feed, file or page and go through openUrl, which reports to the
 * Callback. Every opening path ends in tryOpen, which works out the MIME type and starts the
 * activity.
 */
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

    /**
     * fileName serves both as the notification title and as the saved file's name in Downloads.
     * The returned id is only logged, so the download is not followed here.
     */
    public static void download(Context context, Uri uri, String fileName) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null || uri == null) {
            Log.w(TAG, "download: no download manager or url");
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(fileName);
        // The notification stays up after the download finishes, showing its result.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        long id = manager.enqueue(request);
        Log.d(TAG, "download: id={}, fileName={}", id, fileName);
    }

    // Opening a chat's files for viewing (the chat screen).

    /** How an opening goes: started, the file is open (its local path or url), closed, failed. */
    public interface Callback {
        void onStartLoading();

        void onFinishLoading(Object filePath);

        void onDismiss();

        void onError(Throwable tr);
    }

    /** Shows a file by its url (or a local path) in an app that views it. */
    public static void open(android.content.Context context, Uri uri, String mimeTypeOrName) {
        tryOpen(context, uri, mimeTypeOrName);
    }

    private static boolean tryOpen(android.content.Context context, Uri uri, String mimeTypeOrName) {
        if (context == null || uri == null) {
            return false;
        }
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
        // A value containing a slash is used as the MIME type as it is. Otherwise the extension of
        // the name, or of the URI when there is no name, is mapped: "report.pdf" gives "pdf" and
        // so "application/pdf".
        String type = mimeTypeOrName != null && mimeTypeOrName.contains("/") ? mimeTypeOrName
                : android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                android.webkit.MimeTypeMap.getFileExtensionFromUrl(mimeTypeOrName != null ? mimeTypeOrName : uri.toString()));
        intent.setDataAndType(uri, type != null ? type : "*/*");
        // NEW_TASK lets a context that is not an activity start the viewer, and the read grant
        // lets that app read a content URI.
        intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException | android.os.FileUriExposedException e) {
            Log.w(TAG, "open: no app for {}", uri);
            return false;
        }
    }

    public static void open(android.content.Context context, String url, String mimeTypeOrName) {
        if (url == null || url.isEmpty()) {
            return;
        }
        // A leading slash marks a local path, which becomes a file URI; anything else is parsed as
        // a URL. A null or empty url does nothing.
        open(context, url.startsWith("/") ? Uri.fromFile(new java.io.File(url)) : Uri.parse(url), mimeTypeOrName);
    }

    /** The file a feed carries. */
    public static void openRecord(android.app.Activity activity, file.browser.AttachmentCallbacks callbacks,
                                  app.model2.Feed feed, Callback callback) {
        openFile(activity, callbacks, feed == null ? null : feed.getFile(), callback);
    }

    /** A file of a chat: its content (or its first page). */
    public static void openFile(android.app.Activity activity, file.browser.AttachmentCallbacks callbacks,
                                app.model2.Document2 file, Callback callback) {
        String url = null;
        if (file != null && file.getContent() != null) {
            url = file.getContent().getUrl();
        }
        // The first page's URL is the fallback when the content is missing or has no URL.
        if ((url == null || url.isEmpty()) && file != null && file.getFirstPage() != null) {
            url = file.getFirstPage().getUrl();
        }
        openUrl(activity, url, file == null ? null : file.getName(), callback);
    }

    /** A page of a chat's file. */
    public static void openPage(android.app.Activity activity, file.browser.AttachmentCallbacks callbacks,
                                app.model2.BinderPage page, Callback callback) {
        openUrl(activity, page == null ? null : page.getUrl(), null, callback);
    }

    private static void openUrl(android.app.Activity activity, String url, String name, Callback callback) {
        // onStartLoading comes first on every call, then exactly one of onError or
        // onFinishLoading. onFinishLoading gets the URL string.
        if (callback != null) {
            callback.onStartLoading();
        }
        if (activity == null || url == null || url.isEmpty()) {
            if (callback != null) {
                callback.onError(new IllegalStateException("nothing to open"));
            }
            return;
        }
        // The same path-or-URL rule as open(Context, String) applies. The name, which is null for
        // pages, only steers the MIME guess.
        boolean opened = tryOpen(activity, url.startsWith("/") ? Uri.fromFile(new java.io.File(url)) : Uri.parse(url), name);
        if (callback != null) {
            if (opened) {
                callback.onFinishLoading(url);
            } else {
                callback.onError(new IllegalStateException("no app to open the file"));
            }
        }
    }
}
