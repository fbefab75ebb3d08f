/*
 * Collects a meeting password, guest name and email before joining a meeting that comes either as
 * a parcelled meeting binder or as a meeting link URI, and routes the join. The OK button
 * validates the fields and asks the JoinPresenter to load the session. The presenter answers
 * through the JoinView callbacks, and onMeetingLoaded hands the meeting to joinMeeting, which
 * picks direct join, waiting room, info dialog or the meeting info screen. The company login
 * button fetches an SSO option and opens either an SSO web start URI or onboarding with a
 * PendingTask. Waiting-user creation is observed through the waiting-room view model, and its
 * completion triggers another session load. meetingBinder, meetingUri and joinRequested are shared
 * by all of these paths.
 */
package meet.join;

import app.call.util.AvatarLoader;
import app.call.util.IntentHelper;
import app.call.util.MeetUtil;
import app.call.util.SsoViewModel;
import app.callbacks.WaitingStatus;
import app.model2.AppConfig;
import core.AppContext;
import resource.Resource;
import dialog.AlertDialogBuilder;
import feature.FeatureToggles;
import app.interactor.ResultCallback;
import meet.MeetLinkBuilder;
import meet.PendingTask;
import app.meetinglink.MeetingLinkUtils;
import app.model2.OrgConfig;
import app.model2.SessionRoster;
import app.model2.SsoOption;
import app.model2.UserBinder;
import base.BaseFragment;
import parcel.ParcelUtil;
import app.res.AppRegistry;
import app.res.MepClientInternal;
import app.call.util.SsoHelper;
import app.util2.AppManager;
import app.util2.BinderNavigator;
import app.util2.BinderUtil;
import app.util2.Preferences;
import app.util2.StringUtils;
import app.util2.ViewModelFactory;
import app.workspace.MepCoreManager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.SSOWebActivity;
import com.belrazo.mepwl.meet.MeetInfoActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import java.util.List;

import meeting.join.JoinMeetingViewModel;
import meeting.join.JoinParams;

/**
 * Acts as the JoinView the presenter reports to, and as the click listener for both the OK and
 * company login buttons.
 */
public class InfoInputFragment extends BaseFragment implements JoinView, View.OnClickListener {

    private final static String TAG = "InfoInputBeforeJoinMeetingFragment";

    /**
     * Created in onCreate, attached in onViewCreated, and detached and cleaned up in
     * onDestroyView, so it outlives each view only between those calls.
     */
    private JoinPresenter presenter;

    /**
     * Supplies the SSO option, org id and group object used by the company login path.
     */
    private SsoViewModel viewModel;

    /**
     * Fetches waiting-room rosters, creates waiting-room users and exposes the create state that
     * onRequestStateChanged observes.
     */
    private JoinMeetingViewModel waitingRoomViewModel;

    /**
     * Set from the "meet" argument and replaced by each reload in onMeetingLoaded when no join was
     * requested; when meetingUri is also set, the link still wins for session code and domain.
     */
    private UserBinder meetingBinder;

    private EditText passwordInput;
    private EditText nameInput;
    private EditText emailInput;

    private TextInputLayout passwordLayout;
    private TextInputLayout nameLayout;
    private TextInputLayout emailLayout;
    private TextView errorText;

    /**
     * Cached in onViewCreated; getDomain reads "domain" from it whenever there is no meeting link.
     */
    private Bundle arguments;
    /**
     * The "arg_uri" link: its host is used as the domain and its "sessioncode" query parameter as
     * the session code, ahead of the binder's own key.
     */
    private Uri meetingUri;

    /**
     * Both flags come from the arguments in onCreate and default to false; they decide the
     * password field and title visibility and which OK path a link-only meeting takes.
     */
    private boolean isPasswordEnabled = false;
    private boolean isWaitingRoomEnabled = false;
    /**
     * Flag indicating a join request was triggered by the user, so the loaded meeting is joined
     * right away.
     */
    private boolean joinRequested = false;

