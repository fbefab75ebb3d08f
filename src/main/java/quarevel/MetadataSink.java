package quarevel;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;

/**
 * The sink to save the read {@link PhoneMetadata} into.
 */
interface MetadataSink {

    /**
     * Adds the given metadata object to this sink.
     *
     * @param metadata the metadata object to use for the retrieval of metadata later.
     */
    void add(PhoneMetadata metadata);
}
