package base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.ProgressHelper;

import app.mvp.BaseView;

/**
 * The plain screen fragment: shows the shared progress dialog for its presenter, answers back
 * presses (false: not handled), and remembers the page it was opened from.
 */
public class BaseFragment extends Fragment implements BaseView, LoadingDialog.OnButtonClickListener,
        LoadingDialog.ContentViewProvider {

    private static final String STATE_PREVIOUS_PAGE_TAG = "base_previous_page_tag";

    /** The fragment's content; the subclass sets it in onCreateView, or it is the created view. */
    protected View rootView;

    /** Asks for runtime permissions through this fragment's result launcher (registered at creation). */
    protected permission.PermissionHelper<Fragment> permissionHelper = permission.PermissionHelper.<Fragment>from(this);

    private String previousPageTag;

    private boolean showToolbar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && previousPageTag == null) {
            previousPageTag = savedInstanceState.getString(STATE_PREVIOUS_PAGE_TAG);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (previousPageTag != null) {
            outState.putString(STATE_PREVIOUS_PAGE_TAG, previousPageTag);
        }
    }

    private LayoutInflater contentInflater;
    private ViewGroup contentContainer;

    /**
     * A subclass may name its layout in onViewCreated(Bundle) with setLayoutRes (MemberListFragment);
     * otherwise the usual Fragment view is made.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentInflater = inflater;
        contentContainer = container;
        onViewCreated(savedInstanceState);
        onCreateViewLazy(savedInstanceState);
        contentInflater = null;
        contentContainer = null;
        return rootView != null ? rootView : super.onCreateView(inflater, container, savedInstanceState);
    }

    /** Called while the view is made; a subclass sets its layout here with setLayoutRes and finds its views. */
    protected void onViewCreated(@Nullable Bundle savedInstanceState) {
    }

    /**
     * Pages that make their content only when shown (ContactsFragment) say so; their content is
     * made by onCreateViewLazy, with the view.
     */
    protected boolean isLazyLoadEnabled() {
        return false;
    }

    /** Makes the content of a lazily loaded page: the subclass calls setContentView and finds its views. */
    protected void onCreateViewLazy(@Nullable Bundle savedInstanceState) {
    }

    /** The lazily loaded page is shown again. */
    protected void onResumeLazy() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isLazyLoadEnabled()) {
            onResumeLazy();
        }
    }

    /** Same as setLayoutRes, for onCreateViewLazy. */
    protected void setContentView(int layoutRes) {
        setLayoutRes(layoutRes);
    }

    /** Inflates the fragment's content from that layout; valid only inside onViewCreated(Bundle). */
    protected void setLayoutRes(int layoutRes) {
        rootView = contentInflater.inflate(layoutRes, contentContainer, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (rootView == null) {
            rootView = view;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    /** Finds a view in this fragment's content. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {
        View root = rootView != null ? rootView : getView();
        return root != null ? (T) root.findViewById(id) : null;
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public FragmentActivity getBaseActivity() {
        return getActivity();
    }

    public FragmentActivity getAttachedActivity() {
        return getActivity();
    }

    /** The activity that navigating up leaves. */
    public FragmentActivity getNavigationTarget() {
        return getActivity();
    }

    public Context getHostContext() {
        return getContext();
    }

    /** The tag this page was added under (also its back-stack name). */
    public String getPageTag() {
        return getTag();
    }

    public String getPreviousPageTag() {
        return previousPageTag;
    }

    public void setPreviousPageTag(String previousPageTag) {
        this.previousPageTag = previousPageTag;
    }

    public boolean isShowToolbar() {
        return showToolbar;
    }

    public void setShowToolbar(boolean showToolbar) {
        this.showToolbar = showToolbar;
    }

    /** A result the host activity passes on to the page on top. */
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    /**
     * Shows a dialog owned by this fragment under {@code tag}; a LoadingDialog reports its
     * buttons back here (see LoadingDialog.OnButtonClickListener).
     */
    public void showDialog(DialogFragment dialog, String tag) {
        if (dialog != null && isAdded() && !getChildFragmentManager().isStateSaved()) {
            dialog.show(getChildFragmentManager(), tag);
        }
    }

    /** Same as showDialog. */
    protected void showDialogFragment(DialogFragment dialog, String tag) {
        showDialog(dialog, tag);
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
    public void showLoading() {
        showProgress();
    }

    @Override
    public void hideLoading() {
        ProgressHelper.dismiss(getActivity()); // not hideProgress, which a screen may give another meaning
    }

    @Override
    public void showError(int errorCode, String message) {
        ProgressHelper.dismiss(getActivity());
        Context context = getContext();
        if (context != null && message != null && !message.isEmpty()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
