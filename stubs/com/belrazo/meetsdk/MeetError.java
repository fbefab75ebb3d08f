// Stand-in for the meeting media SDK's error value (the SDK is a device/media service that can't be
// had here): the code and message of a failed meeting call.
package com.belrazo.meetsdk;

public class MeetError {
    private final int errorCode;
    private final String message;

    public MeetError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorMessage() {
        return message;
    }
}
