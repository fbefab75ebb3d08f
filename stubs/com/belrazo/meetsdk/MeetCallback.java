// Stand-in for the meeting media SDK's callback (the SDK is a device/media service that can't be had
// here). Callers override one success name (onSuccess or onCompleted) and one failure name (onError
// or onFailed); the SDK side calls onSuccess / onError, which reach the override.
package com.belrazo.meetsdk;

public interface MeetCallback<T> {
    default void onSuccess(T result) {
        onCompleted(result);
    }

    default void onCompleted(T result) {
    }

    default void onError(MeetError error) {
        onFailed(error);
    }

    default void onFailed(MeetError error) {
    }
}
