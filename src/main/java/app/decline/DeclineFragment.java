/*
 * Shows a screen where the user types a reason for declining a sign file and sends it back to the
 * calling activity. onCreate reads the sign file and the binder object from the arguments, creates
 * the presenter and passes both to it. onViewCreated sets up the toolbar, its title and the done
 * action, then attaches the fragment to the presenter. Tapping done returns the reason and the two
 * original argument parcelables as RESULT_OK, then finishes the activity. If the presenter reports
 * that the sign file was deleted, a dialog that cannot be cancelled is shown, and its OK button
 * finishes the activity.
 */
package app.decline;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.widget.ActionTextView;

import parcel.ParcelUtil;
import core.AppContext;
import dialog.AlertDialogBuilder;

import app.model2.Binder2;
import app.model2.Board;

import app.util2.DisplayNameUtils;
import app.util2.WorkflowUtil;

import mvp.MvpFragment;

public class DeclineFragment extends MvpFragment<DeclinePresenter> implements View.OnClickListener, DeclineView {
    /**
     * Set in onViewCreated and read by submitDecline; the done action only exists once the options
     * menu is enabled there, so the field is bound by the time it is read.
     */
    private TextInputEditText reasonInput;
    private ActionBar actionBar;
    /**
     * The done menu item; its default rendering is replaced by a custom action view in
     * onCreateOptionsMenu.
     */
    private MenuItem doneItem;
    /**
     * Holds the short display name of the sign file's creator, not the file's name, and is used
     * only in the deletion dialog message; it stays null when no sign file argument was given.
     */
    private String fileName;
    /**
     * The sign file from the "KEY_SIGN_FILE" argument; it is used for the toolbar title and handed
     * to the presenter.
     */
    private Binder2 signFileRef;

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the arguments are read because bindObject and setSignFile are called on
        // it below, and onViewCreated later attaches the view to it.
        presenter = new DeclinePresenterImpl();
        signFileRef = getArguments().getParcelable("KEY_SIGN_FILE");
        if (signFileRef != null) {
            fileName = DisplayNameUtils.getUserShortName(signFileRef.getCreator());
        }
        BinderObjectVO binderObject = null;
        // The binder object arrives wrapped and is unwrapped through ParcelUtil before it reaches
        // the presenter.
        if (getArguments() != null) {
            binderObject = ParcelUtil.unwrap(getArguments().getParcelable("BinderObjectVO"));
        }
        // The sign file is only handed to the presenter together with a binder object, so without
        // one the presenter never learns which file to watch.
        if (binderObject != null) {
            presenter.bindObject(binderObject);
            presenter.setSignFile(signFileRef);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.menu_done, menu);
        doneItem = menu.findItem(ViewIds2.action_done);
        // Clicks on an action view bypass onOptionsItemSelected, so the custom view gets its own
        // listener that leads to the same submitDecline.
        ActionTextView textView = new ActionTextView(getContext());
        textView.setText(getString(StringRes.done));
        textView.setOnClickListener(this::onSubmitClicked);
        doneItem.setActionView(textView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds2.action_done) {
            submitDecline();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void submitDecline() {
        // When the check fails the method returns without setting a result, and the screen stays
        // open.
        if (!AndroidUtils.checkConnectionAndBiz(getContext())) {
            return;
        }
        Intent intent = new Intent();
        // The text is sent exactly as typed and may be empty.
        intent.putExtra("KEY_DECLINE_REASON", reasonInput.getText().toString());
        // The raw argument parcelables are forwarded, not the unwrapped object, so the caller
        // receives what it passed in; the cast picks the putExtra(String, Parcelable) overload.
        intent.putExtra("BinderObjectVO", (Parcelable) getArguments().getParcelable("BinderObjectVO"));
        intent.putExtra("KEY_SIGN_FILE", (Parcelable) getArguments().getParcelable("KEY_SIGN_FILE"));
        // The result must be set before finishing so that the caller receives it.
        requireActivity().setResult(Activity.RESULT_OK, intent);
        FragmentNavigator.finishActivity(requireActivity());
    }

    private void onSubmitClicked(View view) {
        submitDecline();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_decline, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AppCompatActivity activity = (AppCompatActivity) requireActivity();
        if (null != activity) {
            Toolbar toolbar = view.findViewById(ViewIds2.toolbar);
            // The layout's toolbar becomes the support action bar; the options menu and its done
            // action are only requested when that action bar exists.
            activity.setSupportActionBar(toolbar);
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                updateSubtitle();
                setHasOptionsMenu(true);
            }
            // The up arrow behaves like the back button.
            toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        }

        reasonInput = view.findViewById(ViewIds2.reason_input);
        TextView hintText = view.findViewById(ViewIds2.reason_hint);
        // 100 only fills the placeholder of the hint string.
        hintText.setText(AppContext.getString(StringRes.max_characters_hint, 100));
        // Attached last, after the views are bound, because attaching starts presenter work whose
        // callbacks can call showDeclineConfirm.
        presenter.attachView(this);
    }

    private void onNavigationClicked(View v) {
        if (null != getActivity())
            getActivity().onBackPressed();
    }

    // Shows the workflow step of the sign file, or its name outside a workflow
    private void updateSubtitle() {
        if (signFileRef != null) {
            Board binder = new Board(signFileRef.getObjectId());
            // For a type-one board the title shows the workflow step, for example step 3 formats
            // workflow_step_format with 3, while step 0 shows workflow_no_step.
            if (binder.isTypeOne()) {
                int step = WorkflowUtil.getStepNumber(binder, signFileRef);
                if (step == 0) {
                    actionBar.setTitle(getString(StringRes.workflow_no_step));
                } else {
                    actionBar.setTitle(getString(StringRes.workflow_step_format, step));
                }
            } else {
                actionBar.setTitle(signFileRef.getName());
            }
        }
    }

    @Override
    public void showDeclineConfirm() {
        // Not cancellable, so the user can only leave through OK, which finishes the activity.
        new AlertDialogBuilder(requireActivity())
                .setCancelable(false)
                .setMessage(getString(StringRes.file_deleted_message, fileName))
                .setPositiveButton(StringRes.ok, this::onDialogConfirmed)
                .show();
    }

    private void onDialogConfirmed(DialogInterface dialog, int which) {
        // No result is set here, so unless one was set earlier the caller sees RESULT_CANCELED.
        FragmentNavigator.finishActivity(requireActivity());
    }

}
