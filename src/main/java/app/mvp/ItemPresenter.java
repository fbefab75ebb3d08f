package app.mvp;

/**
 * A presenter of one item (of type D) shown on a view V.
 */
public interface ItemPresenter<V, D> extends Presenter<V, D> {
}
