package app.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.account.AccountOperationState;
import com.belrazo.mepwl.login.LoginData;
import com.belrazo.util.Log;

import app.account.AccountProvider;
import app.interactor.ResultCallback;
import app.model2.AccountEntity;
import app.model2.GroupMember;
import app.res.MepClientInternal;
import app.util2.Preferences;
import base.BaseFragment;
import meet.PendingTask;
import resource.Resource;

/**
 * Base of the verification-code pages. tsVM holds the sign-in being confirmed, tschpVM the
 * sign-up being confirmed, and tdVM runs the code requests. Once a code is verified the page calls
 * completeLogin or completeSignup, which sign in and open the main window.
 */
public class BaseTwoFaFragment extends BaseFragment {
    private static final String TAG = "BaseTwoFaFragment";
    private static final String KEY_TRUST_DEVICE = "trust_device_";

    protected final LoginData tsVM = new LoginData();
    protected final SignupData tschpVM = new SignupData();
    protected TwoFaViewModel tdVM;
    /** What a code of flow 200 confirms (the new email or phone of the profile). */
    protected String requestTarget;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tdVM = new ViewModelProvider(this).get(TwoFaViewModel.class);
        Bundle args = getArguments();
        if (args != null) {
            requestTarget = args.getString("request_target");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        observeViewModel();
    }

    /** Subclasses observe tdVM here; it runs once the view exists. */
    protected void observeViewModel() {
    }

    /** The sign-in attempt of loginData ended with dataState. */
    public void onLoginResult(LoginData loginData, Resource<Void> dataState) {
    }

    public void onRequestError(int error) {
    }

    public String getAccountId() {
        return tsVM.getAccountId();
    }

    /** The sign-in succeeded and did operationState to the device's account. */
    public void onAccountOperation(AccountOperationState operationState, AccountEntity account) {
    }

    public void onAccountError(int accountType, int error) {
    }

    public String getScreenName() {
        return getClass().getSimpleName();
    }

    /** The code was verified: sign in with what the sign-in page collected. */
    protected void completeLogin(GroupMember member, final LoginData data) {
        if (TextUtils.isEmpty(data.getDomain()) && TextUtils.isEmpty(data.getAccessToken())
                && !TextUtils.isEmpty(data.getCredential()) && getArguments() != null
                && getArguments().getBoolean("global_login", false)) {
            // global sign-in: the account's portals are listed first
            tdVM.loadOrgList(data.getEmail(), data.getPhoneNumber(), data.getCredential());
            return;
        }
        showLoading();
        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                hideLoading();
                AccountEntity account = AccountManager.getInstance().getAccount(data.getDomain());
                onLoginResult(data, new Resource<>(null, Resource.ResourceStatus.COMPLETED));
                // a new account (none stored for the domain) is the one just signed in
                onAccountOperation(account != null ? AccountOperationState.LOGGED_IN : AccountOperationState.ADDED,
                        account != null ? account : AccountProvider.getInstance().getCurrentAccount());
                if (data.getAccountType() == LoginData.TYPE_CREDENTIALS) {
                    proceedAfterLogin(data);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "completeLogin: errorCode={}, message={}", errorCode, message);
                hideLoading();
                if (isAdded()) {
                    onAccountError(data.getAccountType(), errorCode);
                }
            }
        };
        if (!TextUtils.isEmpty(data.getAccessToken())) {
            MepClientInternal.loginWithToken(data.getAccessToken(), callback);
        } else {
            String account = TextUtils.isEmpty(data.getEmail()) ? data.getPhoneNumber() : data.getEmail();
            MepClientInternal.loginWithCredentials(data.getDomain(), account, data.getCredential(), callback);
        }
    }

    /** The user answered the trust-this-device question; then the sign-in goes on. */
    protected void loginWithTrustDevice(GroupMember member, LoginData data, boolean trust) {
        Context context = getContext();
        if (context != null) {
            Preferences.putBoolean(context, KEY_TRUST_DEVICE + data.getAccountId(), trust);
        }
        completeLogin(member, data);
    }

    /** The new account's email or phone was confirmed: sign in with it. */
    protected void completeSignup(GroupMember member, SignupData data) {
        LoginData login = new LoginData(LoginData.TYPE_CREDENTIALS);
        login.setEmail(data.getEmail());
        login.setPhoneNumber(data.getPhoneNumber());
        login.setCredential(data.getPassword());
        completeLogin(member, login);
    }

    /** Signed in: the main window opens, then what the user asked for before signing in. */
    protected void proceedAfterLogin(LoginData data) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        PendingTask task = activity.getIntent() != null ? activity.getIntent().getParcelableExtra("pending_task") : null;
        MepClientInternal.showMainWindow(activity);
        if (task != null) {
            task.run(activity);
        }
        activity.finish();
    }
}