    /**
     * Sets no arguments, so on its own both flags stay false, neither meeting source is set and
     * the OK button does nothing.
     */
    public static InfoInputFragment newInstance() {
        return new InfoInputFragment();
    }


    /**
     * Builds the presenter and both view models before any view exists, so the view callbacks
     * below can use them; the view models are fragment-scoped through ViewModelProvider(this).
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new JoinPresenterImpl();
        viewModel = new ViewModelProvider(this).get(SsoViewModel.class);
        waitingRoomViewModel =
                new ViewModelProvider(this, ViewModelFactory.getInstance()).get(JoinMeetingViewModel.class);

        if (getArguments() != null) {
            isPasswordEnabled = getArguments().getBoolean("is_meeting_password_enabled", false);
            isWaitingRoomEnabled = getArguments().getBoolean("is_waiting_room_enabled", false);
        }
    }

    /**
     * Only inflates the layout; every view lookup and listener happens in onViewCreated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.info_input_before_join_meeting_fragment, container, false);
    }

    /**
     * Detaches first, mirroring the attachView in onViewCreated, then releases the presenter's
     * resources.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
        presenter.cleanup();
    }

    /**
     * onViewCreated runs before onStart, so a binder from the arguments is already set and its
     * session is loaded on the first start and again on every return; with joinRequested still
     * false, onMeetingLoaded only refreshes meetingBinder.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (meetingBinder != null) {
            String sessionCode = meetingBinder.getMeetSessionKey();
            presenter.joinSession(sessionCode, null);
        }
    }

    /**
     * Attaches the view, binds the fields, reads the meeting source from the arguments, sets
     * visibility and hints from the flags and login state, then starts observing waiting-user
     * creation.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        presenter.attachView(this);

        if (!AppRegistry.isLoggedIn()) {
            MepCoreManager.getInstance().getAclManager().reset();
        }
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_cancel_24_default);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });
        arguments = getArguments();

        passwordInput = view.findViewById(R.id.meeting_password_input);
        passwordLayout = view.findViewById(R.id.passwordLayout);


        nameInput = view.findViewById(R.id.name_input);
        nameLayout = view.findViewById(R.id.meeting_user_name_input);

        emailInput = view.findViewById(R.id.meeting_user_email_input);
        emailLayout = view.findViewById(R.id.emailLayout);
        errorText = view.findViewById(R.id.error_message);

        Button btnOk = view.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(this);
        Button btnCompanyLogin = view.findViewById(R.id.btn_company_log_in);
        btnCompanyLogin.setOnClickListener(this);

        Group group = view.findViewById(R.id.buttonGroup);
        TextView titleText = view.findViewById(R.id.title);
        ImageView logoImage = view.findViewById(R.id.avatar);

        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AvatarLoader.openBrowser(
                        getHostActivity(), false);
            }
        });

        // Typing a name clears any name error set by validateAndJoin, createWaitingUser or
        // joinMeeting.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (nameLayout.isErrorEnabled()) {
                    nameLayout.setError(null);
                    nameLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Typing a password clears both the field error and the general error text shown by
        // showErrorMessage.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwordLayout.isErrorEnabled()) {
                    passwordLayout.setError(null);
                    passwordLayout.setErrorEnabled(false);
                }
                errorText.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The dark hero image is used only on Android 10 or later with dark mode on.
        if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && com.belrazo.binder.ui.util.AndroidUtils.isDarkMode(getContext())) {
            logoImage.setImageResource(R.drawable.ic_meeting_hero_dark);
        }

        // Both sources can be present; the binder supplies the title and meeting flags, while the
        // link, if present, supplies the session code and domain.
        if (arguments != null) {
            if (arguments.containsKey("meet")) {
                UserBinderVO binderVO =
                        ParcelUtil.unwrap(
                                arguments.getParcelable("meet"));
                meetingBinder = binderVO.toUserBinder();
            }
            if (arguments.containsKey("arg_uri")) {
                meetingUri = arguments.getParcelable("arg_uri");
            }
        }
        if (meetingBinder != null) {
            String title = meetingBinder.getDisplayName();
            if (!TextUtils.isEmpty(title)) {
                titleText.setText(title);
            }
        } else if (meetingUri != null) {
            titleText.setVisibility(View.GONE);
        }

        // Runs after the block above and overrides it: the title is hidden whenever a password or
        // waiting room is enabled and shown otherwise, including for a link-only meeting.
        if (isPasswordEnabled || isWaitingRoomEnabled) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
        }
        passwordLayout.setVisibility(isPasswordEnabled ? View.VISIBLE : View.GONE);
        // Logged-in users see only the password field, when it is enabled, with a PIN hint; the
        // name, email and company login group are hidden because those values are not required for
        // them.
        if (AppRegistry.isLoggedIn()) {
            nameLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            group.setVisibility(View.GONE);

            passwordLayout.setHint(getResources().getString(R.string.RC_HINT_ENTER_BELRAZO_PIN));
        } else {
            passwordLayout.setHint(getResources().getString(R.string.RC_HINT_ENTER_PASSWORD));
        }

        // When a password is asked for, name and email hints read as optional; otherwise the plain
        // hints are used.
        if (passwordLayout.getVisibility() == View.VISIBLE) {
            nameLayout.setHint(getResources().getString(R.string.RC_HINT_YOUR_NAME_OPTIONAL));
            emailLayout.setHint(getResources().getString(R.string.RC_HINT_YOUR_EMAIL_OPTIONAL));
        } else {
            nameLayout.setHint(getResources().getString(R.string.RC_HINT_YOUR_NAME));
            emailLayout.setHint(getResources().getString(R.string.RC_HINT_YOUR_EMAIL));
        }
        // Initializes the presenter with no data and attaches this view again after the earlier
        // attachView.
        if (presenter != null) {
            presenter.initialize(null);
            presenter.attachView(this);
        }
        // Completion of waiting-user creation feeds onRequestStateChanged, which reloads the
        // session so the join can continue.
        observeMeetingState();
    }

    /**
     * For a known binder, a meeting that passes MeetUtil.canEditMeet is validated and loaded
     * first; any other meeting is joined straight away with the current binder. For a link-only
     * meeting, the password flag wins over the waiting-room flag, and with neither flag set OK
     * does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            if (meetingBinder != null) {
                if (MeetUtil.canEditMeet(meetingBinder)) {
                    // Makes the load started by validateAndJoin end in a join rather than a plain
                    // refresh; nothing shown resets it, so later loads, such as the one from
                    // onStart, also join.
                    joinRequested = true;
                    validateAndJoin();
                } else {
                    joinMeeting(meetingBinder);
                }
            } else if (meetingUri != null) {
                if (isPasswordEnabled) {
                    validateAndJoin();
                } else if (isWaitingRoomEnabled) {
                    createWaitingUser();
                }
            }
        } else if (v.getId() == R.id.btn_company_log_in) {
            final String domain = getDomain();
            // Progress is hidden in both callbacks, after the next screen has been started.
            showProgress();
            viewModel.fetchSsoOption(
                    domain,
                    new ResultCallback<app.model2.SsoOption>() {
                        @Override
                        public void onSuccess(app.model2.SsoOption ssoOption) {
                            // Only login type 3 takes the web SSO path, building a start URI from
                            // the org id, the IdP id and the meeting link recovered from the
                            // arguments; every other type goes to onboarding with a PendingTask
                            // carrying the link and any binder.
                            if (SsoHelper.getLoginType(ssoOption)
                                    == 3) {
                                Uri meetingLink =
                                        MeetingLinkUtils.getMeetingUri(
                                                arguments);
                                Uri uri = buildSsoLoginUri(domain, viewModel.getOrgId(), ssoOption.internalIdpId, meetingLink);

                                openSsoLogin(getContext(), uri);
                            } else {
                                PendingTask pendingTask =
                                        new PendingTask(
                                                200,
                                                meetingUri);
                                pendingTask.setDomain(domain);
                                if (meetingBinder != null) {
                                    pendingTask.setMeeting(meetingBinder);
                                }
                                startOnboardingFlow(
                                        InfoInputFragment.this.getContext(),
                                        domain,
                                        viewModel
                                                .getGroupObject()
                                                .getOrgConfig(),
                                        pendingTask,
                                        ssoOption);
                            }
                            hideProgress();
                        }

                        // On failure, onboarding still starts, but with no org config or SSO
                        // option, so the domain and pending meeting are not lost.
                        @Override
                        public void onError(int errorCode, String message) {
                            PendingTask pendingTask =
                                    new PendingTask(
                                            200,
                                            meetingUri);
                            pendingTask.setDomain(domain);
                            if (meetingBinder != null) {
                                pendingTask.setMeeting(meetingBinder);
                            }
                            startOnboardingFlow(
                                    InfoInputFragment.this.getContext(),
                                    domain,
                                    null,
                                    pendingTask,
                                    null);
                            hideProgress();
                        }
                    });
        }
    }

    @Override
    public void closeScreen() {
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    /**
     * Returns the link host when a link exists, otherwise the "domain" argument, which can be
     * null.
     */
    private String getDomain() {
        return meetingUri != null ? meetingUri.getHost() : arguments.getString("domain");
    }

