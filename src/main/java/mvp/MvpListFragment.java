package mvp;

import app.mvp.BaseFragment2;
import app.mvp.Presenter;

/**
 * MvpFragment for list screens: detaches {@link #presenter} when the view goes and releases it
 * when the fragment goes.
 */
public class MvpListFragment<P extends Presenter> extends BaseFragment2 {

    protected P presenter;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.release();
        }
    }
}
