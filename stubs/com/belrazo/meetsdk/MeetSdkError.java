// Stand-in for the meeting media SDK's error value (the SDK itself is a device/media service that
// can't be had here): an error code and its message, as the SDK reports a failed call.
package com.belrazo.meetsdk;

public class MeetSdkError {
    private final int errorCode;
    private final String errorMessage;

    public MeetSdkError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "MeetSdkError{code=" + errorCode + ", message=" + errorMessage + "}";
    }
}
