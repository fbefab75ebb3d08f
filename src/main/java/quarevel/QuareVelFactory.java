package quarevel;

import app.match.TagFilters;
import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;
import com.google.i18n.phonenumbers.metadata.init.MetadataParser;

/**
 * Holds phone metadata indexed by calling code, loaded through a {@link MetadataLoader}
 * with keys built by a {@link KeyBuilder}.
 */
public final class QuareVelFactory implements CallingCodeLookup {

    private final KeyBuilder keyBuilder;
    private final MetadataLoader<MetadataIndex<Integer>> loader;

    public QuareVelFactory(KeyBuilder keyBuilder, MetadataLoader<MetadataIndex<Integer>> loader) {
        this.keyBuilder = keyBuilder;
        this.loader = loader;
    }

    public QuareVelFactory(KeyBuilder keyBuilder, com.google.i18n.phonenumbers.MetadataLoader fileSource, MetadataParser parser) {
        // Default wiring reads files through a caching loader into a calling-code index, so each
        // file name is parsed at most once per loader.
        this(keyBuilder, new CachingMetadataLoader<>(fileSource, parser, MetadataIndex.forCallingCodes()));
    }

    @Override
    public PhoneMetadata findByCallingCode(int callingCode) {
        // Only non-geo entities are served here; geographical regions are found by region code.
        if (TagFilters.isEntryVisible(callingCode)) {
            throw new IllegalArgumentException(callingCode + " calling code belongs to a geo entity");
        }
        return loader.load(keyBuilder.buildKey(callingCode)).get(callingCode);
    }
}
