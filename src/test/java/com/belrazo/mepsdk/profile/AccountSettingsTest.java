package com.belrazo.mepsdk.profile;

import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import app.client.SdkClient;
import app.res.ViewIds2;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import clientgroup.InternalAccountSettingsFragment;
import com.belrazo.mepwl.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 13 job 8 (the rest): my account settings' account row opens its page (the email and phone edit icons are always hidden, see the report). */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @After
    public void signOutAfter() {
        SdkClient.getInstance().clearSession();
    }

    /** Taps the shown row; the screen it starts is brought up as Android would, and returned with its intent. */
    private static Intent tap(Activity on, int row, Class<? extends Activity> expected) {
        View view = on.findViewById(row);
        assertTrue(view.isShown());
        view.performClick();
        idle();
        Intent started = nextStarted();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(expected, started).setup();
        idle();
        return started;
    }

    private static void tapPage(Activity on, int row, Class<?> page) {
        Intent started = tap(on, row, MXStackActivity.class);
        assertEquals(page.getName(), started.getStringExtra(MXStackActivity.EXTRA_FRAGMENT_CLASS));
    }

    @Test
    public void theAccountRowOpensTheAccountSettings() {
        MainActivity window = signInToMainWindow(account("settings", "secret12"), "secret12");
        BottomNavigationView tabs = window.findViewById(R.id.signin_main_tabs);
        tabs.setSelectedItemId(3);
        idle();

        ProfileDetailsActivity settings = Robolectric.buildActivity(ProfileDetailsActivity.class,
                openedBy(window, ViewIds2.profileHeader)).setup().get();
        idle();
        tapPage(settings, ViewIds2.account_item, InternalAccountSettingsFragment.class);
    }

    private static Intent openedBy(Activity on, int row) {
        on.findViewById(row).performClick();
        idle();
        return nextStarted();
    }
}
