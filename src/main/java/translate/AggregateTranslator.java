/*
 * Combines several translators into one. At each index the translators are tried in order, and the
 * first to consume a nonzero amount writes the output and wins; if none does, 0 is returned and
 * the caller copies the character through.
 */
package translate;

import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.io.Writer;

@Deprecated
public class AggregateTranslator extends CharSequenceTranslator {
    private final CharSequenceTranslator[] translators;

    public AggregateTranslator(CharSequenceTranslator... translators) {
        // The array is cloned, so later changes to the caller's array do not alter the chain.
        this.translators = ArrayUtils.clone(translators);
    }

    @Override
    public int translateAt(CharSequence input, int index, Writer out) throws IOException {
        for (CharSequenceTranslator translator : this.translators) {
            // Order sets precedence: an earlier translator that matches hides every later one at
            // this index.
            int consumed = translator.translateAt(input, index, out);
            if(consumed != 0) {
                return consumed;
            }
        }

        return 0;
    }
}
