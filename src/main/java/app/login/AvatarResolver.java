/*
 * Keeps one sign-in or sign-up attempt's state and turns page actions into org member API
 * requests, whose results go back to the page. loadOrg fetches the portal and then its password
 * rules; until that fetch succeeds org is null, so every request carries a null org id.
 * requestEmailCode or requestPhoneCode picks whether email or phoneNumber is set, then asks for a
 * code. verifyCode checks the typed code and looks the member up by the returned user id. The
 * signUp methods create the account with the email or phone then in use, and each callback checks
 * view for null first.
 */
package app.login;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.Locale;

import app.core.InteractorFactory;
import app.interactor.OrgMemberApi;
import app.interactor.ResultCallback;
import app.model2.Group2;
import app.model2.GroupMember;
import app.model2.OrgConfig;
import app.mvp.BasePresenter;
import app.protocol.ResponseData;
import app.workspace.MepCoreManager;

/**
 * Presenter of the sign-in-with-code and sign-up page. Sign-in: a code is sent to the email or
 * phone the user gives; once it is right the member is looked up and the user sets a password,
 * which creates the account. Sign-up: the member an invitation was for sets a password.
 */
public class AvatarResolver extends BasePresenter<AccountLoginView, Void> implements SignerAdapter {
    private static final String TAG = "AvatarResolver";
    /** The code is wrong (error 400 of the server). */
    private static final int CODE_WRONG = 100;

    /**
     * Only passed back to onAccountNotFound; loadOrg fetches by its own domain argument.
     */
    private final String domain;
    /**
     * Invitation or QR token sent with every code request and with signUp and signUpInvitedUser.
     */
    private final String token;
    /**
     * Token preferred by signUpNormalUser; when it is null that sign-up falls back to token.
     */
    private final String normalUserToken;
    private final boolean phoneDefault;
    private String email;
    private String phoneNumber;
    private boolean phoneAccount;
    /**
     * Set by the sign-up constructor, or replaced by the member verifyCode finds; canEditName
     * reads it.
     */
    private GroupMember member;
    /**
     * Null until loadOrg fetches it, which keeps orgId() and getOrgName() null.
     */
    private Group2 org;

    /** Sign-in, with the QR token of the invitation (a normal user's or another's) if any. */
    public AvatarResolver(String domain, String qrToken, String normalUserQrToken, String account, boolean isPhone) {
        this.domain = domain;
        this.token = qrToken;
        this.normalUserToken = normalUserQrToken;
        this.phoneDefault = isPhone;
        this.phoneAccount = isPhone;
        // The account goes into one field only; the other stays null, so requests carry just the
        // email or just the phone.
        if (isPhone) {
            phoneNumber = account;
        } else {
            email = account;
        }
    }

    /** Sign-up of the member an invitation (signUpToken) was for. */
    public AvatarResolver(String domain, String signUpToken, GroupMember member, String qrToken) {
        this.domain = domain;
        this.token = signUpToken;
        this.normalUserToken = qrToken;
        this.member = member;
        this.email = member != null ? member.getEmail() : null;
        this.phoneNumber = member != null ? member.getPhoneNumber() : null;
        // Phone is the default only when the email is empty and a phone exists; with both set,
        // email wins.
        this.phoneDefault = TextUtils.isEmpty(email) && !TextUtils.isEmpty(phoneNumber);
        this.phoneAccount = phoneDefault;
    }

    private static OrgMemberApi api() {
        return InteractorFactory.getInstance().getNotificationInteractor();
    }

    private String orgId() {
        return org != null ? org.getId() : null;
    }

    @Override
    public Session getSession() {
        // Reads org when getOrgConfig is called, not now, so a portal that loadOrg fetches later
        // is seen; it gives null before that.
        return () -> org != null ? org.buildSummary() : null;
    }

