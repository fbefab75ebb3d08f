package app.files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.UUID;

/**
 * A file picked to be uploaded: its key (an id the upload is tracked by), and where it is (a path
 * on the device or a content Uri, the resource), its name and size. parse() reads the form pickers
 * hand over: a JSON object {"id", "path", "uri", "name", "size"}, a content/file Uri or a plain path.
 */
public class FileInfo {
    private String key;
    private String path;
    private Uri uri;
    private String name;
    private long size = -1;
    /** Attachments list: the order files were added in, the upload request, a video page. */
    private static int nextOrder;
    private final int order = nextOrder++;
    private String requestId;
    private boolean video;

    /** A new attachment entry with its own key. */
    public static FileInfo create() {
        FileInfo info = new FileInfo();
        info.key = UUID.randomUUID().toString();
        return info;
    }

    /** A file on the device. */
    public static FileInfo fromPath(String path) {
        FileInfo info = create();
        info.path = path;
        if (path != null) {
            File f = new File(path);
            info.name = f.getName();
            info.size = f.exists() ? f.length() : -1;
        }
        return info;
    }

    /** A link to a file on the web. */
    public static FileInfo fromUrl(String url) {
        FileInfo info = create();
        info.uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        info.name = info.uri == null ? null : info.uri.getLastPathSegment();
        return info;
    }

    /** The key the attachment's upload and errors are tracked by (made when it has none). */
    public String getUuid() {
        if (key == null) {
            key = UUID.randomUUID().toString();
        }
        return key;
    }

    public int getOrder() {
        return order;
    }

    public long getFileSize() {
        return size;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /** The text an attachment row shows: the file's name. */
    public String getTitle() {
        return name;
    }

    /** A link to a file on the web (fromUrl) rather than a file on the device. */
    public boolean isLink() {
        return path == null && uri != null
                && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()));
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public static FileInfo parse(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        FileInfo info = new FileInfo();
        String text = data.trim();
        if (text.startsWith("{")) {
            try {
                JSONObject o = new JSONObject(text);
                info.key = o.optString("id", o.optString("key", null));
                info.path = o.optString("path", null);
                String uri = o.optString("uri", null);
                info.uri = TextUtils.isEmpty(uri) ? null : Uri.parse(uri);
                info.name = o.optString("name", null);
                info.size = o.optLong("size", -1);
            } catch (JSONException e) {
                return null;
            }
        } else if (text.startsWith("content:") || text.startsWith("file:")) {
            info.uri = Uri.parse(text);
            if ("file".equals(info.uri.getScheme())) {
                info.path = info.uri.getPath();
            }
        } else {
            info.path = text;
        }
        if (TextUtils.isEmpty(info.name)) {
            String p = info.path != null ? info.path : info.uri != null ? info.uri.getLastPathSegment() : null;
            info.name = p == null ? null : new File(p).getName();
        }
        if (info.size < 0 && info.path != null) {
            File f = new File(info.path);
            info.size = f.exists() ? f.length() : -1;
        }
        return info.path == null && info.uri == null ? null : info;
    }

    /** The file behind a picked Uri, its name and size from the content provider. */
    public static FileInfo from(Context context, Uri uri) {
        FileInfo info = new FileInfo();
        info.uri = uri;
        if (uri == null) {
            return info;
        }
        if ("file".equals(uri.getScheme())) {
            info.path = uri.getPath();
            File f = new File(info.path);
            info.name = f.getName();
            info.size = f.length();
            return info;
        }
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int s = c.getColumnIndex(OpenableColumns.SIZE);
                if (n >= 0) {
                    info.name = c.getString(n);
                }
                if (s >= 0 && !c.isNull(s)) {
                    info.size = c.getLong(s);
                }
            }
        } catch (RuntimeException e) {
            // a provider that cannot describe the file: only the Uri is known
        }
        if (info.name == null) {
            info.name = uri.getLastPathSegment();
        }
        return info;
    }

    public static FileInfo fromUri(Context context, Uri uri) {
        return from(context, uri);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return key;
    }

    public void setId(String id) {
        this.key = id;
    }

    /** The file as a folder holds it: its name (SRCreatePresenter names the uploaded file after it), else its path. */
    public String getFileId() {
        return TextUtils.isEmpty(name) ? path : name;
    }

    public String getPath() {
        return path;
    }

    public String getLocalPath() {
        return path;
    }

    /** There is something to read: a content uri, or a path naming an existing file. */
    public boolean exists() {
        return uri != null || (path != null && new java.io.File(path).exists());
    }

    public Uri getUri() {
        return uri;
    }

    /** The content Uri of a file that is not a path on the device. */
    public Uri getResource() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    /** The extension of the name, without the dot; "" when it has none. */
    public String getExtension() {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    @Override
    public String toString() {
        return "FileInfo{key=" + key + ", path=" + path + ", uri=" + uri + ", name=" + name + ", size=" + size + "}";
    }
}
