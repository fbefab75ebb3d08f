package lifecycle;

import android.app.Activity;

import com.belrazo.mepwl.onboarding.OnBoardingActivity;

/**
 * After an account was removed: the sign-in page, for the org the account belonged to.
 */
public final class AccountNavigator {
    private AccountNavigator() {
    }

    public static void navigate(Activity activity, String orgName, String email, String phone) {
        activity.startActivity(OnBoardingActivity.createLoginIntent(activity, null, null, email, phone, false));
    }
}
