package quarevel;

import parser.MetadataParser;
import phonenumbers.FileSource;

/**
 * Holds phone metadata indexed by calling code, loaded through a {@link MetadataLoader}
 * with keys built by a {@link KeyBuilder}.
 */
public final class QuareVelFactory implements MetadataFactory {

    private final KeyBuilder keyBuilder;
    private final MetadataLoader<MetadataIndex<Integer>> loader;

    public QuareVelFactory(KeyBuilder keyBuilder, MetadataLoader<MetadataIndex<Integer>> loader) {
        this.keyBuilder = keyBuilder;
        this.loader = loader;
    }

    public QuareVelFactory(KeyBuilder keyBuilder, FileSource fileSource, MetadataParser parser) {
        // Default wiring reads files through a caching loader into a calling-code index, so each
        // file name is parsed at most once per loader.
        this(keyBuilder, new CachingMetadataLoader<>(fileSource, parser, MetadataIndex.forCallingCodes()));
    }
}
