package quarevel;

/**
 * Builds unique keys for metadata.
 */
public interface KeyBuilder {

    /**
     * Gets the unique key for the given object.
     *
     * @param obj the object to provide the key for.
     * @return  the key identifying the specified object.
     */
    String buildKey(Object obj);
}
