package app.mvp;

/**
 * Holds the attached view in {@link #view}; null once detached.
 */
public abstract class BasePresenter<V, D> implements Presenter<V, D> {

    public V view;

    @Override
    public void attachView(V view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    /** Reached from release() too (see Presenter). */
    @Override
    public void destroy() {
        cleanup();
        this.view = null;
    }

    public V getView() {
        return view;
    }

    public boolean isViewAttached() {
        return view != null;
    }
}
