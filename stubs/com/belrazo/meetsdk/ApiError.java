// Stand-in for the meeting media SDK's call error (the SDK is a device/media service that can't be
// had here): the code and message of a failed SDK call.
package com.belrazo.meetsdk;

public class ApiError {
    private final int errorCode;
    private final String message;

    public ApiError(int errorCode, String message) {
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
