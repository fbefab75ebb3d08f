package quarevel;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;

/**
 * Method for retrieving phone metadata by its country calling code.
 */
public interface CallingCodeLookup {

    /**
     * Gets the phone metadata for the given country calling code.
     *
     * @param countryCallingCode the country calling code.
     * @return  the corresponding metadata; can be null if not found.
     */
    PhoneMetadata findByCallingCode(int countryCallingCode);
}
