package mvp;

import app.mvp.Presenter;

/**
 * A presenter of an object (a file, a page) that a download or share acts on.
 */
public interface ObjectPresenter<V, D> extends Presenter<V, D> {
}
