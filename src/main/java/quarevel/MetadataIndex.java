/*
 * Stores PhoneMetadata in a concurrent map, keyed by a value the KeyExtractor pulls from each
 * entry. The two factories fix the key: forCallingCodes uses the country calling code, forRegions
 * the metadata id. The constructor is private, so these factories are the only way to build an
 * index.
 */
package quarevel;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Package-private sink to save metadata objects into and that allows for their
 * retrieval.
 *
 * @param <T> the type of object used to search for the metadata object.
 */
final class MetadataIndex<T> implements MetadataSink {

    private final ConcurrentMap<T, PhoneMetadata> entries;
    private final KeyExtractor<T> keyExtractor;

    private MetadataIndex(KeyExtractor<T> keyExtractor) {
        this.entries = new ConcurrentHashMap<>();
        this.keyExtractor = keyExtractor;
    }

    static MetadataIndex<Integer> forCallingCodes() {
        return new MetadataIndex<>(new KeyExtractor<Integer>() {
            @Override
            public Integer extractKey(PhoneMetadata metadata) {
                return metadata.getCountryCode();
            }
        });
    }

    static MetadataIndex<String> forRegions() {
        return new MetadataIndex<>(new KeyExtractor<String>() {
            @Override
            public String extractKey(PhoneMetadata metadata) {
                return metadata.getId();
            }
        });
    }

    @Override
    public void add(PhoneMetadata metadata) {
        // A second entry with the same key replaces the first.
        entries.put(keyExtractor.extractKey(metadata), metadata);
    }

    /**
     * Exposed so MetadataStore can read an entry's region id before choosing which index receives
     * it.
     */
    KeyExtractor<T> getKeyExtractor() {
        return keyExtractor;
    }

    PhoneMetadata get(T key) {
        // A null key returns null here, because ConcurrentHashMap itself throws on a null key.
        return key != null ? entries.get(key) : null;
    }

    interface KeyExtractor<T> {

        T extractKey(PhoneMetadata metadata);
    }
}
