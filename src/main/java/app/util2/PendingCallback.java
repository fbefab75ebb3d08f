/*
 * Streams each given file into one zip archive through a shared 8 KB buffer, with one entry per
 * regular file, named by the file's own name without its folders. Any IOException is logged, and
 * the partly written archive is closed and deleted, so the caller finds either a complete zip or
 * none.
 */
package app.util2;

import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Packs files into a zip (LogExporter's log export). */
public final class PendingCallback {

    private static final String TAG = "PendingCallback";

    private PendingCallback() {
    }

    /** Writes the existing files of inputs into zipFile, each under its own name. */
    public static void zip(File[] inputs, File zipFile) {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            byte[] buffer = new byte[8192];
            for (File input : inputs) {
                // Null entries, folders and missing paths are skipped, not treated as errors.
                if (input == null || !input.isFile()) {
                    continue;
                }
                // Two inputs with the same name make putNextEntry throw a ZipException, which
                // drops the whole archive.
                out.putNextEntry(new ZipEntry(input.getName()));
                FileInputStream in = new FileInputStream(input);
                try {
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    IOUtilsCompat.closeQuietly(in);
                }
                out.closeEntry();
            }
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "zip: failed to write {}", zipFile, e);
            IOUtilsCompat.closeQuietly(out);
            if (zipFile.exists() && !zipFile.delete()) {
                Log.e(TAG, "zip: failed to delete incomplete {}", zipFile);
            }
        } finally {
            IOUtilsCompat.closeQuietly(out);
        }
    }
}
