package com.belrazo.mepwl.login;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import app.login.SignupData;
import app.model2.GroupMember;
import app.org.OrgItem;

/**
 * The host of the sign-in and sign-up pages (OnBoardingActivity): each page moves the flow on by
 * asking the host to show the next page.
 */
public interface TwoFaResultListener {
    void showGlobalLoginFragment(Bundle args, boolean isReLogin);

    void showInputPortalUrlFragment(Bundle args, String previousTag);

    void showAccountLoginFragment(Bundle args, String previousPageTag);

    void showSingleOrgLoginFragment(Bundle args, String previousTag);

    void showSamlSsoLoginFragment(Bundle args, String previousPageTag);

    void showPortalListFragment(Bundle args, LoginData data, List<OrgItem> portalList);

    void showVerifyVerificationCodeFragment(Bundle args, int reqCode, LoginData data, SignupData signupData);

    void showVerifySignupCodeFragment(Bundle args, int reqCode, LoginData data, SignupData signupData);

    void showConfirmSignupFragment(Bundle args, SignupData data, GroupMember member, String previousPageTag);

    void showExistingUserSignupPrompt(SignupData data);

    void showPendingUserSignupPrompt(SignupData data, GroupMember member);

    void showInvalidUserSignupPrompt(SignupData data);

    void openSsoLoginUrl(Uri uri);

    void onActivityResultForFragment(int reqCode, int resultCode, Bundle args);

    /** A verification page ended with resultCode; the page on top gets it. */
    default void onTwoFaResult(int reqCode, int resultCode, Bundle args) {
        onActivityResultForFragment(reqCode, resultCode, args);
    }

    /** The portals of the verified account are known: the user picks one. */
    default void onOrgInfosLoaded(Bundle args, LoginData data, List<OrgItem> orgs) {
        showPortalListFragment(args, data, orgs);
    }
}
