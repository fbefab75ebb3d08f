package com.belrazo.mepwl.login;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.interactor.ResultCallback;
import app.login.SignupData;
import app.res.MepClientInternal;
import base.BaseFragment;
import meet.PendingTask;

/**
 * Base of the sign-in pages. A sign-in link (action=login with access_token, or action=register
 * with token) that reaches the sign-in screen is handed to the page on top.
 */
public class LoginFlowFragment extends BaseFragment {
    private static final String TAG = "LoginFlowFragment";

    protected TwoFaResultListener host() {
        Activity a = getActivity();
        return a instanceof TwoFaResultListener ? (TwoFaResultListener) a : null;
    }

    public void handleDeepLink(Uri uri) {
        String action = uri.getQueryParameter("action");
        Log.d(TAG, "handleDeepLink: action={}", action);
        if ("login".equalsIgnoreCase(action)) {
            String token = uri.getQueryParameter("access_token");
            if (!TextUtils.isEmpty(token)) {
                showProgress();
                MepClientInternal.loginWithToken(token, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        hideProgress();
                        onSignedIn();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        hideProgress();
                        showError(errorCode, message);
                    }
                });
            }
        } else if ("register".equalsIgnoreCase(action) && getActivity() instanceof com.belrazo.mepwl.onboarding.OnBoardingActivity) {
            SignupData data = new SignupData();
            data.setEmail(uri.getQueryParameter("email"));
            data.setInviteToken(uri.getQueryParameter("token"));
            data.setSignupType(SignupData.TYPE_INVITED_USER);
            ((com.belrazo.mepwl.onboarding.OnBoardingActivity) getActivity())
                    .showNewUserSignupFragment(getArguments(), data, getPageTag());
        }
    }

    /** Signed in: the main window opens, then what the user asked for before signing in. */
    protected void onSignedIn() {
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

    /** A copy of the page's arguments, to hand on to the next page. */
    protected Bundle argsCopy() {
        return getArguments() != null ? new Bundle(getArguments()) : new Bundle();
    }
}
