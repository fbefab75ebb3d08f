package quarevel;

import app.match.TagFilters;
import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;

/**
 * Package-private sink to save metadata objects into and that allows for their
 * retrieval by region or calling code.
 */
final class MetadataStore implements MetadataSink {

    private final MetadataIndex<Integer> byCallingCode = MetadataIndex.forCallingCodes();
    private final MetadataIndex<String> byRegion = MetadataIndex.forRegions();

    @Override
    public void add(PhoneMetadata metadata) {
        // The region key picks the index. Entries whose region passes isNotDefaultTag are indexed
        // by region, and all others by calling code, so each entry lands in exactly one index.
        String region = byRegion.getKeyExtractor().extractKey(metadata);
        if (TagFilters.isNotDefaultTag(region)) {
            byRegion.add(metadata);
        } else {
            byCallingCode.add(metadata);
        }
    }

    PhoneMetadata getByCallingCode(int callingCode) {
        return byCallingCode.get(callingCode);
    }

    PhoneMetadata getByRegion(String region) {
        return byRegion.get(region);
    }
}
