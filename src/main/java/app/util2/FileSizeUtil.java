package app.util2;

import java.io.File;

public class FileSizeUtil {

    /** The size in bytes of the file at the path (0 when there is none). */
    public static int getFileSize(String path) {
        return (int) new File(path).length();
    }
}
