// Stand-in for the meeting media SDK's result callback (the SDK is a device/media service that can't
// be had here): the outcome of one session call.
package com.belrazo.meetsdk;

public interface SdkCallback<T> {
    void onCompleted(T result);

    void onFailed(SDKException error);
}
