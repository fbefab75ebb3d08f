/*
 * Runs the password reset screen by turning each view request into one asynchronous call, made
 * either to the group manager or to an OrgMemberApi service. Server checks go to the group
 * manager; the password rule and both reset paths go to the service. Each callback reports back
 * only if a view is still attached. attachView must run first, because it is the only place the
 * service is assigned. Resets show progress before the call and hide it in both outcomes, while
 * the rule fetch shows none.
 */
package account.auth;

import app.core.InteractorFactory;
import app.workspace.MepCoreManager;

import app.protocol.ResponseData;

import app.mvp.BasePresenter;

import com.belrazo.util.Log;

import app.model2.Group2;

import app.interactor.OrgMemberApi;
import app.interactor.ResultCallback;

public class PasswordResetPresenterImpl extends BasePresenter<PasswordResetView, Void> implements PasswordResetPresenter {

    /**
     * Null until attachView runs, so fetchPasswordRule and both reset methods need a prior
     * attachView.
     */
    private OrgMemberApi accountService;

    @Override
    public void attachView(PasswordResetView v) {
        super.attachView(v);
        accountService = InteractorFactory.getInstance().getNotificationInteractor();
    }

    @Override
    public void checkServerUrl(String server) {
        // A null or blank address makes no network call and shows the group already held by the
        // group manager.
        if (null != server && server.trim().length() != 0) {
            if (!server.startsWith("http")) {
                server = "https://" + server;
            }

            MepCoreManager.getInstance().getGroupManager().refreshGroup(server, new ResultCallback<Group2>() {
                @Override
                public void onCompleted(Group2 group) {
                    // Reads the view field once, so the null check and the call both use the same
                    // reference.
                    PasswordResetView v = view;
                    if (v != null) {
                        v.showServerInfo(group);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    PasswordResetView v = view;
                    if (v != null) {
                        // A failed refresh reaches the view as a null group, so showServerInfo
                        // must accept null.
                        v.showServerInfo(null);
                    }
                }
            });

            // Returning here keeps the fallback below from also showing the cached group while the
            // refresh is still running.
            return;
        }

        PasswordResetView v = view;
        if (v != null) {
            v.showServerInfo(MepCoreManager.getInstance().getGroupManager().getGroup());
        }
    }

    @Override
    public void resetPasswordWithCode(String serverUrl, String account, boolean isPhoneNum, String verificationCode, String password) {
        // The verification code is logged as "***" and the password is not logged at all.
        Log.d("SetNPPresenter", "resetP(), account={}, isPhoneNum={}, verificationCode={},",  account, isPhoneNum, "***");
        if (view != null) {
            // Every showProgress here is matched by a hideProgress in both callbacks, so the
            // spinner ends whichever way the call finishes.
            view.showProgress();
        }

        accountService.resetPasswordByCode(serverUrl, account, isPhoneNum, verificationCode, password, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d("SetNPPresenter", "resetP onCompleted");
                if (view != null) {
                    view.hideProgress();
                    view.onPasswordReset();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("SetNPPresenter", "resetP onError, errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    // Code-based failures go to showResetError and token-based ones go to
                    // showTokenError, so the view can tell the two paths apart.
                    view.showResetError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void fetchPasswordRule(String account) {
        accountService.getPasswordRule(account, new ResultCallback<ResponseData>() {
            @Override
            public void onCompleted(ResponseData result) {
                // A null rule is dropped, and on error the failure is only logged, so the view
                // gets no callback in either case.
                if(null != result && null != view){
                    view.showPasswordRule(result);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("SetNPPresenter", "getPasswordRule, errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void resetPasswordWithToken(String t, String account, String password) {
        // The token is masked in the log, like the verification code above.
        Log.d("SetNPPresenter", "resetP() t={}", "***");
        if (view != null) {
            view.showProgress();
        }
        accountService.resetPasswordByToken(t, account, password, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d("SetNPPresenter", "resetP onCompleted");
                if (view != null) {
                    view.hideProgress();
                    view.onPasswordReset();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("SetNPPresenter", "resetP onError, errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showTokenError(errorCode, message);
                }
            }
        });
    }
}
