/*
 * Dumps the device log buffer to a file: the logcat command's output is copied in 2 KB chunks into
 * the truncated file, then both streams are closed.
 */
package app.util2;

import com.belrazo.util.IOUtilsCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LogcatUtil {

    public static void saveLogcat(File logFile) throws IOException {
        // false overwrites any earlier dump; writeLogcat closes this stream.
        writeLogcat(new FileOutputStream(logFile, false));
    }

    private static void writeLogcat(OutputStream output) throws IOException {
        InputStream input = null;
        byte[] buffer = new byte[2048];

        try {
            // dump logcat
            Process logcat = Runtime.getRuntime().exec("logcat -d -v time *:D");
            input = logcat.getInputStream();
            for (int n = input.read(buffer); n != -1; n = input.read(buffer)) {
                output.write(buffer, 0, n);
            }
            output.flush();

        } finally {
            IOUtilsCompat.closeQuietly(input);
            IOUtilsCompat.closeQuietly(output);
        }
    }
}
