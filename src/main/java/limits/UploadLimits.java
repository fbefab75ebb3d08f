package limits;

import java.util.List;

/**
 * What the org's plan lets a user upload: the allowed file types (null: any) and the largest
 * size in bytes (0: no limit).
 */
public class UploadLimits {

    private final List<String> allowedTypes;
    private final long maxSize;

    public UploadLimits(List<String> allowedTypes, long maxSize) {
        this.allowedTypes = allowedTypes;
        this.maxSize = maxSize;
    }

    public List<String> getAllowedTypes() {
        return allowedTypes;
    }

    public long getMaxSize() {
        return maxSize;
    }
}
