// Stand-in for the meeting media SDK's result callback (the SDK is a device/media service that can't
// be had here): the outcome of one meeting call, failing with the SDK's error value.
package com.belrazo.meetsdk;

public interface MeetSdkCallback<T> {
    void onSuccess(T result);

    void onFailure(MeetSdkError error);
}