    /**
     * Both getters trim, so a name made only of spaces counts as empty in the validation checks.
     */
    private String getPassword() {
        return passwordInput.getText().toString().trim();
    }

    private String getUserName() {
        return nameInput.getText().toString().trim();
    }

    /**
     * Returns the trimmed email only when StringUtils.isEmail accepts it; anything else becomes
     * null and is passed on without reporting an error.
     */
    private String getEmail() {
        return StringUtils.isEmail(emailInput.getText().toString().trim()) ? emailInput.getText().toString().trim() : null;
    }

    /**
     * Clears the password error state.
     */
    private void clearPasswordError() {
        if (passwordLayout.isErrorEnabled()) {
            passwordLayout.setError(null);
            passwordLayout.setErrorEnabled(false);
        }
    }

    /**
     * Hides the general error text so that only the field-level password error shows.
     */
    @Override
    public void showPasswordError() {
        errorText.setVisibility(View.GONE);
        passwordLayout.setErrorEnabled(true);
        passwordLayout.setError(getResources().getString(R.string.RC_MSG_INCORRECT_MEETING_PASSWORD));
    }

    /**
     * Handles meeting loading.
     * If the join button triggered the load, initiates the join flow; otherwise stores the meeting
     * for later use, or joins it when it was opened from a meeting link.
     *
     * @param meeting The loaded meeting object.
     */
    @Override
    public void onMeetingLoaded(@NonNull UserBinder meeting) {
        hideProgress();
        errorText.setVisibility(View.GONE);
        clearPasswordError();

        // Checked first so an explicit OK tap always joins; a link-only meeting reaches this
        // method from validateAndJoin or from the waiting-user COMPLETED state, so it also joins.
        if (joinRequested) {
            joinMeeting(meeting);
        } else if (meetingBinder != null) {
            meetingBinder = meeting;
        } else if (meetingUri != null) {
            joinMeeting(meeting);
        }
    }

