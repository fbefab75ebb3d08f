package mvp;

import app.mvp.Presenter;
import base.BaseFragment;

/**
 * A fragment with a presenter. The subclass creates {@link #presenter} and attaches itself; this
 * base detaches it when the view goes and releases it when the fragment goes.
 */
public class MvpFragment<P extends Presenter> extends BaseFragment {

    protected P presenter;

    public P getPresenter() {
        return presenter;
    }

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
