package quarevel;

import java.util.regex.Pattern;

/**
 * An implementation of {@link KeyBuilder} that prepends a fixed prefix
 * to all keys.
 */
public final class PrefixedKeyBuilder implements KeyBuilder {

    private static final Pattern keyPattern = Pattern.compile("^[\\p{L}\\p{N}]+$");
    private final String prefix;

    public PrefixedKeyBuilder(String prefix) {
        // The underscore joins prefix and key, so prefix "meta" with key 44 gives "meta_44".
        this.prefix = prefix + '_';
    }

    @Override
    public String buildKey(Object obj) {
        String key = obj.toString();
        // Only Unicode letters and digits pass, so an empty key, or one containing '_' or '/', is
        // rejected. A null obj throws before this check.
        if (!keyPattern.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }

        return prefix + obj;
    }

}
