/*
 * Reads a String one character at a time, tracking line and column and turning CR, LF and CRLF
 * line breaks into a single '\n'.
 */
package app.text.reader;

import java.io.IOException;

public class StringLineReader
        extends AbstractLineReader {
    protected String source;
    protected int length;
    protected int position;

    /**
     * Lines count from 1. The column is 0 at the start of a line and becomes 1 after its first
     * character.
     */
    protected int line = 1;
    protected int column;

    public StringLineReader(String source) {
        this.source = source;

        length = source.length();
    }

    public int getLineNumber() {
        return line;
    }

    public int getColumnNumber() {
        return column;
    }

    public void close()
            throws IOException {
        source = null;
    }

    public int read()
            throws IOException {
        int c = -1;
        if (length == position) {
            c = -1;
        } else {
            c = source.charAt(position++);
            column++;
        }

        if (c <= 13) {
            if (c == '\r') {
                column = 0;
                line++;

                // A CR followed by LF counts as a single line break
                int next = (length != position) ? source.charAt(position) : -1;

                if (next == '\n') {
                    position++;
                }

                return '\n';
            } else if (c == '\n') {
                column = 0;
                line++;

                return c;
            }
        }

        return c;
    }
}
