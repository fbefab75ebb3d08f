package com.belrazo.mepwl.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import app.res.AppRegistry;
import app.res.MepClientInternal;

/**
 * The launcher. Signed in, it opens the main window; signed out, the sign-in screen, tagged
 * from_tag="splash" (AppHelper.isFromSplash) so that screen knows it is the app's start.
 */
public class SplashActivity extends Activity {
    private static final String TAG = "SplashActivity";

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean loggedIn = AppRegistry.isLoggedIn();
        Log.i(TAG, "onCreate: loggedIn={}", loggedIn);
        if (loggedIn) {
            MepClientInternal.showMainWindow(this);
        } else {
            Intent intent = OnBoardingActivity.createLoginIntent(this, null, null, null, null, false);
            intent.putExtra("from_tag", "splash");
            startActivity(intent);
        }
        finish();
    }
}
