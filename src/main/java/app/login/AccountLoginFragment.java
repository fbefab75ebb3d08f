/*
 * Drives a multi-page sign-in and sign-up screen held in one ViewFlipper, whose pages are selected
 * by the PAGE_ constants. onCreate reads the arguments, decides whether they are usable and builds
 * the presenter. onViewCreated binds every page, picks the first one, then attaches itself as the
 * view and asks the presenter for the org. The presenter reports back through the AccountLoginView
 * methods (code sent, code error, user found, account not found). The fragment answers each report
 * by switching pages with showPage, often after a 1.5 second loading delay posted on a shared
 * Handler. Sign-up submission passes through UserInfoCallback, and the skip path hands off to
 * account switching or scheme login, where JoinCallback and SignInCallback finish the navigation.
 */
package app.login;

import app.workspace.MepCoreManager;

import base.BaseActivity;
import base.BaseFragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import app.res.AppRegistry;
import app.res.MepClientInternal;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch;
import com.belrazo.mepsdk.widget.MXCompoundedLeftLogoView;
import com.belrazo.mepsdk.widget.MXPasswordView;
import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.login.SignUpHelper;
import com.belrazo.util.Log;



import java.net.URL;
import java.util.Objects;

import app.files.FilesView;

import meet.MeetLinkBuilder;

import app.model2.AccountEntity;
import app.model2.GroupMember;
import app.model2.OrgConfig;
import app.model2.User;

import app.util2.Preferences;
import app.util2.StringUtils;
import app.util2.DisplayNameUtils;
import app.util2.PhoneFormatUtils;

import app.interactor.MyProfileInteractorImpl;

import core.AppContext;
import app.protocol.ResponseData;

import dialog.AlertDialogBuilder;

