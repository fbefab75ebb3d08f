package com.belrazo.meetsdk;

import app.interactor.ResultCallback;

/**
 * Result of an asynchronous call, with the same success (onCompleted...) and failure (onError...)
 * names as ResultCallback.
 */
public interface ApiCallback<T> extends ResultCallback<T> {

    /**
     * A failure of the meeting media session, as some callers override it; it reaches the
     * onError(int, String) family.
     */
    default void onError(SessionError error) {
        onError(error.getErrorCode(), error.getMessage());
    }

    default void onError(ApiError error) {
        onError(error.getErrorCode(), error.getMessage());
    }

    default void onError(MeetError error) {
        onError(error.getErrorCode(), error.getMessage());
    }

    default void onError(MeetSdkError error) {
        onError(error.getErrorCode(), error.getErrorMessage());
    }
}
