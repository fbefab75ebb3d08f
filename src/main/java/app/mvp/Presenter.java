package app.mvp;

/**
 * A screen's presenter: takes its data once, then a view to show it on, until the view goes.
 * The screens call these steps under several names; each alias reaches the one name below, so an
 * implementation overrides whichever name it likes and the other callers still reach it.
 */
public interface Presenter<V, D> {

    default void initialize(D data) {
    }

    default void init(D data) {
        initialize(data);
    }

    default void onInit(D data) {
        initialize(data);
    }

    default void onCreated(D data) {
        initialize(data);
    }

    default void start(D data) {
        initialize(data);
    }

    default void setModel(D data) {
        initialize(data);
    }

    default void setFile(D data) {
        initialize(data);
    }

    default void bind(D data) {
        initialize(data);
    }

    default void start() {
    }

    default void attachView(V view) {
    }

    default void attach(V view) {
        attachView(view);
    }

    default void detachView() {
        onViewDestroy();
    }

    /** The view is going away (reached by detachView). */
    default void onViewDestroy() {
    }

    default void detach() {
        detachView();
    }

    /** The view's host is gone for good; the presenter drops what it holds. */
    default void release() {
        destroy();
    }

    default void destroy() {
        cleanup();
    }

    default void cleanup() {
    }

    default void unbind() {
        release();
    }

    /** The screen is destroyed (reaches release). */
    default void onDestroy() {
        release();
    }

    /** The screen's view is destroyed (reaches detachView). */
    default void onDestroyView() {
        detachView();
    }

    /** Requests still running for the view are dropped. */
    default void cancelRequests() {
    }
}
