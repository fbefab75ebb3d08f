/*
 * Requests a verification code for the current user, by email or by phone, and reports the result
 * to the attached view. It also answers two sign-up flags from the current group and returns the
 * profile from the profile interactor. The send path is chosen once per request and captured by
 * the callback, so the view is told which contact the code went to. Progress is shown before the
 * request and hidden on either outcome.
 */
package account.auth;

import android.text.TextUtils;

import app.core.InteractorFactory;
import app.workspace.MepCoreManager;

import app.interactor.MyProfileInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.OrgMemberApi;
import app.interactor.ResultCallback;

import app.model2.ChatConfig;

import app.mvp.BasePresenter;

import com.belrazo.util.Log;

/**
 * The interactors are assigned in attachView, so fetchVerificationCode and getUserInfo need a
 * prior attachView.
 */
public class VerificationPresenterImpl extends BasePresenter<VerificationView, Void> implements AccountPresenter {

    private MyProfileInteractor profileRepo;
    private OrgMemberApi accountService;

    @Override
    public void attachView(VerificationView view) {
        super.attachView(view);
        // Each attach fetches the profile interactor singleton and the service afresh; getUserInfo
        // reads from this reference.
        profileRepo = MyProfileInteractorImpl.getInstance();
        accountService = InteractorFactory.getInstance().getNotificationInteractor();
    }

    @Override
    public boolean isPhoneNumberSet() {
        // Both flag methods read the group live on each call, so a refreshed group changes their
        // answers.
        return MepCoreManager.getInstance().getGroupManager().getGroup().isPhoneSignUpWithPrimary();
    }

    @Override
    public boolean isEmailSet() {
        return MepCoreManager.getInstance().getGroupManager().getGroup().isPhoneNumberSignUpEnabled();
    }

    @Override
    public void fetchVerificationCode(String email, String phone) {
        if (view != null) {
            view.showProgress();
        }

        final boolean isPhone;
        // The phone path runs only when email is empty and phone is not: ("", "555") picks phone,
        // ("a@b", "555") picks email, and both empty picks email with an empty address.
        if (TextUtils.isEmpty(email) && !TextUtils.isEmpty(phone)) {
            isPhone = true;
        } else {
            isPhone = false;
        }

        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d("FPPresenter", "fetchVerificationCode() onCompleted");
                if (view != null) {
                    view.hideProgress();
                    // The contact reported is the one the code was sent to, so the view can show
                    // it together with the channel.
                    view.onVerificationCodeFetched(isPhone ? phone : email, isPhone);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("FPPresenter", "fetchVerificationCode() onError, errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.onVerificationError(errorCode);
                }
            }
        };
        if (!isPhone) {

            // Both branches pass the same null arguments and the same 2; they differ only in the
            // send method and the address.
            accountService.sendEmailVerificationCode(null, null, email, null, 2, callback);
        } else {

            accountService.sendPhoneVerificationCode(null, null, phone, null, 2, callback);
        }
    }

    @Override
    public ChatConfig getUserInfo() {
        return profileRepo.getMyProfile();
    }
}
