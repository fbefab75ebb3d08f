/*
 * Hosts the sign-in, sign-up, two-factor verification and invitation pages as fragments stacked in
 * one container, and picks the first page from the launching intent. Static factory methods build
 * intents whose "page" extra and other extras are read by handleIntent, both at creation and in
 * onNewIntent. A data URI with a login or register action is passed to the login-flow fragment on
 * top. Most show methods add their fragment under a fixed tag that also names its back-stack
 * entry, and they record a previous-page tag; the back callback reads that tag to pop back to that
 * entry or to finish the activity. A back-stack listener adjusts the status-bar appearance for the
 * page on top, and a static flag reports whether an instance is alive.
 */
package com.belrazo.mepwl.onboarding;

import app.workspace.MepCoreManager;

import base.BackPressSupport;
import base.BaseActivity;
import base.BaseFragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.res.AppRegistry;
import app.res.MepClientInternal;

import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.GlobalLoginFragment;
import com.belrazo.mepwl.login.LoginData;
import com.belrazo.mepwl.login.LoginFlowFragment;
import com.belrazo.mepwl.login.InputPortalUrlFragment;
import com.belrazo.mepwl.login.AccountLoginFragment;
import com.belrazo.mepwl.login.SingleOrgLoginFragment;
import com.belrazo.mepwl.login.SamlSsoLoginFragment;
import com.belrazo.mepwl.login.PortalListFragment;
import com.belrazo.mepwl.login.SSOWebActivity;
import com.belrazo.mepwl.login.TwoFaResultListener;
import com.belrazo.mepwl.onboarding.invitation.UnlockingFragment;
import com.belrazo.mepwl.invitation.InvitationFragment;
import com.belrazo.mepwl.twofa.VerifyCodeFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.util.Log;

import app.call.util.AppHelper;
import app.call.util.MeetUriHandler;

import signup.ConfirmSignupFragment;
import signup.ExistingUserPromptFragment;
import signup.InvalidUserPromptFragment;
import signup.NewUserSignupFragment;
import signup.PendingUserPromptFragment;
import signup.PendingUserSignupFragment;
import app.login.SignupData;
import signup.VerifySignupCodeFragment;

import app.model2.GroupMember;
import app.model2.OrgConfig;
import app.model2.SsoOption;

import app.util2.Preferences;

import livechat.MepClientDelegate;

import callback.Emitter;

import core.AppContext;

import java.util.ArrayList;
import java.util.List;

import meet.MeetLinkBuilder;
import meet.PendingTask;
import feature.FeatureToggles;
import notify.NotificationPermission;
import app.org.OrgItem;
import sso.SsoTypes;

/**
 * All pages share R.id.fragment_onboarding_main_container, so "the current page" everywhere below
 * means findFragmentById on that container, which returns the fragment most recently added to it.
 */
public class OnBoardingActivity extends BaseActivity implements TwoFaResultListener {
    private static final String TAG = "OnBoardingActivity";

    /**
     * Each page tag is used both as the fragment tag for findFragmentByTag and as the back-stack
     * entry name in addToBackStack. navigateToFragment(tag) can therefore pop straight back to
     * that page, and the show methods can tell that a page already exists.
     */
    private static final String INPUT_DOMAIN_PAGE_TAG = "InputPortalUrlFragment";
    private static final String LOGIN_PAGE_TAG = "AccountLoginFragment";
    private static final String GLOBAL_LOGIN_PAGE_TAG = "GlobalLoginFragment";
    private static final String SINGLE_ORG_LOGIN_PAGE_TAG = "SingleOrgLoginFragment";
    private static final String PORTAL_LIST_PAGE_TAG = "PortalListFragment";
    private static final String VERIFY_CODE_PAGE_TAG = "VerifyVerificationCodeFragment";
    private static final String CONFIRM_SIGNUP_PAGE_TAG = "ConfirmSignupFragment";
    private static final String VERIFY_SIGNUP_VERIFICATION_CODE_PAGE_TAG = "VerifySignupVerificationCodeFragment";
    private static final String EXISTING_USER_SIGNUP_TAG = "ExistingUserSignupPromptFragment";
    private static final String PENDING_USER_SIGNUP_TAG = "PendingUserSignupPromptFragment";
    private static final String INVALID_USER_SIGNUP_TAG = "InvalidUserSignupPromptFragment";
    private static final String NEW_USER_SIGNUP_TAG = "NewUserSignupFragment";
    private static final String PENDING_USER_SIGNUP_PAGE_TAG = "PendingUserSignupFragment";
    private static final String SAML_SSO_LOGIN_PAGE_TAG = "M0SAMLSSOLoginFragment";
    /**
     * Extra key whose value (ARG_PAGE_LOGIN, ARG_PAGE_SIGNUP, ARG_PAGE_BUSINESS_CARD or
     * ARG_PAGE_VERIFICATION_CODE) selects the branch in handleIntent. An intent without it only
     * gets the URI handling.
     */
    private static final String ARG_PAGE = "page";

