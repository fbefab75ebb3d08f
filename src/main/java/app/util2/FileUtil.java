/*
 * Builds a File for a name inside a parent folder.
 */
package app.util2;

import java.io.File;

public class FileUtil {

    public static File newFile(File parent, String name) {
        return new File(parent, name);
    }
}
