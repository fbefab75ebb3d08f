package base;

import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.ProgressHelper;

import java.util.List;

import app.mvp.BackPressHandler;
import app.mvp.BaseView;

/**
 * The app's activity base: a back press goes first to the visible fragments that listen for it
 * (the top one first); the shared progress dialog stands for its view's progress.
 */
public class BaseActivity extends AppCompatActivity implements BaseView, LoadingDialog.OnButtonClickListener,
        LoadingDialog.ContentViewProvider {

    /** A fragment that may consume the back press; true means handled. */
    public interface BackPressListener {
        boolean onBackPressed();
    }

    public interface OnBackPressedListener extends BackPressListener {
    }

    /** The screen's root view, which subclasses set; toasts and snackbars anchor to it. */
    protected android.view.View rootView;

    /** Asks for runtime permissions; the activity's onRequestPermissionsResult is passed to it. */
    protected permission.PermissionHelper<BaseActivity> permissionHelper = permission.PermissionHelper.create(this);

    /** The live meeting screen says so (LiveMeetActivity). */
    protected boolean isMeetScreen() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        if (dispatchBackPressed(getSupportFragmentManager())) {
            return;
        }
        super.onBackPressed();
    }

    private static boolean dispatchBackPressed(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f == null || !f.isAdded() || f.isHidden()) {
                continue;
            }
            if (dispatchBackPressed(f.getChildFragmentManager())) {
                return true;
            }
            if (f instanceof BackPressHandler.BackPressListener) {
                if (((BackPressHandler.BackPressListener) f).handleBackPressed()) {
                    return true;
                }
            } else if (f instanceof BackPressListener) {
                if (((BackPressListener) f).onBackPressed()) {
                    return true;
                }
            } else if (f instanceof BaseFragment && ((BaseFragment) f).onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    /** Shows a dialog owned by this activity under {@code tag}. */
    public void showDialog(DialogFragment dialog, String tag) {
        if (dialog != null && !getSupportFragmentManager().isStateSaved()) {
            dialog.show(getSupportFragmentManager(), tag);
        }
    }

    /** Same as showDialog. */
    protected void showDialogFragment(DialogFragment dialog, String tag) {
        showDialog(dialog, tag);
    }

    @Override
    public void showProgress() {
        ProgressHelper.show(this);
    }

    @Override
    public void hideProgress() {
        ProgressHelper.dismiss(this);
    }

    @Override
    public void showLoading() {
        showProgress();
    }

    @Override
    public void hideLoading() {
        hideProgress();
    }

    @Override
    public void showError(int errorCode, String message) {
        hideProgress();
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }
}
