package app.mvp;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.belrazo.binder.ui.common.ProgressHelper;

/**
 * base.BaseFragment for list screens: a ListFragment with the same host accessors and progress.
 */
public class BaseFragment2 extends ListFragment implements BaseView {

    /** The fragment's content, set by the subclass in onCreateView. */
    protected View rootView;

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public Context getHostContext() {
        return getContext();
    }

    /** Returns true when the fragment handled the back press itself. */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void showProgress() {
        ProgressHelper.show(getActivity());
    }

    @Override
    public void hideProgress() {
        ProgressHelper.dismiss(getActivity());
    }

    @Override
    public void showError(int errorCode, String message) {
        hideProgress();
        Context context = getContext();
        if (context != null && message != null && !message.isEmpty()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
