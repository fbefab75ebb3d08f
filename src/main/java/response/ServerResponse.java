/*
 * Carries the outcome of a server call as a status, a numeric code and a message, all set once in
 * the constructor and read only.
 */
package response;

/**
 * The server's answer to a push registration.
 */
public class ServerResponse {

    public enum Status {
        SUCCESS,
        ERROR
    }

    private final Status status;
    private final int code;
    private final String message;

    public ServerResponse(Status status, int code, String message) {
        this.status = status;
        this.code = code;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Gives a one-line form for logs, such as ServerResponse{ERROR, code=500, message=null}.
        return "ServerResponse{" + status + ", code=" + code + ", message=" + message + "}";
    }
}
