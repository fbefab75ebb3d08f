package quarevel;

import app.match.TagFilters;
import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;
import com.google.i18n.phonenumbers.metadata.init.MetadataParser;

/**
 * Holds phone metadata indexed by region code, loaded through a {@link MetadataLoader}
 * with keys built by a {@link KeyBuilder}.
 */
public final class RegionLookupFactory implements RegionLookup {

    private final KeyBuilder keyBuilder;
    private final MetadataLoader<MetadataIndex<String>> loader;

    public RegionLookupFactory(KeyBuilder keyBuilder, MetadataLoader<MetadataIndex<String>> loader) {
        this.keyBuilder = keyBuilder;
        this.loader = loader;
    }

    public RegionLookupFactory(KeyBuilder keyBuilder, com.google.i18n.phonenumbers.MetadataLoader fileSource, MetadataParser parser) {
        // Default wiring reads files through a caching loader into a region-keyed index, so each
        // file name is parsed at most once per loader.
        this(keyBuilder, new CachingMetadataLoader<>(fileSource, parser, MetadataIndex.forRegions()));
    }

    @Override
    public PhoneMetadata findByRegion(String regionCode) {
        // Only geographical regions are served here; non-geo entities are found by calling code.
        if (!TagFilters.isNotDefaultTag(regionCode)) {
            throw new IllegalArgumentException(regionCode + " region code is a non-geo entity");
        }
        return loader.load(keyBuilder.buildKey(regionCode)).get(regionCode);
    }
}
