/*
 * A static text-reading helper; its private constructor blocks instances.
 */
package app.io;

import java.io.IOException;
import java.io.Reader;

public final class StreamUtils {

    private StreamUtils() {
    }

    /** All the text of reader (which stays open). */
    public static String readAll(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        // read returns -1 at end of stream, and each pass appends only the n chars just read.
        for (int n = reader.read(buffer); n != -1; n = reader.read(buffer)) {
            sb.append(buffer, 0, n);
        }
        return sb.toString();
    }
}
