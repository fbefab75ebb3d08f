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
import clientgroup.InternalAccountSettingsFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.contact.ContactsActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;
import com.belrazo.mepsdk.browser.BrowserActivity;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepwl.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import files.list.PendingInvitesFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 13 job 8: the profile tab and my account settings; each row opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    /** Taps the shown row and returns the screen it starts, brought up as Android would. */
    private static Activity tap(Activity on, int row, Class<? extends Activity> expected) {
        View view = on.findViewById(row);
        assertTrue(view.isShown());
        view.performClick();
        idle();
        Intent started = nextStarted();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(expected, started).setup().get();
        idle();
        return screen;
    }

    @Test
    public void eachRowOpensItsScreen() {
        String email = account("profile", "secret12");
        MainActivity window = signInToMainWindow(email, "secret12");
        BottomNavigationView tabs = window.findViewById(R.id.signin_main_tabs);
        tabs.setSelectedItemId(3);
        idle();

        tap(window, ViewIds2.contactsItem, ContactsActivity.class);
        Activity invites = tap(window, ViewIds2.invitesItem, MXStackActivity.class);
        assertEquals(PendingInvitesFragment.class.getName(),
                invites.getIntent().getStringExtra(MXStackActivity.EXTRA_FRAGMENT_CLASS));
        tap(window, ViewIds2.supportRow, SupportActivity.class);
        tap(window, ViewIds2.feedbackRow, BrowserActivity.class);

        // my account settings
        Activity settings = tap(window, ViewIds2.profileHeader, ProfileDetailsActivity.class);
        tap(settings, ViewIds2.change_password_item, ChangePasswordActivity.class);
        tap(settings, ViewIds2.presence_online_item, EditPresenceActivity.class);
        Activity account = tap(settings, ViewIds2.account_item, MXStackActivity.class);
        assertEquals(InternalAccountSettingsFragment.class.getName(),
                account.getIntent().getStringExtra(MXStackActivity.EXTRA_FRAGMENT_CLASS));
    }
}
