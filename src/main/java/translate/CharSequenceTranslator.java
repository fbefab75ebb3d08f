/*
 * Base class for text translators. A subclass's translateAt either writes a replacement for the
 * text at an index and returns how many code points it consumed, or returns 0. translateInto walks
 * the input with it, copying untranslated characters unchanged, and translate collects the result
 * into a String.
 */
package translate;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

@Deprecated
public abstract class CharSequenceTranslator {

    static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Returns the number of code points consumed at the index; 0 means nothing was written and the
     * caller handles the character itself.
     */
    public abstract int translateAt(CharSequence charsequence, int i, Writer writer) throws IOException;

    public final String translate(CharSequence input) {
        if (input == null) {
            return null;
        } else {
            try {
                // The initial capacity of twice the input length is only a sizing hint; the writer
                // grows as needed.
                StringWriter writer = new StringWriter(input.length() * 2);
                this.translateInto(input, writer);
                return writer.toString();
            } catch (IOException ex) {
                // A StringWriter does not throw on write, so any IOException must come from
                // translateAt and is rethrown unchecked.
                throw new RuntimeException(ex);
            }
        }
    }

    public final void translateInto(CharSequence input, Writer out) throws IOException {
        if (out == null) {
            // A null writer is rejected even when input is null; a null input writes nothing.
            throw new IllegalArgumentException("The Writer must not be null");
        } else if (input != null) {
            int pos = 0;
            int len = input.length();

            while (pos < len) {
                int consumed = this.translateAt(input, pos, out);
                if (consumed == 0) {
                    // copy the char unchanged, keeping surrogate pairs together
                    char current = input.charAt(pos);
                    out.write(current);
                    ++pos;
                    if (Character.isHighSurrogate(current) && pos < len) {
                        char next = input.charAt(pos);
                        if (Character.isLowSurrogate(next)) {
                            out.write(next);
                            ++pos;
                        }
                    }
                } else {
                    // consumed counts code points, not chars: for "a😀" with a match at index 1
                    // returning 1, pos moves past both chars of the surrogate pair, ending at 3.
                    for (int pt = 0; pt < consumed; ++pt) {
                        pos += Character.charCount(Character.codePointAt(input, pos));
                    }
                }
            }

        }
    }
}
