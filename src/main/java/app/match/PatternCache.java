/*
 * Caches compiled regex Patterns keyed by their source string, compiling on a miss and evicting
 * the least recently used entry once past capacity. Lookup and insert lock separately, so two
 * threads missing the same regex may both compile it; each gets a valid Pattern, and the later put
 * wins.
 */
package app.match;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class PatternCache {
    private LruMap<String, Pattern> lru;

    public PatternCache(int capacity) {
        lru = new LruMap<>(capacity);
    }

    public Pattern getPattern(String regex) {
        Pattern result = lru.get(regex);
        if (result == null) {
            result = Pattern.compile(regex);
            lru.put(regex, result);
        }
        return result;
    }

    private static class LruMap<K, V> {
        private LinkedHashMap<K, V> map;
        private int maxSize;

        public LruMap(int maxSize) {
            this.maxSize = maxSize;
            // access-ordered map that drops the least recently used entry once maxSize is exceeded
            this.map = new LinkedHashMap<K, V>(maxSize * 4 / 3 + 1, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                    return size() > LruMap.this.maxSize;
                }
            };
        }

        public synchronized V get(K key) {
            return map.get(key);
        }

        public synchronized void put(K key, V value) {
            map.put(key, value);
        }
    }
}