    public static final String ARG_SIGNUP_DATA = "signup_data";
    public static final String ARG_GROUP_MEMBER = "group_member";
    public static final String ARG_PENDING_TASK = "pending_task";
    public static final String ARG_ORG = "org";
    public static final String ARG_ORG_ID = "org_id";
    public static final String ARG_LOGIN_DATA = "login_data";
    public static final String ARG_PAGE_LOGIN = "login";
    public static final String ARG_PAGE_SIGNUP = "signup";
    public static final String ARG_PAGE_BUSINESS_CARD = "business_card";
    public static final String ARG_PAGE_VERIFICATION_CODE = "arg_page_verification_code";
    /**
     * Sentinel previous-page tag. When the top fragment reports it, the back callback finishes the
     * activity instead of popping to a page.
     */
    public static final String ARG_PREVIOUS_PAGE_TAG_ACTIVITY = "previous_page_tag_activity";
    public static final String ARG_SSO_OPTION = "sso_option";

    public static final String ARG_OBJECT_ID = "object_id";
    public static final String ARG_ITEM_ID = "item_id";
    private static final String ARG_DOMAIN = "domain";
    private static final String ARG_QR_TOKEN = "qr_token";
    private static final String ARG_IS_QR_CODE = "is_qr_code";
    private static final String ARG_BACK_TO_LAST_ACTIVITY = "back_to_last_activity";
    private static final String ARG_SHOW_INPUT_DOMAIN_PAGE = "show_input_domain_page";
    private static final String ARG_FROM_TAG = "from_tag";
    private static final String UNLOCKING_FRAGMENT_TAG = "UnlockingFragment";
    private static final String ARG_HANDLE_FINGERPRINT = "key_handle_fingerprint";
    private static final String ARG_FROM_LOGOUT = "arg_from_logout";

    private static final String ARG_KEY_SSO_LOGIN_URL = "key_sso_login_url";
    private static final String ARG_EMAIL = "email";
    private static final String ARG_PHONE = "phone";

    /**
     * Static, so it is shared by every instance. onCreate sets it to true, and onDestroy clears it
     * only when the activity is really finishing, so a configuration-change re-creation keeps it
     * true.
     */
    private static boolean sStayOnLoginPage = false;

    /**
     * Logs every read, so callers that poll it show up in the log.
     */
    public static boolean isStayOnLoginPage() {
        Log.i(TAG, "isStayOnLoginPage: isStayOnLoginPage={}", sStayOnLoginPage);
        return sStayOnLoginPage;
    }

