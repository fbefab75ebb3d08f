/*
 * Screen that lets the user choose whether a contact is reached by email or by phone, fill in a
 * missing address, and submit the choice through a presenter picked from the fragment arguments.
 * onCreate picks ContactPresenterImpl when a UserBinderVO is passed and ResendInvitePresenter
 * otherwise. onViewCreated binds the views and attaches the presenter, which later calls
 * showContactInfo to build the rows. Each row shows either a fixed value or an input for a new
 * address, and the two radios are kept exclusive by hand. The chosen mode, email and phone are
 * held in fields that the save action hands to the presenter, whose replies through ContactView
 * end the screen, show an error dialog or mark an address as existing.
 */
package app.workflow;

import parcel.ParcelUtil;

import app.workspace.MepCoreManager;

import base.BaseActivity.BackPressListener;
import mvp.MvpFragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.res.R;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;

import app.call.util.AppHelper;
import app.call.util.SessionUtils;

import java.util.concurrent.atomic.AtomicReference;

import app.model2.BaseObject;
import app.model2.BinderInfo;
import app.model2.Board;
import app.model2.GroupMember;
import app.model2.UserBinder;

import app.util2.BinderUtil;
import app.util2.DateFormatter;
import app.util2.DisplayNameUtils;
import app.util2.PhoneFormatUtils;
import app.util2.StringUtils;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;



public class ContactFragment extends MvpFragment<ContactPresenter> implements ContactView, BackPressListener {

    /**
     * The contact passed to showContactInfo. addEmailRow and addPhoneRow read it for edit rights
     * and the formatted phone, so it must be set before any row is added.
     */
    private BinderInfo binderInfo;
    private TextView titleView;
    private TextView relationCountView;
    private LinearLayout container;
    /**
     * True when the selected row is an input for a new address rather than a fixed value.
     * submitCurrentState sends it as the email flag, so a fixed email or fixed phone row sends
     * false.
     */
    private boolean isEmailMode = false;
    /**
     * Email sent on save. It comes from a fixed row's value or from the input as it changes, and
     * it is cleared when the phone radio is clicked.
     */
    private String email = null;
    /**
     * The email and phone radios sit in separately inflated rows, so each click handler unchecks
     * the other radio by hand.
     */
    private RadioButton emailRadio;
    private RadioButton phoneRadio;
    /**
     * Phone sent on save. It holds the fixed value or the input's E.164 form, and it is cleared
     * when the email radio is clicked.
     */
    private String phone = null;
    private EditPhoneNumberView phoneInput;
    private TextInputLayout emailLayout;
    /**
     * Save action from the options menu. It is null until onCreateOptionsMenu runs, which is why
     * every access checks for null.
     */
    private MenuItem saveMenuItem;

    /**
     * Shows progress and disables save before submitting, so a second tap cannot send again while
     * the presenter works. showQueryError and the showExisting methods turn the progress off
     * again.
     */
    private void submitForm() {
        setMenuProgress(true);
        setSubmitEnabled(false);
        submitCurrentState();
    }

    /**
     * The email error is cleared only while its layout is shown, which matches showExistingEmail
     * setting it only then.
     */
    private void clearErrors() {
        if (phoneInput != null) {
            phoneInput.setErrorEnabled(false);
        }
        if (emailLayout != null && emailLayout.isShown()) {
            emailLayout.setError("");
            emailLayout.setErrorEnabled(false);
        }
    }

    /**
     * Nothing is sent when there is no presenter.
     */
    private void submitCurrentState() {
        if (presenter != null) {
            presenter.submitContact(isEmailMode, email, phone);
        }
    }

