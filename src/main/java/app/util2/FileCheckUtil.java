package app.util2;

import java.util.List;

import app.files.FileInfo;

/**
 * Whether files about to be uploaded would go beyond the user's cloud storage (0: no limit). Going
 * beyond it only shows a notice; the upload still goes on.
 */
public final class FileCheckUtil {
    private FileCheckUtil() {
    }

    public static boolean exceedsFileSize(long[] sizes) {
        long max = UserCapUtil.getUserCloudMax();
        if (max <= 0 || sizes == null) {
            return false;
        }
        long total = 0;
        for (long size : sizes) {
            total += size;
        }
        return total > max;
    }

    public static boolean exceedsFileCount(List<FileInfo> files) {
        if (files == null) {
            return false;
        }
        long[] sizes = new long[files.size()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = files.get(i).getSize();
        }
        return exceedsFileSize(sizes);
    }
}
