// Stand-in for the meeting media SDK's failure (the SDK is a device/media service that can't be had
// here): the SDK's error code of a failed session call.
package com.belrazo.meetsdk;

public class SDKException extends Exception {
    private final int errorCode;

    public SDKException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
