package quarevel;

import com.google.i18n.phonenumbers.metadata.init.MetadataParser;
import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Package-private implementation of {@link MetadataLoader} that caches loaded metadata.
 *
 * Each file is parsed at most once: after its metadata has been added to the target sink,
 * its name is recorded in {@code loadedFiles}, so later loads of the same file return the
 * sink directly.
 *
 * @param <T> the type of sink to register phone metadata into.
 */
final class CachingMetadataLoader<T extends MetadataSink> implements MetadataLoader<T> {

    private final com.google.i18n.phonenumbers.MetadataLoader fileSource;
    private final MetadataParser parser;
    private final T target;
    /**
     * Used as a concurrent set of file names, with each value equal to its key. Because reads need
     * no lock, load can skip the monitor once a file is recorded.
     */
    private final Map<String, String> loadedFiles;

    CachingMetadataLoader(com.google.i18n.phonenumbers.MetadataLoader fileSource, MetadataParser parser, T target) {
        this.fileSource = fileSource;
        this.parser = parser;
        this.target = target;
        this.loadedFiles = new ConcurrentHashMap<>();
    }

    /**
     * Synchronized so that only one thread parses a file. The check below catches threads that
     * queued while another thread loaded the same file.
     */
    private synchronized void loadFile(String fileName) {
        if (loadedFiles.containsKey(fileName)) {
            // Already loaded by someone who was waiting for the monitor to be released.
            return;
        }

        for (PhoneMetadata metadata : readFile(fileName)) {
            target.add(metadata);
        }

        // The name is recorded only after every entry has been added. If reading or adding throws,
        // the name stays absent and the next load retries.
        loadedFiles.put(fileName, fileName);
    }

    private Collection<PhoneMetadata> readFile(String fileName) {
        try {
            InputStream source = fileSource.loadMetadata(fileName);
            return parser.parse(source);
        } catch (IllegalArgumentException | IllegalStateException ex) {
            throw new IllegalStateException("Failed to read file " + fileName, ex);
        }
    }

    @Override
    public T load(String sourceName) {
        if (!loadedFiles.containsKey(sourceName)) {
            loadFile(sourceName);
        }

        return target;
    }
}