    /**
     * Runs after each back-stack change. It reads the current status-bar appearance first, so that
     * it only writes when a change is needed.
     */
    private final FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_onboarding_main_container);
            Window window = getWindow();
            final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
            boolean current = controller.isAppearanceLightStatusBars();
            Log.d(TAG, "current isAppearanceLightStatusBars={}, fragment={}", current, fragment);
            // With the unlocking page on top, light status-bar appearance is turned off only when
            // fingerprint is enabled and biometrics are available. In every other case on this
            // page, the appearance is left as it was, whatever the theme.
            if (fragment instanceof UnlockingFragment) {
                UnlockingFragment unlockingFragment = (UnlockingFragment) fragment;
                boolean isFingerPrintEnabled = unlockingFragment.isFingerprintEnabled();
                boolean isSupportBiometric = unlockingFragment.isBiometricAvailable();
                if (isFingerPrintEnabled && isSupportBiometric) {
                    controller.setAppearanceLightStatusBars(false);
                }
            } else if (AndroidUtils.isDarkMode(OnBoardingActivity.this)) {
                // update status bar icon appearance when the back stack changes
                if (current) {
                    controller.setAppearanceLightStatusBars(false);
                }
            } else {
                // Light theme: turn light status-bar appearance on if it is off. Together with the
                // dark-mode branch, this keeps the appearance matched to the theme for every page
                // except the unlocking page.
                if (!current) {
                    controller.setAppearanceLightStatusBars(true);
                }
            }
        }
    };

    /**
     * Registered with enabled = true in onCreate. The fragment gets the first chance to handle
     * back, then its previous-page tag decides, and otherwise the default back handling runs.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_onboarding_main_container);
            Log.v(TAG, "handleOnBackPressed(), current fragment={}", fragment);
            // isBackHandled() is called only on fragments that implement the listener, and a true
            // result ends the handling.
            if (fragment instanceof BackPressSupport.BackPressListener && ((BackPressSupport.BackPressListener) fragment).isBackHandled()) {
                // already handled by fragment
                return;
            }
            if (fragment instanceof BaseFragment) {
                String previousPageTag = ((BaseFragment) fragment).getPreviousPageTag();
                Log.v(TAG, "handleOnBackPressed(), previousPageTag={}", previousPageTag);
                // Pages shown with this sentinel (for example, login with back-to-last-activity,
                // or signup while logged in) close the whole activity on back.
                if (ARG_PREVIOUS_PAGE_TAG_ACTIVITY.equals(previousPageTag)) {
                    finish();
                    return;
                }
                // A real tag pops the back stack down to that named entry, leaving that page on
                // top. A null tag falls through to the default action.
                if (previousPageTag != null) {
                    navigateToFragment(previousPageTag);
                    return;
                }
            }
            // fallback to default back action.
            onBackPressedCallback.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
            onBackPressedCallback.setEnabled(true);
        }
    };

    /**
     * Builds a sign-up launch. Null arguments are simply left out, and handleIntent shows the
     * pending-user page when a group member is present and the new-user page when it is not.
     */
    public static Intent createSignupIntent(Context context, OrgConfig org, SignupData data,
                                            GroupMember groupMember, PendingTask pendingTask) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        // Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK because
        // there is no task to join. Activity contexts keep the caller's task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (org != null) {
            intent.putExtra(ARG_ORG, org);
        }
        if (data != null) {
            intent.putExtra(ARG_SIGNUP_DATA, data);
        }
        if (groupMember != null) {
            intent.putExtra(ARG_GROUP_MEMBER, groupMember);
        }
        if (pendingTask != null) {
            intent.putExtra(ARG_PENDING_TASK, pendingTask);
        }

        // No "pop_back_stack" extra is set, so handleIntent reads false and keeps any pages
        // already stacked.
        intent.putExtra(ARG_PAGE, ARG_PAGE_SIGNUP);
        return intent;
    }

    /**
     * Builds a launch straight to the verification-code page. The login data goes in a Bundle of
     * extras, and handleIntent reads it back through getExtras().getParcelable, which needs those
     * extras to be present.
     */
    public static Intent createVerificationCodeIntent(Context context, LoginData data) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle b = new Bundle();
        b.putParcelable(ARG_LOGIN_DATA, data);
        intent.putExtras(b);

        intent.putExtra(ARG_PAGE, ARG_PAGE_VERIFICATION_CODE);
        // Back-to-last-activity and stack popping are both off. On re-creation with saved state,
        // onCreate skips handleIntent for this page because the restored back stack already holds
        // it.
        intent.putExtra(ARG_BACK_TO_LAST_ACTIVITY, false);
        intent.putExtra("pop_back_stack", false);
        return intent;
    }

    /**
     * The group member is not stored whole: only its object id and id are stored, and handleIntent
     * rebuilds a GroupMember from them when both are non-empty.
     */
    public static Intent createBusinessCardIntent(Context context, String loginDomain, String qrToken,
                                                  GroupMember groupMember, boolean isQrCode) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(ARG_PAGE, ARG_PAGE_BUSINESS_CARD);
        intent.putExtra(ARG_DOMAIN, loginDomain);
        intent.putExtra(ARG_QR_TOKEN, qrToken);
        if (groupMember != null) {
            intent.putExtra(ARG_OBJECT_ID, groupMember.getObjectId());
            intent.putExtra(ARG_ITEM_ID, groupMember.getId());
        }
        intent.putExtra(ARG_IS_QR_CODE, isQrCode);
        // Popping the stack first puts the invitation page directly above the unlocking page, with
        // no earlier login pages underneath.
        intent.putExtra("pop_back_stack", true);
        return intent;
    }

    /**
     * Short form: no back-to-last-activity, no SSO option, and no forced portal-URL page.
     */
    public static Intent createLoginIntent(Context context, String domain, OrgConfig org, String email, String phone, boolean popBackStack) {
        return createLoginIntentWithOptions(context, domain, org, email, phone, popBackStack, false, null, false);
    }

    /**
     * Empty domain, email or phone values are left out rather than stored as "". handleIntent uses
     * TextUtils.isEmpty on the domain, so a missing domain and an empty domain take the same path.
     */
    public static Intent createLoginIntentWithOptions(Context context, String domain, OrgConfig org, String email, String phone, boolean popBackStack, boolean backToLastActivity, SsoOption samlSSOType, boolean showInputDomainPage) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(ARG_PAGE, ARG_PAGE_LOGIN);
        if (!TextUtils.isEmpty(domain)) {
            intent.putExtra(ARG_DOMAIN, domain);
        }
        if (org != null) {
            intent.putExtra(ARG_ORG, org);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra(ARG_EMAIL, email);
        }
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra(ARG_PHONE, phone);
        }
        if (samlSSOType != null) {
            intent.putExtra(ARG_SSO_OPTION, samlSSOType);
        }
        if (org != null) {
            intent.putExtra(ARG_ORG_ID, org.getOrgId());
        }

        intent.putExtra("pop_back_stack", !popBackStack);

        // Read by handleIntent. When true, the login page gets the activity sentinel as its
        // previous tag, so back closes the activity.
        intent.putExtra(ARG_BACK_TO_LAST_ACTIVITY, backToLastActivity);
        // Only used when the Meet-link mode is on and a domain is present. In that case it forces
        // the portal-URL page over the SSO and login choices.
        intent.putExtra(ARG_SHOW_INPUT_DOMAIN_PAGE, showInputDomainPage);

        return intent;
    }

    public static Intent createUriIntent(Context context, Uri uri) {
        return createUriIntentWithTag(context, uri, null);
    }

    /**
     * The intent carries no page extra, so handleIntent goes straight to the data-URI handling.
     * fromTag is forwarded to the unlocking page by addUnlockingFragment only when the intent has
     * no data URI.
     */
    public static Intent createUriIntentWithTag(Context context, Uri uri, String fromTag) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        intent.setData(uri);
        if (fromTag != null) {
            intent.putExtra(ARG_FROM_TAG, fromTag);
        }
        return intent;
    }

    /**
     * The target class comes from NotificationPermission.getLauncherClass rather than from this
     * activity, and the clear-top and clear-task flags drop the activities above it.
     * ARG_FROM_LOGOUT is the extra that addUnlockingFragment checks to decide whether the
     * fingerprint arguments are left off.
     */
    public static Intent createLogoutIntent(Context context, boolean isUserInitiated) {
        Intent intent = new Intent(context, NotificationPermission.getLauncherClass(1001));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(ARG_FROM_LOGOUT, isUserInitiated);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Called from onCreate and onNewIntent. The login, signup and business-card branches return
     * early. The verification-code branch, and intents with no page extra, continue to the
     * data-URI check at the end.
     */
    private void handleIntent(final Intent intent) {
        // The back stack is popped inclusively, so every page is removed. UnlockingFragment is not
        // on the back stack, so it survives this pop. It runs at once, so the pages shown below are
        // not found still there and then popped.
        if (intent.getBooleanExtra("pop_back_stack", false)) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // A missing or unknown page value matches no branch, so only the data URI is examined.
        String page = intent.getStringExtra(ARG_PAGE);
        if (ARG_PAGE_LOGIN.equals(page)) {
            String domain = intent.getStringExtra(ARG_DOMAIN);
            OrgConfig org = intent.getParcelableExtra(ARG_ORG);
            // The SSO option is turned into an integer type that drives the page choice below. The
            // branches compare it with 1 to 4; any other value falls through to the normal login
            // pages.
            int SamlSSOType = SsoTypes.getType((SsoOption) intent.getParcelableExtra(ARG_SSO_OPTION));

            // Password-free login is on unless AndroidUtils reports it disabled. It selects the
            // global or single-org page over the portal-URL or account pages.
            boolean passwordFree = !AndroidUtils.isPasswordFreeDisabled();
            // check whether back returns to the last activity
            boolean backToLastActivity = intent.getBooleanExtra(ARG_BACK_TO_LAST_ACTIVITY, false);
            String previousPageTag = null;
            if (backToLastActivity) {
                previousPageTag = ARG_PREVIOUS_PAGE_TAG_ACTIVITY;
            }

            // In Meet-link mode, the Google and Apple flags come from the passed org and are false
            // when it is null. Otherwise they come from the group held by MepCoreManager.
            boolean googleSignIn, appleSignIn;
            if (MeetLinkBuilder.isMeetLinkEnabled()) {
                googleSignIn = (org != null && org.isEnabled());
                appleSignIn = (org != null && org.isSelected());
            } else {
                googleSignIn = (MepCoreManager.getInstance().getGroupManager().getGroup().isGoogleSignInEnabled());
                appleSignIn = (MepCoreManager.getInstance().getGroupManager().getGroup().isAppleSignInEnabled());
            }

            boolean showInputDomainPage = intent.getBooleanExtra(ARG_SHOW_INPUT_DOMAIN_PAGE, false);
            Log.d(TAG, "show login page, domain={}, isPasswordFreeEnabled={}, isGoogleSignInEnabled={}, isAppleSignInEnabled={}, backToLastActivity ={}, previousPageTag={}, showInputPortalUrlPage={}, samlSSOType={}", domain, passwordFree, googleSignIn, appleSignIn, backToLastActivity, previousPageTag, showInputDomainPage, SamlSSOType);
            // Without Meet-link mode the domain is not consulted. For example, type 0,
            // password-free on and Google on shows the single-org page, while type 0 with
            // password-free off shows the account page. Types 1 to 4 show nothing here.
            if (!MeetLinkBuilder.isMeetLinkEnabled()) {
                if (SamlSSOType == 1 || SamlSSOType == 2 || SamlSSOType == 3 || SamlSSOType == 4) {
                    // no login page is shown for these SSO types
                } else {
                    if (passwordFree && (googleSignIn || appleSignIn)) {
                        showSingleOrgLoginFragment(intent.getExtras(), previousPageTag);
                    } else {
                        // This branch passes previousPageTag, so back-to-last-activity
                        // applies to this page as well.
                        showAccountLoginFragment(intent.getExtras(), previousPageTag);
                    }
                }
            } else {
                // No domain: password-free shows the global login page, which takes its previous
                // tag from the current page rather than from previousPageTag. Otherwise the
                // portal-URL page is shown with previousPageTag.
                if (TextUtils.isEmpty(domain)) {
                    if (passwordFree) {
                        showGlobalLoginFragment(intent.getExtras(), false);
                    } else {
                        showInputPortalUrlFragment(intent.getExtras(), previousPageTag);
                    }
                } else {
                    // A domain is present. For example, domain set, no forced input page, type 0,
                    // password-free on and Apple on shows the single-org page. With both Google
                    // and Apple off, the account page is shown instead.
                    if (showInputDomainPage) {
                        showInputPortalUrlFragment(intent.getExtras(), previousPageTag);
                    } else {
                        // SSO types 1, 2 and 4 use the SAML login page, type 3 shows nothing
                        if (SamlSSOType == 1 || SamlSSOType == 2 || SamlSSOType == 4) {
                            showSamlSsoLoginFragment(intent.getExtras(), previousPageTag);
                        } else if (SamlSSOType == 3) {
                            // do nothing
                        } else {
                            if (passwordFree && (googleSignIn || appleSignIn)) {
                                showSingleOrgLoginFragment(intent.getExtras(), previousPageTag);
                            } else {
                                showAccountLoginFragment(intent.getExtras(), previousPageTag);
                            }
                        }
                    }
                }
            }
            // This return skips the data-URI handling for login launches.
            return;
        } else if (ARG_PAGE_SIGNUP.equals(page)) {
            Log.d(TAG, "show signup page");
            SignupData data = intent.getParcelableExtra(ARG_SIGNUP_DATA);
            GroupMember member = intent.getParcelableExtra(ARG_GROUP_MEMBER);

            // When a user is already logged in, the signup page gets the activity sentinel, so
            // back finishes this activity instead of unwinding to a login page.
            String previousTag = null;
            if (AppRegistry.isLoggedIn()) {
                previousTag = ARG_PREVIOUS_PAGE_TAG_ACTIVITY;
            }
            if (member == null) {
                showNewUserSignupFragment(intent.getExtras(), data, previousTag);
            } else {
                showPendingUserSignupFragment(intent.getExtras(), data, member, previousTag);
            }
            return;
        } else if (ARG_PAGE_BUSINESS_CARD.equals(page)) {
            String domain = intent.getStringExtra(ARG_DOMAIN);
            String qrToken = intent.getStringExtra(ARG_QR_TOKEN);
            String objectId = intent.getStringExtra(ARG_OBJECT_ID);
            String itemId = intent.getStringExtra(ARG_ITEM_ID);
            boolean isQRCode = intent.getBooleanExtra(ARG_IS_QR_CODE, false);
            // The member is rebuilt only when both ids are non-empty. One missing id gives a null
            // member for the invitation page.
            GroupMember member = !TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(itemId) ? new GroupMember(objectId, itemId) : null;
            showBusinessCardFragment(domain, qrToken, member, isQRCode);
            return;
        } else if (ARG_PAGE_VERIFICATION_CODE.equals(page)) {
            // There is no return after this call, so a verification-code launch also reaches the
            // data-URI check, which does nothing when the intent has no data.
            showVerifyVerificationCodeFragment(null, 200, (LoginData) intent.getExtras().getParcelable(ARG_LOGIN_DATA), null);
        }

        // handle invitation
        Uri data = intent.getData();
        Log.d(TAG, "handleIntent(), data={}", data);

        // Only URIs with action login or register are forwarded, matched case-insensitively.
        // Intents built by createUriIntentWithTag carry no page, so they always reach this point.
        // The login-flow fragment on top takes it (at the start, the unlocking page, added at
        // once); with none the link is logged and dropped.
        if (data != null) {
            // getQueryParameter returns null when there is no action, and null matches neither
            // equalsIgnoreCase test, so such links are ignored silently.
            String action = data.getQueryParameter("action");
            if ("login".equalsIgnoreCase(action) || "register".equalsIgnoreCase(action)) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_onboarding_main_container);
                if (fragment instanceof LoginFlowFragment) {
                    ((LoginFlowFragment) fragment).handleDeepLink(data);
                } else {
                    Log.w(TAG, "unable to continue login flow, can not find fragment");
                }
            }
        }
    }

    /**
     * Pops, asynchronously, every entry above the one named tag (flag 0 keeps that entry). If no
     * back-stack entry has that name, nothing is popped.
     */
    private void navigateToFragment(@NonNull String tag) {
        Log.d(TAG, "navigateToFragment(), tag={}", tag);
        getSupportFragmentManager().popBackStack(tag, 0);
    }

    /**
     * Added only once: the find-by-tag check stops a second copy after re-creation. It is added
     * without addToBackStack, so back-stack pops never remove it.
     */
    private void addUnlockingFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(UNLOCKING_FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new UnlockingFragment();
            // Fingerprint handling and fromTag are passed only for a plain launch, meaning one
            // with no data URI and not flagged as from logout. Otherwise the fragment gets no
            // arguments at all.
            if (getIntent() != null && getIntent().getData() == null && !getIntent().getBooleanExtra(ARG_FROM_LOGOUT, false)) {
                Bundle args = new Bundle();
                args.putBoolean(ARG_HANDLE_FINGERPRINT, true); // for fingerprint
                if (getIntent().getStringExtra(ARG_FROM_TAG) != null) {
                    args.putString(ARG_FROM_TAG, getIntent().getStringExtra(ARG_FROM_TAG));
                }
                fragment.setArguments(args);
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_onboarding_main_container, fragment, UNLOCKING_FRAGMENT_TAG);
            // at once: a sign-in link the app is started with finds it (handleIntent)
            fragmentTransaction.commitNow();
        }
    }

    /**
     * Runs on every resume. When the intent came from the splash screen and MeetUriHandler is not
     * already processing, it emits this activity to the delegate's Meet-link listener, if one is
     * set.
     */
    private void handleResumeCallback(Context context) {
        if (AppHelper.isFromSplash(getIntent()) && !MeetUriHandler.getInstance().isProcessing()) {
            Emitter<Activity> emitter = ((MepClientDelegate) AppRegistry.getDelegate()).getMeetLinkDetectedListener();
            if (emitter != null) {
                emitter.emit(this);
            }
        }
    }

    /**
     * Returns the top fragment's own page tag, or null when the top is not a BaseFragment or when
     * the container is empty. Pages shown with this value as their previous tag pop back to that
     * page on back.
     */
    private String getCurrentPageTag() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_onboarding_main_container);
        if (currentFragment instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment) currentFragment;
            return baseFragment.getPageTag();
        }
        return null;
    }

    /**
     * Without a page extra or data URI, handleIntent pops nothing and shows no page for this
     * intent; it only carries the pending task.
     */
    public static Intent createPendingTaskIntent(Context context, PendingTask task) {
        Intent intent = new Intent();
        intent.setClass(context, OnBoardingActivity.class);
        if (task != null) {
            intent.putExtra(ARG_PENDING_TASK, task);
        }
        return intent;
    }

    /**
     * Always adds a new instance, and its back-stack entry is unnamed (null), so
     * navigateToFragment cannot pop to it by tag. It slides in from the bottom, and the same
     * animations are used when it is popped.
     */
    private void showBusinessCardFragment(String domain, String qrToken, GroupMember groupMember, boolean isQrCode) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        InvitationFragment fragment = InvitationFragment.newInstance(domain, qrToken, groupMember, isQrCode);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top, R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
        fragmentTransaction.add(R.id.fragment_onboarding_main_container, fragment, InvitationFragment.TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Shown at most once. If the prompt already exists the call does nothing, and the new prompt's
     * back returns to whatever page was on top when it opened.
     */
    @Override
    public void showInvalidUserSignupPrompt(SignupData data) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(INVALID_USER_SIGNUP_TAG);
        if (fragment == null) {
            BaseFragment f = InvalidUserPromptFragment.newInstance(data);
            f.setPreviousPageTag(getCurrentPageTag());
            fm.beginTransaction().add(R.id.fragment_onboarding_main_container, f, INVALID_USER_SIGNUP_TAG).addToBackStack(INVALID_USER_SIGNUP_TAG).commit();
        }
    }

    /**
     * Same once-only pattern as the invalid-user prompt. The existing instance is kept, and the
     * new data and member are ignored while it exists.
     */
    @Override
    public void showPendingUserSignupPrompt(SignupData data, GroupMember member) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(PENDING_USER_SIGNUP_TAG);
        if (fragment == null) {
            BaseFragment f = PendingUserPromptFragment.newInstance(data, member);
            f.setPreviousPageTag(getCurrentPageTag());
            fm.beginTransaction().add(R.id.fragment_onboarding_main_container, f, PENDING_USER_SIGNUP_TAG).addToBackStack(PENDING_USER_SIGNUP_TAG).commit();
        }
    }

    /**
     * Unlike most show methods, this one replaces an existing instance: the old fragment is
     * removed and the new one added in the same transaction, so each call starts fresh with the
     * given request code and data.
     */
    @Override
    public void showVerifySignupCodeFragment(Bundle args, int reqCode, LoginData data, SignupData signupData) {
        Log.d(TAG, "showVerifySignupVerificationCodeFragment()");

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(VERIFY_SIGNUP_VERIFICATION_CODE_PAGE_TAG);
        FragmentTransaction t = fm.beginTransaction();
        if (fragment != null) {
            t.remove(fragment);
        }

        BaseFragment f = VerifySignupCodeFragment.newInstance(reqCode, data, signupData, args);
        f.setPreviousPageTag(getCurrentPageTag());
        f.setShowToolbar(true);
        t.add(R.id.fragment_onboarding_main_container, f, VERIFY_SIGNUP_VERIFICATION_CODE_PAGE_TAG).addToBackStack(VERIFY_SIGNUP_VERIFICATION_CODE_PAGE_TAG).commit();
    }

    /**
     * A first call adds the page with the current page as its previous tag. Later calls pop back
     * to the existing page instead and, when isReLogin is true, reset its login state.
     */
    @Override
    public void showGlobalLoginFragment(Bundle args, boolean isReLogin) {
        Log.d(TAG, "showGlobalLoginFragment()");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(GLOBAL_LOGIN_PAGE_TAG);
        if (fragment == null) {
            BaseFragment f = GlobalLoginFragment.newInstance(args);
            f.setPreviousPageTag(getCurrentPageTag());
            t.add(R.id.fragment_onboarding_main_container, f, GLOBAL_LOGIN_PAGE_TAG).addToBackStack(GLOBAL_LOGIN_PAGE_TAG);
            t.commit();
        } else {
            navigateToFragment(GLOBAL_LOGIN_PAGE_TAG);
            if (isReLogin) {
                ((GlobalLoginFragment) fragment).resetLogin();
            }
        }
    }

    /**
     * The portal list is copied into a new ArrayList, so portalList must not be null. If the page
     * already exists, the call does nothing and the new list is not shown.
     */
    @Override
    public void showPortalListFragment(Bundle args, LoginData data, List<OrgItem> portalList) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(PORTAL_LIST_PAGE_TAG);
        if (fragment == null) {
            BaseFragment f = PortalListFragment.newInstance(data, new ArrayList<>(portalList), args);
            f.setPreviousPageTag(getCurrentPageTag());
            fm.beginTransaction().add(R.id.fragment_onboarding_main_container, f, PORTAL_LIST_PAGE_TAG).addToBackStack(PORTAL_LIST_PAGE_TAG).commit();
        }
    }

    /**
     * Same remove-then-add pattern as the signup code page. The handleIntent verification branch
     * calls it with a null Bundle and request code 200.
     */
    @Override
    public void showVerifyVerificationCodeFragment(Bundle args, int reqCode, LoginData data, SignupData signupData) {
        Log.d(TAG, "showVerifyVerificationCodeFragment()");
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(VERIFY_CODE_PAGE_TAG);
        FragmentTransaction t = fm.beginTransaction();
        if (fragment != null) {
            t.remove(fragment);
        }

        BaseFragment f = VerifyCodeFragment.newInstance(reqCode, data, signupData, args);
        f.setPreviousPageTag(getCurrentPageTag());
        f.setShowToolbar(true);
        t.add(R.id.fragment_onboarding_main_container, f, VERIFY_CODE_PAGE_TAG).addToBackStack(VERIFY_CODE_PAGE_TAG).commit();
    }

    /**
     * Unlike the account and single-org pages, an existing instance is neither popped to nor
     * updated. Both the arguments and previousTag are ignored in that case.
     */
    @Override
    public void showInputPortalUrlFragment(Bundle args, String previousTag) {
        Log.d(TAG, "showInputPortalUrlFragment(), previousPageTag={}", previousTag);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(INPUT_DOMAIN_PAGE_TAG);
        if (fragment == null) {
            BaseFragment f = InputPortalUrlFragment.newInstance(args);
            f.setPreviousPageTag(previousTag);
            t.add(R.id.fragment_onboarding_main_container, f, INPUT_DOMAIN_PAGE_TAG).addToBackStack(INPUT_DOMAIN_PAGE_TAG);
            t.commit();
        }
    }

    /**
     * The URL is saved in Preferences under ARG_KEY_SSO_LOGIN_URL before it is opened, so uri must
     * not be null. The feature toggle chooses between the in-app web activity and
     * FragmentNavigator.openUri.
     */
    @Override
    public void openSsoLoginUrl(Uri uri) {
        Log.d(TAG, "open sso login url: " + uri);
        Preferences.putString(this, ARG_KEY_SSO_LOGIN_URL, uri.toString());
        if (FeatureToggles.getInstance().isEnabled(R.bool.ENABLE_SSO_LOGIN_USE_WEBVIEW)) {
            SSOWebActivity.start(this, uri);
        } else {
            FragmentNavigator.openUri(this, uri);
        }
    }

    /**
     * Uses commitAllowingStateLoss, so a call after the activity state has been saved does not
     * throw; the add may be lost if the state is later restored. An existing page is popped back
     * to instead of being added again.
     */
    @Override
    public void showAccountLoginFragment(Bundle args, String previousPageTag) {
        Log.d(TAG, "showAccountLoginFragment()");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(LOGIN_PAGE_TAG);
        if (fragment == null) {
            BaseFragment f = AccountLoginFragment.newInstance(args);
            f.setPreviousPageTag(previousPageTag);
            t.add(R.id.fragment_onboarding_main_container, f, LOGIN_PAGE_TAG).addToBackStack(LOGIN_PAGE_TAG);
            t.commitAllowingStateLoss();
        } else {
            navigateToFragment(LOGIN_PAGE_TAG);
        }
    }

    /**
     * Same add-or-pop pattern and state-loss commit as the account login page, keyed by its own
     * tag.
     */
    @Override
    public void showSingleOrgLoginFragment(Bundle args, String previousTag) {
        Log.d(TAG, "showSingleOrgLoginFragment()");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(SINGLE_ORG_LOGIN_PAGE_TAG);
        if (fragment == null) {
            BaseFragment f = SingleOrgLoginFragment.newInstance(args);
            f.setPreviousPageTag(previousTag);
            t.add(R.id.fragment_onboarding_main_container, f, SINGLE_ORG_LOGIN_PAGE_TAG).addToBackStack(SINGLE_ORG_LOGIN_PAGE_TAG);
            t.commitAllowingStateLoss();
        } else {
            navigateToFragment(SINGLE_ORG_LOGIN_PAGE_TAG);
        }
    }

    /**
     * Once-only add. The previous tag comes from the caller, which is the activity sentinel when
     * the user is logged in, or otherwise null, so back then falls through to the default action.
     */
    public void showNewUserSignupFragment(Bundle args, SignupData data, String previousPageTag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(NEW_USER_SIGNUP_TAG);
        if (fragment == null) {
            BaseFragment f = NewUserSignupFragment.newInstance(data, args);
            f.setPreviousPageTag(previousPageTag);
            fm.beginTransaction().add(R.id.fragment_onboarding_main_container, f, NEW_USER_SIGNUP_TAG).addToBackStack(NEW_USER_SIGNUP_TAG).commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * Chosen by handleIntent when the signup intent carries a group member. It follows the same
     * once-only add as the new-user page.
     */
    public void showPendingUserSignupFragment(Bundle args, SignupData data, GroupMember groupMember, String previousPageTag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(PENDING_USER_SIGNUP_PAGE_TAG);
        if (fragment == null) {
            BaseFragment f = PendingUserSignupFragment.newInstance(data, groupMember, args);
            f.setPreviousPageTag(previousPageTag);
            fm.beginTransaction().add(R.id.fragment_onboarding_main_container, f, PENDING_USER_SIGNUP_PAGE_TAG).addToBackStack(PENDING_USER_SIGNUP_PAGE_TAG).commit();
        }
    }

    /**
     * Once-only prompt whose back returns to the page that was on top when it opened.
     */
    @Override
    public void showExistingUserSignupPrompt(SignupData data) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(EXISTING_USER_SIGNUP_TAG);
        if (fragment == null) {
            BaseFragment f = ExistingUserPromptFragment.newInstance(data);
            f.setPreviousPageTag(getCurrentPageTag());
            fm.beginTransaction().add(R.id.fragment_onboarding_main_container, f, EXISTING_USER_SIGNUP_TAG).addToBackStack(EXISTING_USER_SIGNUP_TAG).commit();
        }
    }

    /**
     * Only the fragment on top receives the result. Results that arrive while a non-BaseFragment,
     * or nothing, is on top are dropped.
     */
    @Override
    public void onActivityResultForFragment(int reqCode, int resultCode, Bundle args) {
        // only support onActivityResult for the fragment on top
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_onboarding_main_container);
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onFragmentResult(reqCode, resultCode, args);
        }
    }

    /**
     * Once-only add with a caller-supplied previous tag, unlike the prompts, which use the current
     * page.
     */
    @Override
    public void showConfirmSignupFragment(Bundle args, SignupData data, GroupMember member, String previousPageTag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(CONFIRM_SIGNUP_PAGE_TAG);
        if (fragment == null) {
            BaseFragment f = ConfirmSignupFragment.newInstance(data, member, args);
            f.setPreviousPageTag(previousPageTag);
            fm.beginTransaction().add(R.id.fragment_onboarding_main_container, f, CONFIRM_SIGNUP_PAGE_TAG).addToBackStack(CONFIRM_SIGNUP_PAGE_TAG).commit();
        }
    }

    /*
     * Handle onCreate event
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Order matters here: the layout and window setup come first, then the back-stack
        // listener, then the unlocking page, and only after that the intent, so that a deep link
        // finds a fragment in the container.
        super.onCreate(savedInstanceState);
        // Draws edge to edge behind a transparent status bar. This is why the back-stack listener
        // has to manage the status-bar appearance for each page.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        super.setContentView(R.layout.activity_onboarding);

        // Portrait is locked only on phones; other devices may rotate, which re-creates the
        // activity with saved state.
        if (AndroidUtils.isPhone(this)) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);

        final Intent intent = getIntent();
        MepClientInternal.resetSdk();

        // When already logged in, no unlocking page is added, and a login or register link then
        // finds a fragment only if handleIntent has put a login-flow page on top.
        if (!AppRegistry.isLoggedIn()) {
            addUnlockingFragment();
        }

        // This also runs on re-creation with saved state, except for the verification-code page,
        // which is restored with the back stack; the find-by-tag checks in the other show
        // methods stop pages from being added twice.
        if (intent != null && (savedInstanceState == null
                || !ARG_PAGE_VERIFICATION_CODE.equals(intent.getStringExtra(ARG_PAGE)))) {
            handleIntent(intent);
        }

        // Set after the intent is handled. It stays true until onDestroy runs for a finishing
        // instance.
        sStayOnLoginPage = true;
        // Tied to this activity's lifecycle, so the dispatcher drops the callback when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    protected void onDestroy() {
        // Configuration-change destruction leaves the flag true because a new instance follows at
        // once.
        if (isFinishing()) {
            sStayOnLoginPage = false;
        }
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        // setIntent makes later getIntent calls, such as the splash check in handleResumeCallback
        // and addUnlockingFragment, see this newer intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // release the activity reference
        AppContext.setActivity(null);
    }

    @Override
    protected void onResume() {
        // The activity is registered in AppContext before super.onResume, and the Meet-link
        // callback then gets this activity. onPause clears the entry again.
        AppContext.setActivity(this);
        handleResumeCallback(this);
        super.onResume();
    }

    /**
     * Once-only add with state-loss commit. It is reached only in Meet-link mode with a domain and
     * SSO type 1, 2 or 4.
     */
    @Override
    public void showSamlSsoLoginFragment(Bundle args, String previousPageTag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(SAML_SSO_LOGIN_PAGE_TAG);
        if (fragment == null) {
            Fragment f = SamlSsoLoginFragment.newInstance(args);
            ((SamlSsoLoginFragment) f).setPreviousPageTag(previousPageTag);
            fm.beginTransaction().add(R.id.fragment_onboarding_main_container, f, SAML_SSO_LOGIN_PAGE_TAG).addToBackStack(SAML_SSO_LOGIN_PAGE_TAG).commitAllowingStateLoss();
        }
    }
}
