// Stand-in for the meeting media SDK's session error (the SDK is a device/media service that can't be
// had here): the code and message of a failed media-session call.
package com.belrazo.meetsdk;

public class SessionError {
    private final int errorCode;
    private final String message;

    public SessionError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
