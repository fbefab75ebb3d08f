/*
 * Replaces substrings using a fixed table of key and value pairs, choosing the longest key that
 * matches at each index. The constructor records every key's first character and the shortest and
 * longest key lengths, so translateAt can reject most positions with one set lookup and try only
 * plausible lengths.
 */
package translate;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;

public class LookupTranslator extends CharSequenceTranslator {
    private final HashMap<String, String> lookupMap = new HashMap<>();
    /**
     * Holds the first character of every key, so a position whose character starts no key is
     * skipped at once.
     */
    private final HashSet<Character> prefixSet = new HashSet<>();
    private final int shortest;
    private final int longest;

    public LookupTranslator(CharSequence[]... lookup) {
        // With no pairs, shortest stays Integer.MAX_VALUE and longest 0, so the search loop never
        // runs and every character is copied through.
        int _shortest = Integer.MAX_VALUE;
        int _longest = 0;
        if(lookup != null) {
            for (CharSequence[] seq : lookup) {
                // When two pairs share a key, the later value overwrites the earlier one.
                this.lookupMap.put(seq[0].toString(), seq[1].toString());
                this.prefixSet.add(Character.valueOf(seq[0].charAt(0)));
                int sz = seq[0].length();
                if(sz < _shortest) {
                    _shortest = sz;
                }

                if(sz > _longest) {
                    _longest = sz;
                }
            }
        }

        this.shortest = _shortest;
        this.longest = _longest;
    }

    @Override
    public int translateAt(CharSequence input, int index, Writer out) throws IOException {
        if(this.prefixSet.contains(Character.valueOf(input.charAt(index)))) {
            int max = this.longest;
            // Near the end of the input the search length is clipped so subSequence stays in
            // range.
            if(index + this.longest > input.length()) {
                max = input.length() - index;
            }

            // try the longest matching key first
            for(int i = max; i >= this.shortest; --i) {
                // Example: with keys "ab" and "abc" and input "abcd" at index 0, max is 3, so
                // "abc" is tried first, its value is written and 3 is returned.
                CharSequence subSeq = input.subSequence(index, index + i);
                String result = this.lookupMap.get(subSeq.toString());
                if(result != null) {
                    out.write(result);
                    return i;
                }
            }
        }

        return 0;
    }
}
