package vcard;

import android.net.Uri;

/**
 * Media picked to be added to a binder: an image (a file on the device with its size, type and a
 * thumbnail) or another resource (a content Uri with its type, size and the folder name it goes
 * to).
 */
public final class MediaData {
    private MediaData() {
    }

    public static class ImageData {
        public String path;
        public String thumbPath;
        public String name;
        public String mimeType;
        public int width;
        public int height;
        public boolean useThumb;

        public ImageData(String path, String name, String mimeType, int width, int height, String thumbPath) {
            this.path = path;
            this.name = name;
            this.mimeType = mimeType;
            this.width = width;
            this.height = height;
            this.thumbPath = thumbPath;
        }
    }

    public static class VideoData {
        public final Uri uri;
        public final String path;
        private final String mimeType;
        private final long size;
        private final String folderName;

        public VideoData(Uri uri, String path, String mimeType, long size, String folderName) {
            this.uri = uri;
            this.path = path;
            this.mimeType = mimeType;
            this.size = size;
            this.folderName = folderName;
        }

        public String getMimeType() {
            return mimeType;
        }

        public long getSize() {
            return size;
        }

        public String getFolderName() {
            return folderName;
        }
    }
}
