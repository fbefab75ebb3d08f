package quarevel;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;

/**
 * Method for retrieving phone metadata by its region code.
 */
public interface RegionLookup {

    /**
     * Gets the phone metadata for the given region code.
     *
     * @param regionCode the region code.
     * @return  the corresponding metadata; can be null if not found.
     */
    PhoneMetadata findByRegion(String regionCode);
}
