package integration.model;

/**
 * The plain reply of the integration server: a status ("RESPONSE_OK" on success), a code and a message.
 */
public class ZoomBaseResponse {
    public String status;
    public int code;
    public String message;

    public String getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
