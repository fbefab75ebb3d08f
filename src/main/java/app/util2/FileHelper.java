package app.util2;

import java.io.File;

/** Files named by path or by folder and name. */
public final class FileHelper {

    private FileHelper() {
    }

    public static File fromPath(String path) {
        return new File(path);
    }

    public static File childFile(File dir, String name) {
        return new File(dir, name);
    }
}
