package resource;

/**
 * State of one load or request for a LiveData observer: the status, the data once completed, and
 * the error code and message once failed.
 */
public class Resource<T> {
    public enum ResourceStatus {
        IDLE, REQUESTING, COMPLETED, LOAD_MORE_COMPLETED, FAILED
    }

    private final ResourceStatus status;
    private final T data;
    private final int errorCode;
    private final String errorMessage;

    public Resource() {
        this(null, ResourceStatus.IDLE, 0, null);
    }

    public Resource(ResourceStatus status) {
        this(null, status, 0, null);
    }

    public Resource(T data, ResourceStatus status) {
        this(data, status, 0, null);
    }

    public Resource(ResourceStatus status, int errorCode) {
        this(null, status, errorCode, null);
    }

    public Resource(ResourceStatus status, int errorCode, String errorMessage) {
        this(null, status, errorCode, errorMessage);
    }

    public Resource(T data, ResourceStatus status, int errorCode, String errorMessage) {
        this.data = data;
        this.status = status;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ResourceStatus getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The error code (the screens read it as code). */
    public int getCode() {
        return getErrorCode();
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