    /**
     * Handles errors reported while loading a meeting.
     *
     * @param errorCode The error code returned by the server.
     */
    @Override
    public void onMeetingError(int errorCode) {
        hideProgress();
        // Error code 60050 shows the invalid meeting ID or code text; every other code is reported
        // as a wrong password on the field.
        if (errorCode == 60050) {
            showErrorMessage();
        } else {
            showPasswordError();
        }
    }

    @Override
    public void showErrorMessage() {
        // Clears the field error first so the general message replaces it, not adds to it.
        clearPasswordError();
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(R.string.msg_invalid_meeting_id_or_code);
    }

    /**
     * Displays a join error and dismisses the hosting activity when the user confirms.
     *
     * @param errorCode The server-provided error code.
     * @param message   The server-provided error message.
     */
    @Override
    public void showJoinError(int errorCode, String message) {
        // Only code 106 gets the maximum-participants text; any other code shows the generic
        // error, and the return button finishes the host activity.
        String msg = errorCode == 106
                ? AppContext.getString(R.string.msg_meeting_max_participants_reached)
                : AppContext.getString(R.string.msg_unknown_error);
        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        builder.withMessage(msg).setPositiveButton(R.string.return_, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getHostActivity() != null) {
                    getHostActivity().finish();
                }
            }
        });
        builder.showDialog();
    }

    /**
     * Displays a message indicating meeting is unavailable.
     */
    @Override
    public void showMeetingUnavailable() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        // Unlike showJoinError, the return button has no listener, so the dialog closes and the
        // screen stays open.
        builder.withMessageRes(R.string.error_invalid_meeting)
                .setPositiveButton(R.string.return_, null);
        builder.showDialog();
    }

    /**
     * Joins the meeting of the specified binder with the entered details.
     */
    private void joinMeeting(UserBinder binder) {
        // A link's "sessioncode" is used even when a binder is also known; the binder's key is
        // used only without a link.
        String sessionCode;
        if (meetingUri != null) {
            sessionCode = meetingUri.getQueryParameter("sessioncode");
        } else {
            sessionCode = binder.getMeetSessionKey();
        }
        String userName = getUserName();
        String email = getEmail();
        String password = getPassword();
        String domain = getDomain();

        // A known meeting needs a user name before joining.
        if (meetingBinder != null && !AppRegistry.isLoggedIn() && TextUtils.isEmpty(userName)) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getResources().getString(R.string.RC_MSG_INVALID_MEETING_USERNAME));
            return;
        }

        // For logged-out users with MeetLinkBuilder enabled, the link's domain becomes the app's
        // domain before any join request is sent.
        if (!AppRegistry.isLoggedIn() && MeetLinkBuilder.isEnabled() && !TextUtils.isEmpty(domain)) {
            AppRegistry.setDomain(
                    domain, AppConfig.getConfig());
        }

        boolean isInvited = MeetUtil.isCurrentUserParticipant(binder);
        boolean isPrivateMeeting = MeetUtil.canDeleteMeet(binder);
        boolean isPasswordMeeting = MeetUtil.canEditMeet(binder);
        boolean isWaitingRoomEnabled = binder.isWaitingRoomEnabled();
        Log.d(TAG, "joinMeet, domain={}, sessionCode={}, isInvited={}, isPrivateMeeting={}, "
                        + "isPasswordMeeting={}, isWaitingRoomEnabled={}",
                domain,
                sessionCode,
                isInvited,
                isPrivateMeeting,
                isPasswordMeeting,
                isWaitingRoomEnabled);

        // The order decides overlapping cases: a participant joins even when canDeleteMeet is
        // true, a non-participant of such a meeting only gets the info dialog, and the roster
        // check runs only when neither the participant nor the canEditMeet test applies.
        if (isInvited) {
            doJoinMeeting(domain, binder, sessionCode, userName, email, password);
        } else if (isPrivateMeeting) {
            MeetingLinkUtils.showInfoDialog(getContext());
        } else if (isPasswordMeeting) {
            doJoinMeeting(domain, binder, sessionCode, userName, email, password);
        } else if (isWaitingRoomEnabled) {
            // The roster chosen by MeetUtil.findHost decides the outcome: none creates a
            // waiting-room user, whose completion is observed; pending opens the waiting room;
            // approved joins; blocked shows a dialog that finishes the host. Any other status does
            // nothing, and a fetch error is only logged.
            waitingRoomViewModel.fetchWaitingRoomUsers(
                    binder.getInnerBoard().getBoardId(),
                    new ResultCallback<List<SessionRoster>>() {
                        @Override
                        public void onSuccess(List<SessionRoster> rosters) {
                            SessionRoster myRoster = MeetUtil.findHost(rosters);
                            Log.d(TAG,
                                    "myRoster = {}, "
                                            + "waitingStatus={}",
                                    myRoster,
                                    myRoster != null ?
                                            myRoster.getWaitingUserStatus() : null);

                            if (myRoster == null) {
                                // Uses binder.getBoardId, while the roster fetch above uses the
                                // inner board's id.
                                waitingRoomViewModel.createWaitingRoomUser(
                                        binder.getBoardId(),
                                        userName,
                                        email);
                            } else if (myRoster.getWaitingUserStatus()
                                    == WaitingStatus.pending) {
                                hideProgress();
                                joinWaitingRoom(binder, sessionCode);
                            } else if (myRoster.getWaitingUserStatus()
                                    == WaitingStatus.approved) {
                                doJoinMeeting(domain, binder, sessionCode, userName, email, password);
                            } else if (myRoster.getWaitingUserStatus()
                                    == WaitingStatus.blocked) {
                                hideProgress();
                                MeetUtil.showConfirmDialog(
                                        getContext(),
                                        (dialog, which) -> {
                                            if (getHostActivity() != null) {
                                                getHostActivity().finish();
                                            }
                                        });
                            }
                        }

                        @Override
                        public void onError(final int errorCode, final String message) {
                            Log.e(TAG,
                                    "fetchWaitingRoomUsers() onError, errorCode={}, message={}",
                                    errorCode,
                                    message);
                        }
                    });
        } else {
            doJoinMeeting(domain, binder, sessionCode, userName, email, password);
        }
    }

    /**
     * Join the specified meeting if eligible using the pre-filled info.
     */
    private void doJoinMeeting(@NonNull String domain, @NonNull UserBinder binder,
                               @NonNull String sessionCode, @NonNull String userName,
                               @Nullable String email, @Nullable String password) {
        // Eligibility comes from BinderUtil.shouldShowMeet, given whether the binder is
        // unscheduled.
        boolean canJoinMeeting =
                BinderUtil.shouldShowMeet(
                        binder,
                        BinderUtil.isUnscheduled(binder),
                        true);
        Log.d(TAG, "doJoinMeeting(), canJoinMeeting={}", canJoinMeeting);
        if (canJoinMeeting) {
            // The presenter joins only when BinderNavigator.openChatIfEligible returns false,
            // meaning it did not take over the navigation itself.
            if (!BinderNavigator.openChatIfEligible(binder,
                    getContext(),
                    email,
                    userName,
                    password,
                    sessionCode)) {
                //join session here
                presenter.joinWithDetails(email, userName, password, sessionCode);
            }
        } else {
            // For a meeting not eligible to open here, the entered details travel in JoinParams to
            // MeetInfoActivity, which opens with the freshly re-queried meeting while the host
            // finishes; a query error shows showJoinError instead.
            final JoinParams joinParams = new JoinParams(sessionCode);
            joinParams.setPassword(password);
            joinParams.setUserName(userName);
            joinParams.setEmail(email);

            // Re-queries with the binder's own session key, not the link code chosen in
            // joinMeeting.
            MepClientInternal.queryMeetingSession(
                    binder.getMeetSessionKey(),
                    null,
                    false,
                    new ResultCallback<UserBinder>() {
                        @Override
                        public void onSuccess(final UserBinder meeting) {
                            MeetInfoActivity.start(getHostActivity(), meeting, joinParams, domain);
                            if (getHostActivity() != null) {
                                getHostActivity().finish();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG,
                                    "re-read meeting onError, " +
                                            "errorCode={}, msg={}",
                                    errorCode,
                                    errorMessage);
                            showJoinError(errorCode, errorMessage);
                        }
                    });
        }
    }

    /**
     * Used only for a link-only meeting with a waiting room; the name is required when logged out,
     * and the outcome arrives through the observed create state, not a callback here.
     */
    private void createWaitingUser() {
        Log.d(TAG, "createWaitingUser()");
        String sessionCode = meetingUri.getQueryParameter("sessioncode");
        String userName = getUserName();
        String email = getEmail();

        // Validate the user name before joining the meeting.
        if (!AppRegistry.isLoggedIn() && TextUtils.isEmpty(userName)) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getResources().getString(R.string.RC_MSG_INVALID_MEETING_USERNAME));
            return;
        }
        waitingRoomViewModel.createWaitingRoomUserWithSessionCode(
                sessionCode,
                userName,
                email,
                null);
    }

    private void startOnboardingFlow(@NonNull Context context,
                                     @NonNull String domain,
                                     @Nullable OrgConfig config,
                                     @Nullable PendingTask pendingTask,
                                     @Nullable SsoOption ssoOption) {
        // Only a logged-in user with MeetLinkBuilder enabled goes through
        // IntentHelper.startWithSso; everyone else gets the onboarding activity.
        if (MeetLinkBuilder.isEnabled()
                && AppRegistry.isLoggedIn()) {
            IntentHelper.startWithSso(context,
                    domain,
                    config,
                    pendingTask,
                    ssoOption);
        } else {
            startOnboardingActivity(context,
                    domain,
                    config,
                    pendingTask,
                    ssoOption);
        }
    }

    private void startOnboardingActivity(@Nullable Context context,
                                         @NonNull String domain,
                                         @Nullable OrgConfig config,
                                         @Nullable PendingTask pendingTask,
                                         @Nullable SsoOption ssoOption) {
        // Any OnBoardingActivity already tracked by AppManager is finished before the new login
        // intent starts, and the PendingTask rides along as the "pending_task" extra when present.
        AppManager.getInstance().finishActivitiesOf(
                com.belrazo.mepwl.onboarding.OnBoardingActivity.class);
        Intent intent =
                OnBoardingActivity.createLoginIntentWithOptions(
                        context,
                        domain,
                        config,
                        null,
                        null,
                        false,
                        true,
                        ssoOption,
                        false);
        if (pendingTask != null) {
            intent.putExtra(
                    "pending_task", pendingTask);
        }
        context.startActivity(intent);
    }

    /**
     * Passes name and email but no password to the waiting room, then finishes the host so back
     * does not return to this form.
     */
    private void joinWaitingRoom(@NonNull UserBinder meeting, @NonNull String sessionCode) {
        String userName = getUserName();
        String email = getEmail();

        final JoinParams joinParams = new JoinParams(sessionCode);
        joinParams.setUserName(userName);
        joinParams.setEmail(email);

        WaitingRoomActivity.start(requireContext(), joinParams, meeting);
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    /**
     * REQUESTING shows progress; COMPLETED reloads the session with no password, so
     * onMeetingLoaded can join; FAILED shows a dialog whose OK closes the screen; any other status
     * only hides progress.
     */
    private void onRequestStateChanged(@NonNull Resource state) {
        Resource.ResourceStatus status = state.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            hideProgress();
            String sessionCode = meetingUri != null
                    ? meetingUri.getQueryParameter("sessioncode")
                    : meetingBinder.getMeetSessionKey();
            presenter.joinSession(sessionCode, null);
        } else if (status == Resource.ResourceStatus.FAILED) {
            hideProgress();
            showErrorDialog();
        } else {
            hideProgress();
        }
    }

    /**
     * Positive-button handler for showErrorDialog; leaving the screen is the only way out of that
     * dialog.
     */
    private void onErrorDialogDismissed(DialogInterface dialog, int which) {
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    /**
     * Both checks run before the early exit, so an empty password and an empty name show both
     * errors at once. For example, a logged-out user with the password flag on and both fields
     * blank sees two field errors and no request is made. The password check follows the argument
     * flag, not the binder.
     */
    private void validateAndJoin() {
        Log.d(TAG, "loadMeetingBinder()");

        String sessionCode = null;
        if (meetingUri != null) {
            sessionCode = meetingUri.getQueryParameter("sessioncode");
        } else {
            if (meetingBinder != null) {
                sessionCode = meetingBinder.getMeetSessionKey();
            }
        }

        String name = getUserName();
        String password = getPassword();

        boolean hasError = false;
        if (isPasswordEnabled && TextUtils.isEmpty(password)) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getResources().getString(R.string.RC_MSG_INCORRECT_MEETING_PASSWORD));
            hasError = true;
        }

        if (!AppRegistry.isLoggedIn() && TextUtils.isEmpty(name)) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getResources().getString(R.string.RC_MSG_INVALID_MEETING_USERNAME));
            hasError = true;
        }

        if (!hasError) {
            presenter.joinSession(sessionCode, password);
        }

    }

    /**
     * A null URI, returned for an empty domain, does nothing. Otherwise the URI is saved under
     * "key_sso_login_url" before the feature toggle picks the in-app SSO page or a plain URI open.
     */
    private void openSsoLogin(final Context context, Uri ssoUri) {
        if (ssoUri == null) return;

        Preferences.putString(
                context,
                "key_sso_login_url",
                ssoUri.toString());
        if (FeatureToggles.getInstance()
                .isEnabled(R.bool.enable_sso_web_landing_page)) {
            SSOWebActivity.Companion.start(context, ssoUri);
        } else {
            FragmentNavigator.openUri(
                    context, ssoUri);
        }
    }

    private void showErrorDialog() {
        // Not cancelable, so OK and its finish of the host activity are the only way to dismiss
        // it.
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.withMessageRes(R.string.error_invalid_mxt_pin_or_meeting_password)
                .cancelable(false)
                .setPositiveButton(R.string.ok, this::onErrorDialogDismissed);
        builder.showDialog();
    }

    private void observeMeetingState() {
        // Tied to the view's lifecycle owner rather than the fragment, matching the view-bound
        // work in onRequestStateChanged.
        waitingRoomViewModel.getCreateState().observe(getViewLifecycleOwner(), this::onRequestStateChanged);
    }

    private Uri buildSsoLoginUri(@NonNull String domain,
                                 @NonNull String orgId,
                                 @NonNull String idpId,
                                 @Nullable Uri meetingLink) {
        Log.d(TAG, "buildSSOLoginUri() meetingLink={}", meetingLink);
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        String sourceUrl =
                domain.startsWith("http://")
                        ? domain
                        : "https://" + domain;

        String targetUrlTemp =
                MepClientInternal.getUriScheme()
                        + domain
                        + "?action=login";
        StringBuilder sbTarget = new StringBuilder(targetUrlTemp);
        if (meetingLink != null) {
            sbTarget.append("&url=").append(Uri.encode(meetingLink.toString()));
        }

        // appendQueryParameter encodes the whole target again, so the embedded meeting link ends
        // up encoded twice inside the final URI.
        Uri.Builder ssoUriBuilder = Uri.parse(sourceUrl).buildUpon();
        Uri ssoUri =
                ssoUriBuilder
                        .appendPath("sp")
                        .appendPath("startSSO")
                        .appendQueryParameter("type", "android")
                        .appendQueryParameter("target", sbTarget.toString())
                        .appendQueryParameter("idpid", idpId)
                        .appendQueryParameter("orgid", orgId)
                        .build();
        return ssoUri;
    }
}
