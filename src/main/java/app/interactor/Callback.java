package app.interactor;

import android.view.View;

/**
 * Result of an asynchronous call, with the same success and failure names as ResultCallback.
 * Hosts also hand it as a listener for an event on a view (the view may be null) carrying the
 * data: the event is known under several names, each reaches onEvent, and onEvent reaches
 * onSuccess(data).
 */
public interface Callback<T> extends ResultCallback<T> {

    default void onEvent(View view, T data) {
        onSuccess(data);
    }

    default void onAction(View view, T data) {
        onEvent(view, data);
    }

    default void onCallback(View view, T data) {
        onEvent(view, data);
    }

    default void onComplete(View view, T data) {
        onEvent(view, data);
    }

    default void complete(View view, T data) {
        onEvent(view, data);
    }

    default void onClick(View view, T data) {
        onEvent(view, data);
    }

    default void call(View view, T data) {
        onEvent(view, data);
    }

    default void join(View view, T data) {
        onEvent(view, data);
    }

    default void onJoin(View view, T data) {
        onEvent(view, data);
    }

    default void record(View view, T data) {
        onEvent(view, data);
    }

    default void verify(View view, T data) {
        onEvent(view, data);
    }

    default void onResult(View view, T data) {
        onEvent(view, data);
    }

    default void bindUserView(View view, T data) {
        onEvent(view, data);
    }
}