    @Override
    public void loadOrg(String domain) {
        // With no domain the portal is not fetched, and the password rules load with a null org
        // id.
        if (TextUtils.isEmpty(domain)) {
            loadPasswordRules();
            return;
        }
        // org is stored before the rules are loaded, so orgId() already gives its id; on failure
        // the rules are never loaded.
        MepCoreManager.getInstance().getGroupManager().fetchGroup(domain, new ResultCallback<Group2>() {
            @Override
            public void onSuccess(Group2 result) {
                org = result;
                loadPasswordRules();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "loadOrg: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showErrorPage();
                }
            }
        });
    }

    private void loadPasswordRules() {
        api().getPasswordRule(orgId(), new ResultCallback<ResponseData>() {
            @Override
            public void onSuccess(ResponseData data) {
                // Null rules are ignored, and a failed rules request is only logged, so in both
                // cases the page gets no call.
                if (view != null && data != null) {
                    view.onPasswordRules(data);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "getPasswordRule: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public String getOrgName() {
        return org != null ? org.getName() : null;
    }

    @Override
    public boolean isPhoneDefault() {
        return phoneDefault;
    }

    @Override
    public boolean isPhoneSwitchEnabled() {
        return true;
    }

    @Override
    public boolean isPasswordToggleEnabled() {
        return true;
    }

    @Override
    public boolean isPhoneAccount() {
        return phoneAccount;
    }

    @Override
    public boolean isDirectSignUp() {
        return false;
    }

    @Override
    public boolean canEditName() {
        // Editable unless a member is known and managed, so a sign-in with no member found yet can
        // always edit.
        return member == null || !member.isManaged();
    }

    @Override
    public void setSignUpEmail(String email) {
        // Picking email clears the phone, so sendCode and register send only the email, and
        // phoneAccount turns false.
        this.email = email;
        this.phoneNumber = null;
        this.phoneAccount = false;
    }

    @Override
    public void requestEmailCode(String email) {
        setSignUpEmail(email);
        sendCode(false);
    }

    @Override
    public void requestPhoneCode(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        this.email = null;
        this.phoneAccount = true;
        sendCode(false);
    }

    @Override
    public void resendCode() {
        sendCode(true);
    }

    private void sendCode(final boolean resend) {
        // The flag true asks the server to send a code; verifyCode makes the same request with
        // false and the typed code.
        api().verifyCode(orgId(), email, true, phoneNumber, null, null, null, language(), token, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (view == null) {
                    return;
                }
                // A resend only reports that it started; the first send opens the code page and
                // starts its countdown.
                if (resend) {
                    view.onResendStarted();
                } else {
                    view.showAccountPage();
                    view.startCountdown();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view == null) {
                    return;
                }
                // A 404 means no account for the address, and the page gets the phone or email in
                // use, as phoneAccount chooses, with the constructor's domain; any other error is
                // reported as a failed send.
                if (errorCode == 404) {
                    view.onAccountNotFound(phoneAccount ? phoneNumber : email, domain);
                } else {
                    view.onCodeSent(false);
                }
            }
        });
    }

    @Override
    public void verifyCode(String code) {
        api().verifyCode(orgId(), email, false, phoneNumber, code, null, null, language(), token, new ResultCallback<String>() {
            @Override
            public void onSuccess(String userId) {
                // The user id from the checked code finds the member; on success member is
                // replaced, and on failure it stays as it was while the page gets null.
                api().findMember(orgId(), email, phoneNumber, userId, new ResultCallback<GroupMember>() {
                    @Override
                    public void onSuccess(GroupMember found) {
                        member = found;
                        if (view != null) {
                            view.onUserFound(found);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.onUserFound(null);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    // 400: wrong code; anything else: the code ran out
                    view.onCodeError(errorCode == 400 ? CODE_WRONG : 200);
                }
            }
        });
    }

    @Override
    public void signUp(String password, String name, String firstName, String lastName, String appKey, String timezone) {
        register(token, firstName, lastName, password, timezone);
    }

    @Override
    public void signUpNormalUser(String code, String name, String firstName, String lastName, String appKey, String password, String timezone) {
        // Example: built for sign-in with a null normalUserQrToken, this registers with qrToken.
        register(normalUserToken != null ? normalUserToken : token, firstName, lastName, password, timezone);
    }

    @Override
    public void signUpInvitedUser(String code, String name, String firstName, String lastName, String password, String timezone) {
        register(token, firstName, lastName, password, timezone);
    }

    /** Creates the account; the page then signs in with it. */
    private void register(String inviteToken, String firstName, String lastName, String password, String timezone) {
        if (view != null) {
            // Progress shows before the request, and both callbacks hide it before showing the
            // result.
            view.showProgress();
        }
        // Sends whichever of email and phoneNumber the last code request set; on success
        // doSignUp(true) lets the page sign in with the new account.
        api().registerUser(orgId(), false, email, phoneNumber, firstName, lastName, null, password, language(),
                timezone, inviteToken, false, null, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        if (view != null) {
                            view.hideProgress();
                            view.doSignUp(true);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.w(TAG, "register: errorCode={}, message={}", errorCode, message);
                        if (view != null) {
                            view.hideProgress();
                            view.showErrorDialog();
                        }
                    }
                });
    }

    private static String language() {
        // The language code of the default locale, such as en, sent with every code and
        // registration request.
        return Locale.getDefault().getLanguage();
    }
}
