package com.belrazo.meetsdk;

import app.interactor.ResultCallback;

/**
 * Result of an asynchronous call, with the same success (onCompleted...) and failure (onError...)
 * names as ResultCallback.
 */
public interface ApiCallback<T> extends ResultCallback<T> {
}
