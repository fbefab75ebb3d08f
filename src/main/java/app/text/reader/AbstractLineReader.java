/*
 * Abstract Reader that also reports a line and column position, and fills array reads one
 * character at a time from the subclass's single-character read.
 */
package app.text.reader;

import java.io.IOException;
import java.io.Reader;

public abstract class AbstractLineReader
        extends Reader {
    public abstract int getLineNumber();

    public abstract int getColumnNumber();

    /**
     * Returns 0 for len 0 without reading, and -1 only when the first read hits end of input;
     * otherwise it returns how many characters were read. Example: with 2 characters left and len
     * 5, it returns 2.
     */
    public int read(char[] cbuf, int off, int len)
            throws IOException {
        if (len == 0) {
            return 0;
        }

        int ch = read();

        if (ch == -1) {
            return -1;
        }

        int count = 0;
        do {
            cbuf[off + count] = (char) ch;
            count++;
            if (count >= len) {
                break;
            }

            ch = read();
        } while ( (ch != -1) && (count < len));

        return count;
    }
}
