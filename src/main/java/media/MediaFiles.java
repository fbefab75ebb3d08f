package media;

import android.net.Uri;

/**
 * What the media pickers hand over: a picked (or taken) picture and a picked video. A picture may
 * have been scaled down for upload; originalPath is then the full-size file, which is sent instead
 * when useOriginal is set.
 */
public final class MediaFiles {

    private MediaFiles() {
    }

    public static class ImageInfo {
        private String path;
        private String originalPath;
        private boolean useOriginal;
        private long fileSize;
        private long width;
        private long height;
        private String thumbnailPath;

        public ImageInfo() {
        }

        public ImageInfo(String path, long fileSize, long width, long height, String thumbnailPath) {
            this.path = path;
            this.fileSize = fileSize;
            this.width = width;
            this.height = height;
            this.thumbnailPath = thumbnailPath;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getOriginalPath() {
            return originalPath;
        }

        public void setOriginalPath(String originalPath) {
            this.originalPath = originalPath;
        }

        public boolean getUseOriginal() {
            return useOriginal;
        }

        public void setUseOriginal(boolean useOriginal) {
            this.useOriginal = useOriginal;
        }

        public long getFileSize() {
            return fileSize;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public long getWidth() {
            return width;
        }

        public long getHeight() {
            return height;
        }

        /** A smaller picture shown while the full one uploads; null when there is none. */
        public String getThumbnailPath() {
            return thumbnailPath;
        }

        // What the flow-details presenter reads when it uploads the picture.
        private String caption;
        private java.util.Map<String, String> locationData;
        private boolean forceThumbnail;
        private boolean thumbnail;

        /** The picture's file name (the last part of its path). */
        public String getFileName() {
            return path == null ? null : new java.io.File(path).getName();
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        /** For a shared location: its place (latitude, longitude, address...). */
        public java.util.Map<String, String> getLocationData() {
            return locationData;
        }

        public void setLocationData(java.util.Map<String, String> locationData) {
            this.locationData = locationData;
        }

        /** The thumbnail is sent whatever the picture's size. */
        public boolean isForceThumbnail() {
            return forceThumbnail;
        }

        public void setForceThumbnail(boolean forceThumbnail) {
            this.forceThumbnail = forceThumbnail;
        }

        /** The thumbnail goes with the picture. */
        public boolean hasThumbnail() {
            return thumbnail;
        }

        public void setHasThumbnail(boolean thumbnail) {
            this.thumbnail = thumbnail;
        }
    }

    public static class VideoInfo {
        private Uri uri;
        private String path;
        private String name;
        private long fileSize;

        public VideoInfo() {
        }

        public VideoInfo(Uri uri, String path, long fileSize) {
            this.uri = uri;
            this.path = path;
            this.fileSize = fileSize;
        }

        public Uri getUri() {
            return uri;
        }

        public String getPath() {
            return path;
        }

        public long getFileSize() {
            return fileSize;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /** The name given, or the last part of the path. */
        public String getFileName() {
            if (name != null || path == null) {
                return name;
            }
            return new java.io.File(path).getName();
        }
    }
}