    private void setSubmitEnabled(boolean enabled) {
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(enabled);
        }
    }

    /**
     * Builds the email row and adds it to the container. isInvite makes the row an input instead
     * of a fixed value, and isBelongToOrg makes it the selected row. The email parameter hides the
     * field of the same name, hence ContactFragment.this.email.
     */
    private void addEmailRow(boolean isInvite,boolean isBelongToOrg, String email) {
        View row = LayoutInflater.from(getHostActivity()).inflate(R.layout.mep_sync_contacts_editview_dlg_row_layout, null);
        emailRadio = (RadioButton) row.findViewById(R.id.email_radio);
        // The radio text is white only on API 29 and up in dark mode, and black in every other
        // case.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (AndroidUtils.isDarkMode(getContext())) {
                emailRadio.setTextColor(Color.WHITE);
            } else {
                emailRadio.setTextColor(Color.BLACK);
            }
        } else {
            emailRadio.setTextColor(Color.BLACK);
        }
        TextView emailTitle = (TextView) row.findViewById(R.id.email_title);
        emailLayout = (TextInputLayout) row.findViewById(R.id.email_layout);
        EditText emailInput = (EditText) row.findViewById(R.id.email_input);
        emailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-checks the save item and stores the typed text as the email to
                // send.
                updateSubmitState(isInvite, StringUtils.isEmail(s.toString()));
                ContactFragment.this.email = s.toString();
            }
        });
        emailInput.setEnabled(isBelongToOrg);
        emailRadio.setChecked(isBelongToOrg);
        emailRadio.setOnClickListener(v -> onEmailRadioClick(isInvite, emailInput, email, v));
        emailRadio.setOnCheckedChangeListener((v, isChecked) -> onEmailCheckedChanged(emailInput, emailTitle, v, isChecked));
        // The stored email is shown only to a signed-in user who can edit the session held in
        // binderInfo; everyone else sees a dash.
        if (MyProfileInteractorImpl.getInstance().getOrganization().isSignedInUser() && SessionUtils.canEditSession(binderInfo)) {
            emailTitle.setText(email);
        } else {
            emailTitle.setText("-");
        }
        emailTitle.setEnabled(isBelongToOrg);
        // An invite row shows the input layout and hides the fixed title; a fixed row does the
        // reverse.
        emailTitle.setVisibility(isInvite ? View.GONE : View.VISIBLE);
        emailLayout.setVisibility(isInvite ? View.VISIBLE : View.GONE);
        // showContactInfo passes true to exactly one row in each of its branches. So only the
        // selected row sets the mode and, when it is a fixed row, the email.
        if (isBelongToOrg) {
            isEmailMode = isInvite;
            if (!isInvite) {
                ContactFragment.this.email = email;
            }
        }
        if (container != null) {
            container.addView(row);
        }
        // An invite row that starts out selected gets its save state checked once the row has been
        // laid out. This makes save match the input before any typing.
        if (isInvite && isBelongToOrg) {
            emailLayout.post(new Runnable() {
                @Override
                public void run() {
                    updateSubmitState(isInvite,
                            StringUtils.isEmail(emailInput.getText().toString()));
                }
            });
        }
    }

    /**
     * Builds the phone row. isInvite and isBelongToOrg mean the same as in addEmailRow, with an
     * added rule on whether the phone option can be chosen at all. This method needs a presenter,
     * because it reads one without a null check.
     */
    private void addPhoneRow(boolean isInvite, boolean isBelongToOrg, String phone) {
        boolean isInviteEnabled = presenter.isInviteEnabled();
        boolean isPhoneInvitable = AppHelper.deleteConversation(phone);
        // The phone option is selectable only when invitation is enabled and the number is blank or accepted by AppHelper.
        boolean isPhoneSelectable = isInviteEnabled && (app.util2.StringUtils.isBlank(phone) || isPhoneInvitable);
        View row = LayoutInflater.from(getHostActivity()).inflate(R.layout.mep_sync_contacts_editview_dlg_row_layout_phone, null);
        phoneRadio = (RadioButton) row.findViewById(R.id.phone_radio);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (AndroidUtils.isDarkMode(getContext())) {
                phoneRadio.setTextColor(Color.WHITE);
            } else {
                phoneRadio.setTextColor(Color.BLACK);
            }
        } else {
            phoneRadio.setTextColor(Color.BLACK);
        }
        TextView phoneTitle = (TextView) row.findViewById(R.id.phone_title);
        phoneInput = (EditPhoneNumberView) row.findViewById(R.id.phone_input);
        phoneInput.setFragmentManager(getParentFragmentManager());
        phoneInput.setPhoneNumberWatcher(phoneView -> onPhoneChanged(isInvite, phoneView));
        // The input is usable only when the option is selectable and this row is the selected one.
        // The radio is disabled whenever the option is not selectable.
        phoneInput.setEnabled(isPhoneSelectable && isBelongToOrg);
        phoneRadio.setEnabled(isPhoneSelectable);
        phoneRadio.setChecked(isBelongToOrg);
        phoneRadio.setOnClickListener(v -> onPhoneRadioClick(isInvite, phone, v));
        phoneRadio.setOnCheckedChangeListener((v, isChecked) -> onPhoneCheckedChanged(phoneTitle, v, isChecked));
        if (MyProfileInteractorImpl.getInstance().getOrganization().isSignedInUser() && SessionUtils.canEditSession(binderInfo)) {
            // The formatted number comes from the binderInfo field, not from the phone parameter.
            phoneTitle.setText(PhoneFormatUtils.getFormattedPhoneNumber(binderInfo));
        } else {
            phoneTitle.setText("-");
        }
        phoneTitle.setEnabled(isBelongToOrg);
        phoneTitle.setVisibility(isInvite ? View.GONE : View.VISIBLE);
        phoneInput.setVisibility(isInvite ? View.VISIBLE : View.GONE);
        // As in addEmailRow, only the selected row sets the mode and, when it is a fixed row, the
        // phone.
        if (isBelongToOrg) {
            isEmailMode = isInvite;
            if (!isInvite) {
                ContactFragment.this.phone = phone;
            }
        }
        if (container != null) {
            container.addView(row);
        }
    }

    /**
     * Shows a fixed error title and message with a close button.
     */
    private void showErrorDialog(int error) {
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(getHostActivity());
        dialogBuilder.setTitle(R.string.error).setMessage(R.string.error_contact);
        dialogBuilder.setNegativeButton(R.string.close, null).show();
    }

    /**
     * The first parameter receives the row's isInvite flag. A fixed row always enables save; an
     * input row enables it only when its content is valid. For example, text that
     * StringUtils.isEmail rejects disables save, and an accepted address enables it.
     */
    private void updateSubmitState(boolean isEmailMode, boolean validState) {
        setSubmitEnabled(!isEmailMode || validState);
        clearErrors();
    }

    /**
     * Makes email the chosen option. It unchecks the phone radio, takes either the fixed email or
     * the typed text, and clears phone so that only one address is sent.
     */
    private void onEmailRadioClick(boolean isInvite, EditText emailInput, String email, View view) {
        if (phoneRadio != null) {
            phoneRadio.setChecked(false);
        }
        updateSubmitState(isInvite, StringUtils.isEmail(emailInput.getText().toString()));
        isEmailMode = isInvite;
        if (!isInvite) {
            ContactFragment.this.email = email;
        } else {
            emailInput.requestFocus();
            ContactFragment.this.email = emailInput.getText().toString();
        }
        phone = null;
    }

    private void refreshEmailRadio() {
        emailRadio.invalidate();
    }

    /**
     * Enables the input and the title only while checked, and redraws the radio 500 ms later.
     */
    private void onEmailCheckedChanged(EditText emailInput, TextView emailTitle, CompoundButton view, boolean isChecked) {
        emailInput.setEnabled(isChecked);
        emailTitle.setEnabled(isChecked);
        emailRadio.postDelayed(() -> refreshEmailRadio(), 500);
    }

    /**
     * Runs on each change to the phone number. Save follows the input's validity, and the stored
     * phone is the E.164 form of the input.
     */
    private void onPhoneChanged(boolean isInvite, EditPhoneNumberView phoneView) {
        updateSubmitState(isInvite, phoneInput.isValid());
        phone = phoneInput.getE164Number();
    }

    /**
     * Phone counterpart of onEmailRadioClick; it clears email instead of phone.
     */
    private void onPhoneRadioClick(boolean isInvite, String phone, View view) {
        if (emailRadio != null) {
            emailRadio.setChecked(false);
        }
        updateSubmitState(isInvite, phoneInput.isValid());
        isEmailMode = isInvite;
        if (!isInvite) {
            ContactFragment.this.phone = phone;
        } else {
            ContactFragment.this.phone = phoneInput.getE164Number();
        }
        email = null;
    }

    private void refreshPhoneRadio() {
        phoneRadio.invalidate();
    }

    private void onPhoneCheckedChanged(TextView phoneTitle, CompoundButton view, boolean isChecked) {
        phoneInput.setEnabled(isChecked);
        phoneTitle.setEnabled(isChecked);
        phoneRadio.postDelayed(() -> refreshPhoneRadio(), 500);
    }

    /**
     * The count line is shown only for a non-zero timestamp. Its text is set either way, with the
     * date formatted by DateFormatter.
     */
    private void showRelationCount(AtomicReference<Long> timestamp) {
        relationCountView.setVisibility((timestamp.get() != 0) ? View.VISIBLE : View.GONE);
        relationCountView.setText(getString(R.string.relation_count,
                DateFormatter.formatDate(timestamp.get(), false,
                        false)));
    }

    /**
     * While submitting, the save item shows a progress bar in place of its icon; passing false
     * restores the item.
     */
    public void setMenuProgress(boolean show) {
        if (show) {
            if (saveMenuItem != null) {
                saveMenuItem.setActionView(R.layout.mep_chat_progressbar);
            }
        } else {
            if (saveMenuItem != null) {
                saveMenuItem.setActionView(null);
            }
        }
    }

    /**
     * Ends the screen with RESULT_OK in every case and puts the outcome in the isSuccess extra. It
     * echoes back whichever of the UserBinderVO or UserRelationVO arguments was given, checking
     * UserBinderVO first. Without a host activity or arguments, nothing happens and the screen
     * stays open.
     */
    @Override
    public void finishWithResult(boolean success) {
        if (getHostActivity() != null && getArguments() != null) {
            Bundle bundle = new Bundle();
            if (getArguments().getParcelable("UserBinderVO") != null) {
                bundle.putParcelable("UserBinderVO", getArguments().getParcelable("UserBinderVO"));
            } else if (getArguments().getParcelable("UserRelationVO") != null) {
                bundle.putParcelable("UserRelationVO", getArguments().getParcelable("UserRelationVO"));
            }
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.putExtra("isSuccess", success);
            getHostActivity().setResult(Activity.RESULT_OK, intent);
            getHostActivity().finish();
        }
    }

    /**
     * Called by the presenter once the binder is up to date. It stores the contact first, because
     * the row builders read it, then fills the title and the count line and rebuilds the rows
     * based on which of email and phone the contact has.
     */
    @Override
    public void showContactInfo(Board binderInfo, BinderInfo contact) {
        this.binderInfo = contact;
        if (titleView != null) {
            // The chat title is used when a board is given, and the contact's name otherwise.
            String title = binderInfo != null ? BinderUtil.getChatTitle(binderInfo) : DisplayNameUtils.getContactName(contact);
            titleView.setText(title);
        }
        if (relationCountView != null) {
            // The timestamp is held in an AtomicReference because the runnable captures it before
            // its value is set, which may happen later in an asynchronous callback.
            AtomicReference<Long> timestamp = new AtomicReference<>();
            Runnable r = () -> showRelationCount(timestamp);
            if (binderInfo != null) {
                timestamp.set(BinderUtil.getChannelTimestamp(binderInfo));
                r.run();
            } else {
                timestamp.set(contact.getTimestamp());
                // When the contact's timestamp is zero or negative, the count line waits for the
                // conversation query. It stays unset if the query fails or returns null.
                if (timestamp.get() <= 0) {
                    MepCoreManager.getInstance().getConversationManager().queryConversation(contact.getBinderId(), 2, new ResultCallback<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder ubinder) {
                            if (ubinder != null) {
                                timestamp.set(BinderUtil.getMeetChannelTimestamp(ubinder));
                                r.run();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e("queryMyRelationConversation", "queryMyRelationConversation errorCode={}, message={}", errorCode, errorMessage);
                        }
                    });
                } else {
                    r.run();
                }
            }
        }
        if (container != null) {
            // Old rows are removed so that repeated calls do not stack them.
            container.removeAllViews();
        }
        String emailStr = contact.getEmail2();
        String phoneStr = contact.getPhoneNumber();
        // Both flags stay false when there is no presenter, which leaves the phone row unselected
        // in the branches below.
        boolean isInviteEnabled = false;
        boolean canAddContact = false;
        if (presenter != null) {
            isInviteEnabled = presenter.isInviteEnabled();
            canAddContact = presenter.canAddContact();
        }
        // When email and phone are both blank, no row is added.
        if (!app.util2.StringUtils.isBlank(emailStr) && app.util2.StringUtils.isBlank(phoneStr)) {
            // If the contact's #of email is not empty and phone is empty, add an email box and an blank phone box.
            addEmailRow(false, true, emailStr);
            addPhoneRow(true, false, phoneStr);
        } else if (!app.util2.StringUtils.isBlank(phoneStr) && app.util2.StringUtils.isBlank(emailStr)) {
            // If the contact's #of phone is not empty and email is empty, add a phone box and a blank email box.
            boolean isPhoneInvitable = AppHelper.deleteConversation(phoneStr);
            // Phone is selected only if invitation is enabled and AppHelper accepts the number;
            // otherwise the email input is selected. For example, with invitation disabled the
            // phone row is unselected and the email input is selected.
            boolean isPhoneBelongToOrg = false;
            if (isInviteEnabled && isPhoneInvitable) {
                isPhoneBelongToOrg = true;
            }
            addPhoneRow(false, isPhoneBelongToOrg, phoneStr);
            addEmailRow(true, !isPhoneBelongToOrg, emailStr);
        } else if (!app.util2.StringUtils.isBlank(phoneStr) && !app.util2.StringUtils.isBlank(emailStr)) {
            // If both email and phone are not empty, add an email box and a phone box.
            boolean isPhoneInvitable = AppHelper.deleteConversation(phoneStr);
            // Here the phone row also needs canAddContact, and email takes the selection in every
            // other case. For example, invitation enabled and the number accepted, but
            // canAddContact false, selects email.
            boolean isPhoneBelongToOrg = false;
            if (isInviteEnabled && isPhoneInvitable) {
                isPhoneBelongToOrg = true;
            }
            addEmailRow(false, !isPhoneBelongToOrg || !canAddContact, emailStr);
            addPhoneRow(false, isPhoneBelongToOrg && canAddContact, phoneStr);
        }
    }

    /**
     * Stops the progress and re-enables save so the user can retry, then shows the error dialog.
     */
    @Override
    public void showQueryError(int errorCode) {
        setMenuProgress(false);
        setSubmitEnabled(true);
        showErrorDialog(errorCode);
    }

    /**
     * Back always finishes with success false and consumes the event.
     */
    @Override
    public boolean onBackPressed() {
        finishWithResult(false);
        return true;
    }

    /**
     * The presenter depends on the arguments. A UserBinderVO gives ContactPresenterImpl; otherwise
     * ResendInvitePresenter gets the relation, which is null when absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserBinder ub = null;
        BaseObject ur = null;
        if (getArguments() != null) {
            UserBinderVO userBinderVO = (UserBinderVO) ParcelUtil.unwrap(getArguments().getParcelable("UserBinderVO"));
            ub = userBinderVO != null ? userBinderVO.toUserBinder() : null;
            UserRelationVO userRelationVO = (UserRelationVO) ParcelUtil.unwrap(getArguments().getParcelable("UserRelationVO"));
            if (userRelationVO != null) {
                ur = userRelationVO.toUserRelation();
            }
        }
        if (ub != null) {
            presenter = new ContactPresenterImpl();
            presenter.init(ub);
        } else {
            presenter = new ResendInvitePresenter();
            presenter.init(ur);
        }
    }

    /**
     * Save starts enabled each time the menu is created.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_save_action, menu);
        saveMenuItem = menu.findItem(R.id.save_action);
        setSubmitEnabled(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mep_sync_contacts_editview_dlg_layout, container, false);
        return rootView;
    }

    /**
     * Up finishes with false and then still passes the item on to super. Save submits and consumes
     * the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finishWithResult(false);
        } else if (id == R.id.save_action) {
            submitForm();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The views are bound before attachView, because attaching can lead to showContactInfo, which
     * writes to them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }
        titleView = view.findViewById(R.id.title);
        relationCountView = view.findViewById(R.id.relation_count);
        container = view.findViewById(R.id.rows_container);
        presenter.attachView(this);
    }

    /**
     * For an email that is already registered, progress stops and save stays disabled until the
     * next edit runs updateSubmitState. The message is set only while the email layout is shown,
     * and the error display is turned on only for a non-null member.
     */
    @Override
    public void showExistingEmail(GroupMember bizGroupMember) {
        setMenuProgress(false);
        setSubmitEnabled(false);
        String errorMessage = getResources().getString(R.string.email_exists);
        if (emailLayout.isShown()) {
            emailLayout.setError(errorMessage);
            boolean isError = false;
            if (bizGroupMember != null) {
                isError = true;
            }
            emailLayout.setErrorEnabled(isError);
        }
    }

    /**
     * Same as showExistingEmail, except that only the phone input's error state is turned on.
     */
    @Override
    public void showExistingPhone(GroupMember bizGroupMember) {
        setMenuProgress(false);
        setSubmitEnabled(false);
        if (phoneInput != null) {
            phoneInput.setErrorEnabled(true);
        }
    }
}
