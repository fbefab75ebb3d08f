/*
 * Answers region and calling-code lookups from one MetadataStore that is filled on demand. Each
 * call checks its argument with TagFilters, turns it into a file name with the KeyBuilder, loads
 * that file through the loader, and reads the result from the store. MetadataStore files an entry
 * by region only when isNotDefaultTag accepts its id, which is the same test findByRegion applies.
 */
package quarevel;

import app.match.TagFilters;
import com.google.i18n.phonenumbers.metadata.init.MetadataParser;
import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;

/**
 * An implementation of {@link MetadataLookup}.
 */
public final class QuareVelLookup implements MetadataLookup {

    private final KeyBuilder keyBuilder;
    private final MetadataLoader<MetadataStore> loader;

    public QuareVelLookup(KeyBuilder keyBuilder, MetadataLoader<MetadataStore> loader) {
        this.keyBuilder = keyBuilder;
        this.loader = loader;
    }

    @Override
    public PhoneMetadata findByRegion(String regionCode) {
        if (!TagFilters.isNotDefaultTag(regionCode)) {
            throw new IllegalArgumentException(regionCode + " region code is a non-geo entity");
        }

        // Example: with PrefixedKeyBuilder("meta"), region US loads file meta_US. A
        // CachingMetadataLoader parses that file once, and later calls reuse the store.
        return loader
                .load(keyBuilder.buildKey(regionCode))
                .getByRegion(regionCode);
    }

    @Override
    public PhoneMetadata findByCallingCode(int callingCode) {
        if (TagFilters.isEntryVisible(callingCode)) {
            throw new IllegalArgumentException(callingCode + " calling code belongs to a geo entity");
        }

        return loader
                .load(keyBuilder.buildKey(callingCode))
                .getByCallingCode(callingCode);
    }

    public QuareVelLookup(KeyBuilder keyBuilder, com.google.i18n.phonenumbers.MetadataLoader fileSource, MetadataParser parser) {
        // Wraps a fresh MetadataStore in a CachingMetadataLoader, so each file is parsed at most
        // once.
        this(keyBuilder, new CachingMetadataLoader<>(fileSource, parser, new MetadataStore()));
    }

}
