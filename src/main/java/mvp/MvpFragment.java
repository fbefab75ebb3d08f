package mvp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.mvp.Presenter;
import base.BaseFragment;

/**
 * A fragment with a presenter. The subclass creates {@link #presenter} and attaches itself; this
 * base detaches it when the view goes and releases it when the fragment goes.
 */
public class MvpFragment<P extends Presenter> extends BaseFragment {

    public P presenter;

    /** The inflater of the current onCreateView, for setupViews. */
    protected LayoutInflater inflater;

    private View createdView;

    public P getPresenter() {
        return presenter;
    }

    /**
     * Runs setupViews; the view it hands to setContentView is the fragment's view (else the
     * default one).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        createdView = null;
        setupViews(savedInstanceState);
        return createdView != null ? createdView : super.onCreateView(inflater, container, savedInstanceState);
    }

    /** Builds the views (inflate with {@link #inflater}, then setContentView). */
    protected void setupViews(Bundle savedInstanceState) {
    }

    protected void setContentView(View view) {
        createdView = view;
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
