package quarevel;

/**
 * An interface that loads metadata objects from files.
 *
 * @param <T> the type of sink to register this metadata into so that it can
 *            be looked up and retrieved later.
 */
public interface MetadataLoader<T extends MetadataSink> {

    /**
     * Loads the file with the specified name into memory.
     *
     * @param fileName  the name of the file to load.
     * @return  the metadata sink for the loaded file.
     */
    T load(String fileName);
}
