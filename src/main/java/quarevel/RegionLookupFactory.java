package quarevel;

import parser.MetadataParser;
import phonenumbers.FileSource;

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

    public RegionLookupFactory(KeyBuilder keyBuilder, FileSource fileSource, MetadataParser parser) {
        // Default wiring reads files through a caching loader into a region-keyed index, so each
        // file name is parsed at most once per loader.
        this(keyBuilder, new CachingMetadataLoader<>(fileSource, parser, MetadataIndex.forRegions()));
    }
}