public class AccountLoginFragment extends BaseFragment
        implements AccountLoginView, BaseActivity.BackPressListener {
    public static final String TAG = "o0";
    /**
     * Values of type, read from KEY_TYPE. Any other value, including the 0 that getInt returns
     * when the key is absent, is neither sign-in nor sign-up, so onCreate keeps argsInvalid true
     * and the page closes itself at once.
     */
    private static final int TYPE_SIGN_IN = 100;
    private static final int TYPE_SIGN_UP = 200;

    /**
     * Bundle keys shared by buildSignInArgs, buildUserArgs and onCreate. KEY_CODE carries either a
     * verification code or, when written by buildUserArgs, the QR token.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_QR_TOKEN = "qr_token";
    private static final String KEY_SIGNUP_TOKEN = "sign_up_token";
    private static final String KEY_DOMAIN = "domain";
    private static final String KEY_CODE = "code";
    private static final String KEY_USER_ID = "object_id";
    private static final String KEY_USER_ITEM_ID = "item_id";
    private static final String KEY_IS_NORMAL_USER = "is_normal_user";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_IS_PHONE = "is_phone_number";

    /**
     * Indices passed to viewFlipper.setDisplayedChild, so they must follow the order of the
     * flipper's children. onBackPressed compares the displayed child against the raw values 0, 1
     * and 3.
     */
    private static final int PAGE_SIGN_IN_ACCOUNT = 0;
    private static final int PAGE_SIGN_IN_CODE = 1;
    private static final int PAGE_SIGN_UP_DETAIL = 2;
    private static final int PAGE_SIGN_UP_EMAIL = 3;
    private static final int PAGE_SIGN_UP_ACCOUNT = 4;
    private static final int PAGE_INVALID_ORG = 5;

    /**
     * Start value of CountdownRunnable. With one tick per second, the resend label counts from 60
     * down to 1 before the resend button comes back.
     */
    private static final int RESEND_COUNTDOWN_SECONDS = 60;

    /**
     * Built in onCreate as an AvatarResolver. It is attached to this view only at the end of
     * onViewCreated, after every page is bound.
     */
    private SignerAdapter presenter;

    private int type = TYPE_SIGN_IN;
    /**
     * Package-private so JoinCallback and SignInCallback can read it through their owner
     * reference. It is null when the arguments carry no domain; applyLogoView and onSignUpClicked
     * then fall back to the default domain.
     */
    String domain;

    /**
     * Starts as the code from the arguments, then holds the typed digits once the entry is
     * complete. It is cleared on any shorter entry and by onCodeError, and submitSignUp passes it
     * to the invited and normal-user sign-up calls.
     */
    private String code = null;
    /**
     * Stays true unless onCreate accepts the arguments. When it stays true, onViewCreated leaves
     * the page without binding any views.
     */
    private boolean argsInvalid;
    /**
     * May be replaced by the resolved member's own flag. showPage restores it from the arguments
     * whenever the account page is shown.
     */
    private boolean normalUser;
    private String qrToken;
    /**
     * Resolved email and phone for the member. When set, they win over the typed input in
     * getAccountText and getPhoneText, and showPage(PAGE_SIGN_IN_ACCOUNT) clears both.
     */
    private String accountValue;
    private String phoneValue;
    /**
     * Member rebuilt from the arguments or delivered by onUserFound. onUserFound stores it only
     * when its normal-user flag matches normalUser.
     */
    private GroupMember userItem;

    /**
     * Bound to the looper of the thread that creates the fragment. It carries the countdown ticks
     * and every delayed page switch, and onDestroyView drops all of them.
     */
    private final Handler handler = new Handler();

    // Toolbar
    private Toolbar toolbar;
    private ViewFlipper viewFlipper;

    // Account Page
    private TextView hintView;
    private View accountLayout;
    private EditText accountInput;
    private EditPhoneNumberView phoneNumberView;
    private EmailPhoneNumberSwitch emailPhoneSwitch;
    private View nextButton;

    // Code Page
    private TextView descriptionView;
    private MXVerifyCodeView verifyCodeView;
    private View loadingView;
    private TextView codeErrorView;
    private TextView resendView;
    private TextView resendButton;
    private View resendSuccessView;

    // Sign Up Detail Page
    private TextView passwordTitleView;
    private TextInputLayout passwordLayout;
    private EditText passwordInput;
    private MXPasswordView passwordView;
    private TextInputLayout confirmLayout;
    private EditText confirmInput;
    private TextInputLayout rememberLayout;
    private EditText nameInput;
    private View signUpButton;

    // Email/Phone Not Found Page
    private TextView termsView;
    private View skipButton;

    /**
     * Holds whichever of CountdownRunnable or HideRunnable was posted last, so stopCountdown can
     * cancel either. A running CountdownRunnable also stops ticking once this field is null.
     */
    private Runnable countdownTask = null;

    /**
     * Posted by onResendStarted to hide the resend-success tip after two seconds and bring back
     * the resend button.
     */
    private final class HideRunnable implements Runnable {
        @Override
        public void run() {
            stopCountdown();
        }
    }

    /**
     * Each run shows the current value, decrements it and reposts itself one second later.
     * Starting at 60 it shows 60, 59 … 1; the next run finds 0 and calls stopCountdown, about 60
     * seconds after startCountdown.
     */
    private final class CountdownRunnable implements Runnable {
        private int secondsLeft = RESEND_COUNTDOWN_SECONDS;

        @Override
        public void run() {
            if (secondsLeft <= 0) {
                stopCountdown();
            } else {
                // Stops silently once stopCountdown or onDestroyView has cleared the field, or
                // when the fragment has no context, because getResources would throw while
                // detached.
                if (countdownTask == null || getContext() == null) {
                    return;
                }
                resendView.setText(
                        getResources().getString(R.string.verification_code_resend_delay,
                                Integer.valueOf(secondsLeft)));
                secondsLeft--;
                handler.postDelayed(this, 1000);
            }
        }
    }

    private boolean isSignInMode() {
        return this.type == TYPE_SIGN_IN;
    }

    /**
     * True only in sign-in mode with a non-empty KEY_CODE argument. Such a session opens on
     * PAGE_SIGN_UP_EMAIL, and onBackPressed does not step through pages for it.
     */
    private boolean hasCodeArg() {
        return isSignInMode() && !TextUtils.isEmpty(getArguments().getString(KEY_CODE));
    }

    private boolean isSignUpMode() {
        return this.type == TYPE_SIGN_UP;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts pessimistic, so any path below that does not explicitly accept the arguments (for
        // example an unknown type) leaves the page to close itself.
        this.argsInvalid = true;

        Bundle args = getArguments();
        // A missing bundle is replaced by an empty one, so every read below returns its default
        // instead of failing.
        if (args == null) {
            args = new Bundle();
        }
        this.type = args.getInt(KEY_TYPE);
        this.qrToken = args.getString(KEY_QR_TOKEN);
        String signUpToken = args.getString(KEY_SIGNUP_TOKEN);
        domain = args.getString(KEY_DOMAIN);
        code = args.getString(KEY_CODE);
        normalUser = args.getBoolean(KEY_IS_NORMAL_USER, false);
        String account = args.getString(KEY_ACCOUNT);
        boolean isPhone = args.getBoolean(KEY_IS_PHONE, false);

        String objectId = args.getString(KEY_USER_ID);
        String itemId = args.getString(KEY_USER_ITEM_ID);
        // Both ids are needed to rebuild the member. When present, its email, phone and
        // normal-user flag override the separate account arguments.
        if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(itemId)) {
            this.userItem = new GroupMember(objectId, itemId);
            accountValue = this.userItem.getEmail();
            phoneValue = this.userItem.getPhoneNumber();
            normalUser = userItem.isNormalUser();
        }

        // Sign-in without a code is always accepted and starts from the account page. With a code,
        // it needs either a resolved member or an account string, which goes to phoneValue or
        // accountValue according to KEY_IS_PHONE.
        if (type == TYPE_SIGN_IN) { // for Sign In
            if (TextUtils.isEmpty(code)) { // no code, start from account page
                this.argsInvalid = false;
            } else {
                if (userItem != null) { // User info is already resolved
                    this.argsInvalid = false;
                } else if (TextUtils.isEmpty(account)) { // No any account info
                    this.argsInvalid = true;
                } else {
                    if (isPhone) {
                        phoneValue = account;
                        argsInvalid = false;
                    } else {
                        accountValue = account;
                        argsInvalid = false;
                    }
                }
            }
        } else if (type == TYPE_SIGN_UP) { // for Sign Up
            if (userItem != null) { // Contact is already resolved.
                normalUser = userItem.isNormalUser();
            }
            // Sign-up needs both the token and the resolved member; lacking either keeps
            // argsInvalid true.
            if (TextUtils.isEmpty(signUpToken) || userItem == null) { // No sign up token or contact info.
                this.argsInvalid = true;
            } else {
                this.argsInvalid = false;
            }
        }

        // Create presenter
        if (isSignInMode()) {
            // For sign-in, the QR token goes in the second slot for invited users and in the third
            // for normal users, with null in the other slot. The account is phoneValue or
            // accountValue, and both are still null here when no code was given and no member was
            // resolved.
            presenter = new AvatarResolver(domain,
                    !normalUser ? qrToken : null,
                    normalUser ? qrToken : null, // Normal user QR token
                    isPhone ? phoneValue : accountValue,
                    isPhone);
        } else {
            presenter = new AvatarResolver(domain, signUpToken, userItem, qrToken);
        }
        presenter.init(null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.view_account_login, container, false);
        // The choice follows MeetLinkBuilder.isEnabled(), the same switch that picks the toolbar
        // colour, the page backgrounds and whether logos show.
        final int backgroundColorRes = MeetLinkBuilder.isEnabled()
                ? R.color.l_dark_4 : R.color.l_white_1;
        root.setBackgroundColor(getResources().getColor(backgroundColorRes));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final androidx.fragment.app.FragmentActivity activity = getActivity();
        // Returns before any view is bound and before attachView, so the presenter never reports
        // to this view and every view field stays null.
        if (this.argsInvalid) {
            Log.w(TAG, "Illegal arguments, exit this page!");

            if (activity != null) {
                activity.onBackPressed();
            }
            return;
        }

        toolbar = view.findViewById(R.id.wltoolbar);
        toolbar.setNavigationOnClickListener(v -> goBack(activity, v));
        final int toolbarBackgroundColorRes = MeetLinkBuilder.isEnabled()
                ? R.color.l_dark_4 : R.color.l_white_1;
        toolbar.setBackgroundColor(getResources().getColor(toolbarBackgroundColorRes));

        final ImageView logoImage = view.findViewById(R.id.iv_logo);
        // On Android 10 and later, force-dark is turned off for the logo so the system does not
        // recolour it. In dark mode the dark image is set explicitly instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            logoImage.setForceDarkAllowed(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && AndroidUtils.isDarkMode(getActivity())) {
            logoImage.setImageResource(R.drawable.moxo_logo_dark);
        }
        logoImage.setVisibility(MeetLinkBuilder.isEnabled() ? View.VISIBLE : View.GONE);

        viewFlipper = view.findViewById(R.id.pages_flipper);

        // Account Page
        applyBackground(view.findViewById(R.id.page_account));
        applyLogoView(view.findViewById(R.id.logo_page_account));

        hintView = view.findViewById(R.id.tv_hint);
        accountLayout = view.findViewById(R.id.account_input_panel);
        accountInput = view.findViewById(R.id.accountInput);
        // Typing hides any earlier hint and enables Next only for a trimmed string that
        // StringUtils.isEmail accepts.
        accountInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                hintView.setVisibility(View.GONE);
                nextButton.setEnabled(StringUtils.isEmail(s.toString().trim()));
            }
        });
        phoneNumberView = view.findViewById(R.id.phoneNumber);
        phoneNumberView.setFragmentManager(getParentFragmentManager());
        phoneNumberView.setPhoneNumberWatcher(
                this::onPhoneNumberChanged
        );
        emailPhoneSwitch = view.findViewById(R.id.switch_btn);
        nextButton = view.findViewById(R.id.btn_next);
        // Next stays disabled until the active input is valid. The email watcher,
        // onPhoneNumberChanged and switchInputMode each re-evaluate it.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this::onNextClicked);
        emailPhoneSwitch.setOnSelectedListener(
                isPhone -> switchInputMode(isPhone)
        );
        // The presenter decides which input shows first and whether the user may switch. The
        // switch's selection is synced with that default, because onNextClicked reads it to choose
        // between phone and email.
        accountLayout.setVisibility(presenter.isPhoneDefault() ? View.GONE : View.VISIBLE);
        phoneNumberView.setVisibility(presenter.isPhoneDefault() ? View.VISIBLE : View.GONE);
        emailPhoneSwitch.setVisibility(presenter.isPhoneSwitchEnabled() ? View.VISIBLE : View.GONE);
        emailPhoneSwitch.setPhoneSelected(presenter.isPhoneDefault());

        // Code Page
        applyBackground(view.findViewById(R.id.page_code));
        applyLogoView(view.findViewById(R.id.logo_page_code));

        resendView = view.findViewById(R.id.tv_reset_timer);
        descriptionView = view.findViewById(R.id.tv_title);
        verifyCodeView = view.findViewById(R.id.et_verification_code);
        verifyCodeView.setFocusable(true);
        verifyCodeView.setOnChildFocusChangeListener(
                this::onVerifyFocusChanged
        );
        verifyCodeView.setOnCodeChangeListener(
                this::onCodeChanged
        );
        loadingView = view.findViewById(R.id.loading_view);
        codeErrorView = view.findViewById(R.id.tv_error);
        resendButton = view.findViewById(R.id.btn_resend);
        resendButton.setOnClickListener(this::onResendClicked);
        resendSuccessView = view.findViewById(R.id.verification_resend_success);

        // User Found Page
        applyBackground(view.findViewById(R.id.page_user_found));
        applyLogoView(view.findViewById(R.id.logo_page_user_found));
        // The continue button on this page leads to PAGE_SIGN_UP_EMAIL, whose showPage branch
        // fills the sign-up fields.
        view.findViewById(R.id.btn_continue).setOnClickListener(this::onContactClicked);

        // Sign Up Detail Page
        applyBackground(view.findViewById(R.id.page_sign_up_detail));
        applyLogoView(view.findViewById(R.id.logo_page_sign_up_detail));

        // One listener serves both the password view and the confirm input; onEditorAction decides
        // where focus moves.
        final TextView.OnEditorActionListener keyboardListener = (v, actionId, event) ->
                onEditorAction(v, actionId, event);

        passwordTitleView = view.findViewById(R.id.tv_sign_up_title);
        passwordLayout = view.findViewById(R.id.password_input_panel);
        passwordInput = view.findViewById(R.id.passwordInput);
        passwordView = view.findViewById(R.id.password_view);
        passwordView.setHintText(AppContext.getString(R.string.Your_new_Belrazo_account_password));
        passwordView.setPasswordVisibilityToggleEnabled(presenter.isPasswordToggleEnabled());
        passwordView.setOnEditorActionListener(keyboardListener);
        confirmLayout = view.findViewById(R.id.confirm_password_input_panel);
        confirmInput = view.findViewById(R.id.confirmPasswordInput);
        confirmInput.setOnEditorActionListener(keyboardListener);
        // Any edit clears the confirm field's error, and so does focusing it below.
        confirmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirmLayout.setErrorEnabled(false);
                confirmLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        confirmInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    confirmLayout.setErrorEnabled(false);
                    confirmLayout.setError(null);
                }
            }
        });

        rememberLayout = view.findViewById(R.id.app_keod_input_panel);
        nameInput = view.findViewById(R.id.nameInput);
        signUpButton = view.findViewById(R.id.btn_sign_up);
        signUpButton.setOnClickListener(this::onSignUpClicked);

        // Email/Phone Not Found Page
        applyBackground(view.findViewById(R.id.page_account_not_found));
        applyLogoView(view.findViewById(R.id.logo_page_account_not_found));

        termsView = view.findViewById(R.id.terms_of_service);
        skipButton = view.findViewById(R.id.btn_skip);

        // The terms text names the org when the presenter knows one, and uses the generic string
        // otherwise.
        final String orgName = presenter.getOrgName();
        if (TextUtils.isEmpty(orgName)) {
            termsView.setText(R.string.No_profile_information_from_this_or_link);
        } else {
            termsView.setText(getString(R.string.No_profile_information_from_this_link, orgName));
        }

        // Invalid Company Page
        applyBackground(view.findViewById(R.id.page_invalid_company));
        applyLogoView(view.findViewById(R.id.logo_page_invalid_company));

        view.findViewById(R.id.btn_contact)
                .setOnClickListener(v -> openContactUs(activity, v));

        // Sign-up mode and sign-in with a code both open on PAGE_SIGN_UP_EMAIL; plain sign-in
        // opens on the account page.
        if (isSignUpMode()) {
            showPage(PAGE_SIGN_UP_EMAIL);
        } else if (hasCodeArg()) {
            showPage(PAGE_SIGN_UP_EMAIL);
        } else {
            showPage(PAGE_SIGN_IN_ACCOUNT);
        }

        // Attaching comes last so that presenter callbacks find every page bound. loadOrg is given
        // the domain even when it is null.
        presenter.attachView(this);
        presenter.loadOrg(domain);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every pending post, including the 1.5 second delayed page switches, so none of
        // them touch views after those views are gone. Clearing countdownTask also stops a
        // CountdownRunnable already in flight.
        handler.removeCallbacksAndMessages(null);
        if (countdownTask != null) {
            handler.removeCallbacks(countdownTask);
            countdownTask = null;
        }
    }

    private void applyBackground(View rootView) {
        if (MeetLinkBuilder.isEnabled()) {
            rootView.setBackgroundResource(R.drawable.img_bg);
        } else {
            rootView.setBackgroundColor(getResources().getColor(R.color.l_white_1));
        }
    }

    private void applyLogoView(MXCompoundedLeftLogoView logoView) {
        // Shows the domain as the logo text, or the default domain when no domain was given;
        // without MeetLinkBuilder.isEnabled() the logo is hidden.
        if (MeetLinkBuilder.isEnabled()) {
            final boolean isSystemCompany = TextUtils.isEmpty(domain);
            final String logoText = isSystemCompany ? MepClientInternal.getDefaultDomain() : domain;
            logoView.setupLogo(false, true, logoText);
        } else {
            logoView.setVisibility(View.GONE);
        }
    }

    /**
     * 调转到指定 layout 的 page. 注意这里的 page index 顺序为从左到右.
     *
     * @param index page layout 的 index, 顺序为从左到右
     */
    private void showPage(int index) {
        viewFlipper.setDisplayedChild(index);
        // The account page discards everything resolved in an earlier attempt and restores
        // normalUser from the arguments, so a new email or phone starts clean.
        if (index == PAGE_SIGN_IN_ACCOUNT) {
            setNavigationVisible(true);
            userItem = null;
            accountValue = null;
            phoneValue = null;
            normalUser = getArguments().getBoolean(KEY_IS_NORMAL_USER, false);
        } else if (index == PAGE_SIGN_IN_CODE) {
            setNavigationVisible(true);

            final String account;
            // The message names where the code went: the formatted stored phone, else the phone
            // view's international form, else the email from getAccountText. Old digits and errors
            // are then cleared.
            if (presenter.isPhoneAccount()) {
                if (!TextUtils.isEmpty(phoneValue)) {
                    account = PhoneFormatUtils.formatPhoneNumber(phoneValue);
                } else {
                    account = phoneNumberView.getInternationalNumber();
                }
            } else {
                account = getAccountText();
            }
            final String description = getResources().getString(R.string.verification_code_sent,
                    account);
            descriptionView.setText(description);
            clearCodeInput();
        } else if (index == PAGE_SIGN_UP_EMAIL) {
            setNavigationVisible(false);

            showPasswordError(false, null);

            // In sign-up mode the identity field shows the resolved email, or else the member's
            // formatted phone number. In other modes it is hidden.
            if (isSignUpMode()) {
                passwordTitleView.setText(R.string.Create_a_Belrazo_account);

                passwordLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(accountValue)) {
                    passwordLayout.setHint(getResources().getString(R.string.Your_new_email_address));
                    passwordInput.setText(accountValue);
                } else if (!TextUtils.isEmpty(phoneValue)) {
                    passwordLayout.setHint(getResources().getString(R.string.Your_new_phone_number));
                    passwordInput.setText(PhoneFormatUtils.getFormattedPhoneNumber(userItem));
                }
            } else {
                passwordTitleView.setText(R.string.Create_password_for_your_account);

                passwordLayout.setVisibility(View.GONE);
            }

            if (userItem != null) {
                // The cap is the larger of the member's name length and min_password_length, so
                // the prefilled name always fits. For example, a 12-character name with a resource
                // value of 8 gives a cap of 12.
                int maxLength = Math.max(userItem.getName().length(),
                        getResources().getInteger(R.integer.min_password_length));
                confirmInput.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(maxLength)
                });
                confirmInput.setText(userItem.getName());
                nameInput.setText(userItem.getAppKey());
                // Managed members may edit the name only when the presenter allows it; everyone
                // else always can.
                if (userItem.isManaged()) {
                    boolean enabled = presenter.canEditName();
                    confirmLayout.setEnabled(enabled);
                } else {
                    confirmLayout.setEnabled(true);
                }
            } else {
                confirmInput.setText("");
                nameInput.setText("");
                confirmLayout.setEnabled(true);
            }

            // The app key field is shown only for normal users.
            rememberLayout.setVisibility(normalUser ? View.VISIBLE : View.GONE);

            passwordView.reset();
        } else {
            setNavigationVisible(true);
        }
    }

    /**
     * Goto code page.
     */
    @Override
    public void showAccountPage() {
        showPage(PAGE_SIGN_IN_CODE);
    }

    /**
     * Goto error page.
     */
    @Override
    public void showErrorPage() {
        showPage(PAGE_INVALID_ORG);
    }

    private void setNavigationVisible(boolean show) {
        if (show) {
            toolbar.setNavigationIcon(R.drawable.ic_wlback);
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    /**
     * Finish this page.
     */
    @Override
    public void finishActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.finish();
    }

    /**
     * Show a sign in error dialog
     */
    @Override
    public void showErrorDialog() {
        final androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        new AlertDialogBuilder(activity)
                .setTitle(R.string.Error)
                .setMessage(R.string.Cannot_sign_in)
                .setNegativeButton(R.string.CANCEL, null)
                .show();
    }

    /**
     * Dismiss current page
     */
    @Override
    public void dismissWithResult() {
        final androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            AndroidUtils.finishWithResult(activity, null);
        }
    }

    /**
     * Make count down effect when resending a verify code
     */
    @Override
    public void startCountdown() {
        // Every call starts a fresh runnable at 60 and shows the timer in place of the resend
        // button and the success tip.
        countdownTask = new CountdownRunnable();
        handler.post(countdownTask);

        resendView.setVisibility(View.VISIBLE);
        resendSuccessView.setVisibility(View.GONE);
        resendButton.setVisibility(View.GONE);
    }

    /**
     * Stop starting effect of resending a verify code
     */
    @Override
    public void stopCountdown() {
        // Cancels whichever runnable is pending, then restores the idle state: timer and tip
        // hidden, resend button shown and enabled.
        if (countdownTask != null) {
            handler.removeCallbacks(countdownTask);
            countdownTask = null;
        }

        resendView.setVisibility(View.GONE);
        resendSuccessView.setVisibility(View.GONE);
        resendButton.setVisibility(View.VISIBLE);
        resendButton.setEnabled(true);
    }

    /**
     * Show a dialog to confirm user logout if he is already logged in when trying to login with another account
     */
    @Override
    public void showLogoutDialog() {
        final androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        new AlertDialogBuilder(activity)
                .setTitle(R.string.Already_logged_in)
                .setMessage(R.string.You_have_already_logged_into)
                .setPositiveButton(R.string.Log_out, (dialog, which) -> onLogoutConfirmed(dialog, which))
                .show();
    }

    @Override
    public void doSignUp(boolean accepted) {
        final androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Logs in with the password from passwordView. The phone path is used when the sign-in
        // switch is on phone or a phone number was resolved; otherwise the email path is used.
        final FilesView filesView = new FilesView(activity);
        final String password = passwordView.getPassword();

        FilesView.Callback callback = new FilesView.Callback() {
            @Override
            public void onSuccess() {
                SignUpHelper.onSignUpSuccess(getArguments());
                MeetLinkBuilder.setSource("signup");
            }

            @Override
            public void onError(String errTitle, String errDescription, String errMessage, int pageIndexToShow) {
                showErrorDialog();
            }
        };

        boolean isPhone = (isSignInMode() && emailPhoneSwitch.isPhoneSelected())
                || !TextUtils.isEmpty(phoneValue);

        // The domain is stored in Preferences first and read back as the first argument of each
        // login call. The phone call passes 300 and the email call passes 100.
        Preferences.put(getContext(), "key_pref_app_base_domain", domain);
        if (isPhone) {
            filesView.login(
                    (String) Preferences.get(getContext(), "key_pref_app_base_domain", ""),
                    getPhoneText(),
                    password,
                    300,
                    callback);
        } else {
            filesView.login(
                    (String) Preferences.get(getContext(), "key_pref_app_base_domain", ""),
                    getAccountText(),
                    password,
                    100,
                    callback);
        }
    }

    /**
     * The fragment itself is the button listener. The answers arrive in onDialogPositive and
     * onDialogNegative, which act only on the "terms_of_service" tag used here.
     */
    final void showTermsDialog() {
        final androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        FragmentNavigator.hideKeyboard(activity);

        final LoadingDialog dialog = new LoadingDialog.Builder(activity)
                .setTitle(R.string.Terms)
                .setMessage(R.string.Please_read_and_confirm_terms)
                .setPositiveButton(R.string.I_already_read_and_confirmed, this)
                .setNegativeButton(getString(R.string.view_terms).toUpperCase(), this)
                .create();
        super.showDialog(dialog, "terms_of_service");
    }

    /**
     * Call this to clear the inputs in code page and get ready for a new inputs
     */
    @Override
    public void clearCodeInput() {
        // Re-enables entry and hides both the error line and the loading overlay that onCodeSent,
        // onUserFound or onAccountNotFound may have shown.
        verifyCodeView.clear();
        verifyCodeView.setEnabled(true);
        verifyCodeView.setErrorEnabled(false);
        codeErrorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Show a error message when verify certificated code error
     *
     * @param errorCode 100: verify failed; 200: verify code expired;
     */
    @Override
    public void onCodeError(int errorCode) {
        // Forgets the failed code so submitSignUp cannot reuse it. Codes other than 100 and 200
        // set no text, but still mark the input as failed and re-enable entry and resend.
        code = null;

        if (errorCode == 100) {
            codeErrorView.setText(R.string.Invalid_code);
            codeErrorView.setVisibility(View.VISIBLE);
        } else if (errorCode == 200) {
            codeErrorView.setText(R.string.Code_expired);
            codeErrorView.setVisibility(View.VISIBLE);
        }
        verifyCodeView.setErrorEnabled(true);
        verifyCodeView.setEnabled(true);
        resendButton.setEnabled(true);
    }

    /**
     * Show a loading state, then the result of sending the verify code
     *
     * @param sendSuccess if is true means sending verify code successfully, false otherwise
     */
    @Override
    public void onCodeSent(boolean sendSuccess) {
        // Locks code entry and resend behind the loading overlay. After 1.5 seconds,
        // showResendResult stops any countdown and, in sign-in mode, returns to the account page
        // with a hint reporting success or failure and Next disabled until the input changes.
        loadingView.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> showResendResult(sendSuccess), 1500);
        verifyCodeView.setEnabled(false);
        resendButton.setEnabled(false);
    }

    /**
     * Show some information   when try to send to code success
     * @param sendSuccess if is true means sending verify code successfully, false otherwise
     */
    private void showResendResult(boolean sendSuccess) {
        stopCountdown();

        if (isSignInMode()) {
            nextButton.setEnabled(false);

            hintView.setText(sendSuccess ? R.string.Code_sent : R.string.Send_code_failed);
            hintView.setVisibility(View.VISIBLE);

            showPage(PAGE_SIGN_IN_ACCOUNT);
        }
    }

    /**
     * Show the resend success tip for a short time.
     */
    @Override
    public void onResendStarted() {
        // Reuses countdownTask, so a stopCountdown before the two seconds elapse also cancels the
        // hide.
        countdownTask = new HideRunnable();
        handler.postDelayed(countdownTask, 2000);

        resendView.setVisibility(View.GONE);
        resendSuccessView.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.GONE);
    }

    @Override
    public void onAccountNotFound(String account, String domain) {
        // In sign-up mode a resolved email or phone is flagged as invalid on the identity field.
        // Without either, the not-found page opens with Skip wired to handleLogin. Sign-in with a
        // code, and direct sign-up, go straight to that page; otherwise it appears after the usual
        // 1.5 second loading delay.
        if (isSignUpMode()) { // Sign up
            if (!TextUtils.isEmpty(accountValue)) {
                showPasswordError(true, getString(R.string.Invalid_email_address));
            } else if (!TextUtils.isEmpty(phoneValue)) {
                showPasswordError(true, getString(R.string.Invalid_phone_number));
            } else {
                skipButton.setOnClickListener(v -> handleLogin(account, domain));
                showPage(PAGE_SIGN_UP_ACCOUNT);
            }
        } else if (hasCodeArg()) {
            skipButton.setOnClickListener(v -> handleLogin(account, domain));
            showPage(PAGE_SIGN_UP_ACCOUNT);
        } else {
            if (presenter.isDirectSignUp()) {
                skipButton.setOnClickListener(v -> handleLogin(account, domain));
                showPage(PAGE_SIGN_UP_ACCOUNT);
            } else {
                loadingView.setVisibility(View.VISIBLE);
                handler.postDelayed(() -> showSkipOption(account, domain), 1500);
                verifyCodeView.setEnabled(false);
                resendButton.setEnabled(false);
            }
        }
    }

    private void showSkipOption(String accountValue, String domain) {
        stopCountdown();

        // The account and domain captured by onAccountNotFound are bound into the Skip handler
        // here, after any countdown is stopped.
        skipButton.setOnClickListener(v -> handleLogin(accountValue, domain));
        showPage(PAGE_SIGN_UP_ACCOUNT);
    }

    private void handleLogin(String account, String domain) {
        final Bundle args = requireArguments();

        // The QR token is dropped when the normal-user argument is true; that argument defaults to
        // the current normalUser if absent.
        String code = this.qrToken;
        if (!TextUtils.isEmpty(code)
                && args.getBoolean(AccountLoginFragment.KEY_IS_NORMAL_USER, normalUser)) {
            code = null;
        }
        // Always null here, so both handlers below take their code-based navigation branches.
        final Uri deepLink = null;

        if (MeetLinkBuilder.isEnabled()) {
            handleExistingAccount(account, domain, code, deepLink);
        } else {
            handleSchemeLogin(account, domain, code, deepLink);
        }
    }

    /**
     * Show an account not found dialog with a retry action
     */
    @Override
    public void showRetryDialog(Runnable retry) {
        final androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        MXAlertDialog.showAlert(activity,
                getResources().getString(R.string.Account_not_found),
                getResources().getString(R.string.This_account_hasnot_setup),
                R.string.Try_Again,
                R.string.CANCEL, new MXAlertDialog.OnButtonClickListener() {
                    @Override
                    public void onNegativeClick() {
                    }

                    @Override
                    public void onPositiveClick() {
                        // Posting on a new Handler runs retry on a later pass of the looper, after
                        // the dialog's click handling has returned.
                        new Handler().post(retry);
                    }
                });
    }

    @Override
    public boolean onBackPressed() {
        // Page stepping applies only to plain sign-in; returning false hands the press back to the
        // activity. From the code page the countdown is stopped before going back. From page 3
        // with a resolved member, PAGE_SIGN_UP_DETAIL is shown instead. Every other page returns
        // to the account page.
        if (isSignInMode() && !hasCodeArg()) {
            final int currentPageIndex = viewFlipper.getDisplayedChild();
            if (currentPageIndex == 0) { // Back from Account page
                return false;
            } else if (currentPageIndex == 1) { // Back from Code page
                stopCountdown();
            } else if (currentPageIndex == 3) { // Back from sign up page
                if (userItem != null) {
                    showPage(PAGE_SIGN_UP_DETAIL);
                    return true;
                }
            }

            showPage(PAGE_SIGN_IN_ACCOUNT);
            return true;
        }
        return false;
    }

    @Override
    public void onDialogPositive(@NonNull LoadingDialog dialog) {
        super.onDialogPositive(dialog);
        final String tag = dialog.getTag();
        if ("terms_of_service".equals(tag)) {
            submitSignUp();
        }
    }

    /**
     * Triggered when user accepts the terms for sign up or tried to perform sign up
     */
    final void submitSignUp() {
        // The confirm input's text supplies the display name, split into first and last names, and
        // is also the second argument of each presenter call. The timezone comes from the TZID
        // string resource.
        final String password = passwordView.getPassword();
        final String confirmPassword = getTrimmedText(confirmInput);
        final String firstName = DisplayNameUtils.getFirstName(confirmPassword);
        final String lastName = DisplayNameUtils.getLastName(confirmPassword);
        final String timezone = getString(R.string.TZID);

        final String appkey = getTrimmedText(nameInput);

        // Sign-up mode uses the token-based call. A normal user also sends the app key. An invited
        // user sends the entered code instead.
        if (isSignUpMode()) { // Sign up
            presenter.signUp(password, confirmPassword, firstName, lastName, appkey, timezone);
        } else if (normalUser) { // Invite normal user
            presenter.signUpNormalUser(code, confirmPassword, firstName, lastName, appkey, password, timezone);
        } else {
            presenter.signUpInvitedUser(code, confirmPassword, firstName, lastName, password, timezone);
        }
    }

    @Override
    public void onDialogNegative(@NonNull LoadingDialog dialog) {
        super.onDialogNegative(dialog);
        final String tag = dialog.getTag();
        if ("terms_of_service".equals(tag)) {
            // Opens the terms URL only when one is available; this is the dialog's view-terms
            // button.
            final URL viewTermsURL = AppContext.getInstance().getTermsUrl();
            if (viewTermsURL != null) {
                FragmentNavigator.openUrl(getActivity(), viewTermsURL);
            }
        }
    }

    private void showPasswordError(boolean show, String error) {
        // Acts only when the requested state differs from the layout's current one, so repeated
        // calls neither stack drawables nor replace an error already shown.
        if (passwordLayout.isErrorEnabled() != show) {
            if (show) {
                passwordLayout.setErrorEnabled(true);
                passwordLayout.setError(error);

                // mutate gives this drawable its own state, so the colour filter does not tint
                // other users of the same resource. The LightingColorFilter multiplies by black
                // and adds red, painting the icon solid red while keeping its alpha.
                Drawable drawable = ResourcesCompat.getDrawable(getResources(),
                        R.drawable.ic_invitation_error, null).mutate();
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                drawable.setColorFilter(new LightingColorFilter(Color.BLACK,
                        getResources().getColor(R.color.l_red_4))); // Add Filter
                passwordInput.setCompoundDrawables(null, null, drawable, null);
            } else {
                passwordLayout.setErrorEnabled(false);
                passwordInput.setCompoundDrawables(null, null, null, null);
            }
        }
    }

    private void showShortPasswordDialog() {
        // Not cancelable, so the user must press Change password, which moves focus back to the
        // confirm input.
        final AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setTitle(R.string.Save_password)
                .setMessage(R.string.Password_too_short)
                .setPositiveButton(R.string.Change_password, (dialog, which) -> focusConfirmInput(dialog, which))
                .setCancelable(false);
        builder.show();
    }

    private void focusConfirmInput(DialogInterface dialog, int which) {
        confirmInput.requestFocusFromTouch();
    }

    private String getAccountText() {
        // A resolved email takes priority over whatever is typed in the account field.
        if (TextUtils.isEmpty(accountValue)) {
            return getTrimmedText(accountInput);
        } else {
            return accountValue;
        }
    }

    private String getPhoneText() {
        // A resolved phone takes priority over the number in the phone view, which is returned in
        // E.164 form.
        if (TextUtils.isEmpty(phoneValue)) {
            return phoneNumberView.getE164Number();
        } else {
            return phoneValue;
        }
    }

    private static String getTrimmedText(EditText v) {
        Editable str = v.getText();
        // An EditText without text yields an empty string instead of null.
        return str == null ? "" : str.toString().trim();
    }

    private boolean validateInputs() {
        // Hides the keyboard, then checks both fields without stopping at the first failure, so
        // every problem shows at once. Confirm text shorter than min_password_length opens the
        // short-password dialog.
        FragmentNavigator.hideKeyboard(getActivity());

        boolean validate = true;
        passwordView.hideError();
        if (!passwordView.isPasswordValid(passwordView.getPassword())) {
            passwordView.showError(true);
            validate = false;
        }

        confirmInput.clearFocus();
        if (getTrimmedText(confirmInput).length()
                < getResources().getInteger(R.integer.min_password_length)) {
            showShortPasswordDialog();
            validate = false;
        } else if (TextUtils.isEmpty(getTrimmedText(confirmInput))) {
            showLayoutError(confirmLayout);
            validate = false;
        }
        return validate;
    }

    private void showLayoutError(TextInputLayout layout) {
        // The four characters of "icon" are exactly the span range 0 to 4, and the warning image
        // replaces them, leaving the image, two spaces and the not-entered text.
        final String warningFormatter = "icon  %s";
        final String text = String.format(warningFormatter, AppContext.getString(R.string.Not_entered));
        final SpannableString s = new SpannableString(text);
        s.setSpan(new ImageSpan(getContext(), R.drawable.ic_input_warning, ImageSpan.ALIGN_BASELINE),
                0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        layout.setErrorEnabled(true);
        layout.setErrorTextAppearance(R.style.ClearTextInputError);
        layout.setError(s);
    }

    public static Bundle buildSignInArgs(String domain, String account, boolean phone, boolean normalUser,
                                         String code, String qrToken) {
        final Bundle args = new Bundle();
        // The domain is stored only when non-empty, so onCreate reads null for a missing one; code
        // and qrToken are stored even when null.
        if (!TextUtils.isEmpty(domain)) {
            args.putString(KEY_DOMAIN, domain);
        }
        args.putInt(KEY_TYPE, TYPE_SIGN_IN);

        args.putString(KEY_ACCOUNT, account);
        args.putBoolean(KEY_IS_PHONE, phone);

        // Sign in with user found in server without account info
        args.putBoolean(KEY_IS_NORMAL_USER, normalUser);
        args.putString(KEY_QR_TOKEN, qrToken);
        args.putString(KEY_CODE, code);
        return args;
    }

    public static Bundle buildUserArgs(String domain, GroupMember user, boolean isNormalUser, String qrToken) {
        final Bundle args = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            args.putString(KEY_DOMAIN, domain);
        }
        args.putInt(KEY_TYPE, TYPE_SIGN_IN);
        // Sign in with user found in server without account info
        args.putString(KEY_USER_ID, user.getObjectId());
        args.putString(KEY_USER_ITEM_ID, user.getId());
        args.putBoolean(KEY_IS_PHONE, isNormalUser); // == phone
        args.putString(KEY_CODE, qrToken);
        return args;
    }

    public static AccountLoginFragment newInstance(Bundle args) {
        // onCreate reads every key it needs from these arguments; bundles from buildSignInArgs or
        // buildUserArgs supply them.
        AccountLoginFragment fragment = new AccountLoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private static void goBack(androidx.fragment.app.FragmentActivity activity, View v) {
        if (activity != null) {
            // 直接调用 onBackPressed, 不用 finish。
            activity.onBackPressed();
        }
    }

    private void onPhoneNumberChanged(EditPhoneNumberView number) {
        // Mirrors the email watcher for the phone input: the hint is hidden and Next follows the
        // number's validity.
        hintView.setVisibility(View.GONE);
        nextButton.setEnabled(phoneNumberView.isValidNumber());
    }

    private void openContactUs(androidx.fragment.app.FragmentActivity activity, View view) {
        final Intent intent = ContactUsActivity.createIntent(activity, null);
        startActivity(intent);
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Next action is handled: from passwordInput focus moves to the password view,
        // and from et_name to the confirm input. Anything else is left to default handling.
        if (actionId != EditorInfo.IME_ACTION_NEXT) {
            return false;
        }
        final int id = v.getId();
        if (id == R.id.passwordInput) {
            passwordView.requestFocus();
            return true;
        } else if (id == R.id.et_name) {
            confirmInput.requestFocus();
            return true;
        }
        return false;
    }

    private void onNextClicked(View v) {
        // Phone requests a code for the E.164 number. For email, direct sign-up skips the code
        // step by handing the address to the presenter and opening PAGE_SIGN_UP_EMAIL; otherwise
        // an email code is requested.
        if (emailPhoneSwitch.isPhoneSelected()) {
            presenter.requestPhoneCode(phoneNumberView.getE164Number());
        } else {
            if (presenter.isDirectSignUp()) {
                presenter.setSignUpEmail(getTrimmedText(accountInput));
                showPage(PAGE_SIGN_UP_EMAIL);
            } else {
                presenter.requestEmailCode(getTrimmedText(accountInput));
            }
        }
    }

    private void switchInputMode(boolean phone) {
        // Each mode re-evaluates Next for its own input, so a valid email does not leave Next
        // enabled for an empty phone field.
        if (phone) {
            accountLayout.setVisibility(View.GONE);
            phoneNumberView.setVisibility(View.VISIBLE);
            nextButton.setEnabled(phoneNumberView.isValidNumber());
        } else {
            accountLayout.setVisibility(View.VISIBLE);
            phoneNumberView.setVisibility(View.GONE);
            nextButton.setEnabled(StringUtils.isEmail(getTrimmedText(accountInput)));
        }
    }

    private void onVerifyFocusChanged(boolean focused) {
        // Focusing the code input while it shows an error clears it, so retyping starts from an
        // empty code.
        if (focused && verifyCodeView.hasError()) {
            clearCodeInput();
        }
    }

    private void onCodeChanged(String old, String current) {
        codeErrorView.setVisibility(View.GONE);

        int count = current.length();
        // Verification starts when the length reaches verifyCodeView.getDigitCount(); with 6 boxes,
        // for example, the sixth digit sends it. Entry and resend stay locked until the presenter
        // answers.
        if (count != verifyCodeView.getDigitCount()) {
            code = null;
            verifyCodeView.setErrorEnabled(false);
        } else {
            code = current;
            verifyCodeView.setEnabled(false);
            resendButton.setEnabled(false);

            presenter.verifyCode(current);
        }
    }

    private void onResendClicked(View v) {
        // Disabled before the request so a second tap cannot send again; stopCountdown or
        // onCodeError re-enables it.
        resendButton.setEnabled(false);
        presenter.resendCode();
    }

    private void onContactClicked(View v) {
        showPage(PAGE_SIGN_UP_EMAIL);
    }

    private void onSignUpClicked(View v) {
        // Stops on any validation failure. Otherwise the org is fetched for the domain, or the
        // default domain when none was given, and UserInfoCallback continues with the terms dialog
        // or submitSignUp.
        if (validateInputs()) {
            showPasswordError(false, null);

            final String domain = TextUtils.isEmpty(this.domain)
                    ? MepClientInternal.getDefaultDomain() : this.domain;
            MepCoreManager.getInstance().getGroupManager().fetchOrg(domain, new UserInfoCallback(this));
        }
    }

    private void onLogoutConfirmed(DialogInterface dialogInterface, int i) {
        // After the logout is confirmed, a fresh code is requested for the same phone or email and
        // the code page is shown.
        if (presenter.isPhoneAccount()) {
            presenter.requestPhoneCode(getPhoneText());
        } else {
            presenter.requestEmailCode(getAccountText());
        }

        showAccountPage();
    }

    /**
     * Handles existing or new account
     */
    private void handleExistingAccount(String account, String domain, String code, Uri deepLink) {
        // With no stored account for this domain, navigation adds or logs into one depending on
        // multi-account support. When one exists and its email and phone equal account and domain,
        // the page closes if that domain is current. Otherwise MeetLinkBuilder.checkAccount
        // chooses among relogin, switch, same account and error. When they differ, an error dialog
        // offers a switch through confirmSwitchAccount.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final AccountEntity acc = AccountManager.getInstance().getAccount(this.domain);
        final OrgConfig orgConfig = presenter.getSession().getOrgConfig();
        if (acc == null) {
            if (MeetLinkBuilder.isMultiAccount()) {
                if (deepLink != null) {
                    MoxoSchemeActivity.navigateToAddAccount(this.domain, orgConfig,
                            account, domain, false, deepLink);
                } else {
                    MoxoSchemeActivity.navigateToTaskWithString(this.domain, orgConfig,
                            account, domain, code, false);
                }
            } else {
                if (deepLink != null) {
                    MoxoSchemeActivity.navigateToLogin(this.domain, orgConfig, deepLink, account, domain);
                } else {
                    MoxoSchemeActivity.navigateToLoginWithTask(this.domain, orgConfig, account, domain, code);
                }
            }
        } else {
            if (Objects.equals(acc.getEmail(), account) && Objects.equals(acc.getPhoneNumber(), domain)) {
                if (MeetLinkBuilder.isCurrentDomain(this.domain)) {
                    activity.finish();
                } else {
                    MeetLinkBuilder.checkAccount(activity, acc, new MeetLinkBuilder.AccountCheckCallback() {

                        @Override
                        public void onRelogin() {
                            MeetLinkBuilder.showReloginDialog(acc, (dialog, which) ->
                                    onNeutralClick(orgConfig, account, domain, code, dialog, which));
                        }

                        private void onNeutralClick(OrgConfig orgConfig, String account, String domain, String code, DialogInterface dialog, int which) {
                            // Only the neutral button of the relogin dialog proceeds, navigating
                            // with the final flag false.
                            if (which == DialogInterface.BUTTON_NEUTRAL) {
                                MoxoSchemeActivity.navigateToTaskWithString(AccountLoginFragment.this.domain, orgConfig, account, domain, code, false);
                            }
                        }

                        @Override
                        public void onSwitch() {
                            MeetLinkBuilder.showSwitchDialog(acc, (dialog, which) ->
                                    onPositiveClick(orgConfig, account, domain, code, dialog, which));
                        }

                        private void onPositiveClick(OrgConfig orgConfig, String account, String domain, String code, DialogInterface dialog, int which) {
                            // Only the positive button of the switch dialog proceeds, navigating
                            // with the final flag true.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                MoxoSchemeActivity.navigateToTaskWithString(AccountLoginFragment.this.domain, orgConfig, account, domain, code, true);
                            }
                        }

                        @Override
                        public void onSameAccount() {
                            activity.finish();
                        }

                        @Override
                        public void onCancel() {
                            MeetLinkBuilder.setSource(null);
                        }

                        @Override
                        public void onError(int reason, String reasonName) {
                            dismissWithResult();
                        }
                    });
                }
            } else {
                MoxoSchemeActivity.showErrorDialog(acc.getDisplayName(), (dialog, which) ->
                        confirmSwitchAccount(acc, orgConfig,
                                account, domain, code, dialog, which));
            }
        }
    }

    private void confirmSwitchAccount(AccountEntity acc, OrgConfig orgConfig, String account, String domain, String code, DialogInterface dialog, int which) {
        // Only the positive button switches; JoinCallback then navigates according to whether the
        // account was accepted, switched or created.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                AccountManager.getInstance().switchAccount(acc, new JoinCallback(this, orgConfig, account, domain, code));
                break;
            default:
                break;
        }
    }

    public void handleSchemeLogin(String account, String domain, String code, Uri deepLink) {
        // Without a logged-in session it goes straight to login with the task. If the current
        // user's email and phone equal account and domain, the page just closes. Otherwise an
        // error dialog offers to log out, and confirmSwitchDomain continues through
        // SignInCallback.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final OrgConfig orgConfig = presenter.getSession().getOrgConfig();
        if (!AppRegistry.isLoggedIn()) {
            if (deepLink != null) {
                MoxoSchemeActivity.navigateToLogin(this.domain, orgConfig, deepLink, account, domain);
            } else {
                MoxoSchemeActivity.navigateToLoginWithTask(this.domain, orgConfig, account, domain, code);
            }
        } else {
            User user = MyProfileInteractorImpl.getInstance().getCurrentUser();
            if (Objects.equals(user.getEmail(), account)
                    && Objects.equals(user.getPhoneNumber(), domain)) {
                activity.finish();
            } else {
                MoxoSchemeActivity.showErrorDialog(user.getDisplayName(),
                        (dialog, which) -> confirmSwitchDomain(orgConfig,
                                account, domain, code, dialog, which));
            }
        }
    }

    private void confirmSwitchDomain(OrgConfig orgConfig, String account, String domain, String code, DialogInterface dialog, int which) {
        // Any other button leaves the current session untouched.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            AppRegistry.logout(new SignInCallback(this,
                    orgConfig, account, domain, code));
        }
    }

    @Override
    public void onUserFound(GroupMember user) {
        // A member whose normal-user flag differs is not stored. After the 1.5 second delay,
        // showUserFoundPage sends it to the invalid-org page; a null member leads to
        // PAGE_SIGN_UP_EMAIL and a match to PAGE_SIGN_UP_DETAIL.
        if (user != null && user.isNormalUser() == normalUser) {
            userItem = user;
        }

        loadingView.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> showUserFoundPage(user), 1500);
        verifyCodeView.setEnabled(false);
        resendButton.setEnabled(false);
    }

    private void showUserFoundPage(GroupMember user) {
        stopCountdown();

        if (user == null) {
            showPage(PAGE_SIGN_UP_EMAIL);
        } else {
            if (user.isNormalUser() == normalUser) {
                showPage(PAGE_SIGN_UP_DETAIL);
            } else {
                showErrorPage();
            }
        }
    }

    @Override
    public void onPasswordRules(@NonNull ResponseData data) {
        // passwordView is bound in onViewCreated and stays null when the arguments were invalid,
        // so rules arriving then are ignored.
        if (passwordView != null) {
            passwordView.setPasswordRuleVos(data);
        }
    }

    /**
     * Leaves only onTextChanged for subclasses to write.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }

}
