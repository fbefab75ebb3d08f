package share;

import android.net.Uri;

import java.util.Map;

/**
 * What is shared into a running meeting: a file on the device (FileItem) or a file given by its
 * uri (UriItem).
 */
public class ShareContent {

    /** A local file: its path, title, mime type, where it came from, and extra key/values. */
    public static class FileItem {
        public String path;
        public String title;
        public String type;
        public int source;
        public Map<String, String> extras;
    }

    /** A file known by its uri. */
    public static class UriItem {
        public Uri file;
    }
}
