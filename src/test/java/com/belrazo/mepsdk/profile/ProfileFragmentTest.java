/*
 * Drives the profile tab of a signed-in main window under Robolectric and checks that each row
 * starts the screen it should. The two tap helpers differ only in how they find the row: one by
 * the text on screen, the other by view id. Both take the next started intent, assert its
 * component class, then build and set up that activity from the same intent. This lets the test
 * read the activity's extras or tap rows inside it in turn. The single test walks the tab's rows,
 * toggles the Settings section open and shut, and then taps three rows of the profile details
 * screen.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.mepwl.SignInSteps;
import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import app.client.SdkClient;
import app.res.ViewIds2;
import clientgroup.InternalAccountSettingsFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.browser.BrowserActivity;
import com.belrazo.mepsdk.contact.ContactsActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import files.list.PendingInvitesFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The profile tab on a phone's screen; each row shows its word and opens its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileFragmentTest {
    /**
     * Clearing the session before each test stops a sign-in left from an earlier test from
     * reaching signInToMainWindow.
     */
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    /** Taps the row that shows the word (scrolled to) and returns the screen it starts, brought up as Android would. */
    private static Activity tap(Activity on, String word, Class<? extends Activity> expected) {
        // The component check runs before the activity is built, so a tap that starts a different
        // screen fails here rather than later in setup.
        HomeTestUtil.tapOnScreen(on, word);
        Intent started = nextStarted();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        // Setting up the activity from the started intent runs it to resumed with the same extras,
        // so callers can read getIntent extras such as EXTRA_FRAGMENT_CLASS or find views in it;
        // idle then drains pending main-thread work.
        Activity screen = Robolectric.buildActivity(expected, started).setup().get();
        idle();
        return screen;
    }

    /**
     * This helper works like the text-based tap but finds the row by id. isShown requires the row
     * and all its ancestors to be visible before tapAround taps it.
     */
    private static Activity tap(Activity on, int row, Class<? extends Activity> expected) {
        View view = on.findViewById(row);
        assertTrue(view.isShown());
        HomeTestUtil.tapAround(view);
        Intent started = nextStarted();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(expected, started).setup().get();
        idle();
        return screen;
    }

    @Test
    public void eachRowOpensItsScreen() {
        // The email that account returns is signed in with the same password on the next line.
        String email = account("profile", "secret12");
        MainActivity window = signInToMainWindow(email, "secret12");
        HomeTestUtil.tapOnScreen(window, window.getString(R.string.signin_tab_profile));
        SignInSteps.screenshot(window, "profile_tab");
        // The tab must show the app's version label, matched exactly as the text reads.
        assertNotNull("the app's version", HomeTestUtil.onScreen(window, "6.1.0 (1)"));

        tap(window, window.getString(R.string.profile_contacts), ContactsActivity.class);
        // Invites opens a generic stack activity, so the row is told apart by the fragment class
        // name carried in its intent extra.
        Activity invites = tap(window, window.getString(R.string.profile_invites), MXStackActivity.class);
        assertEquals(PendingInvitesFragment.class.getName(),
                invites.getIntent().getStringExtra(MXStackActivity.EXTRA_FRAGMENT_CLASS));
        tap(window, window.getString(R.string.profile_support), SupportActivity.class);
        tap(window, window.getString(R.string.profile_feedback), BrowserActivity.class);

        // Settings opens its rows (the account's page among them) and closes them again
        String about = window.getString(R.string.profile_account);
        // The account row must be absent before Settings is tapped, present after the first tap
        // and absent after the second, which shows the section toggles.
        assertNull(HomeTestUtil.onScreen(window, about));
        HomeTestUtil.tapOnScreen(window, window.getString(R.string.profile_settings));
        SignInSteps.screenshot(window, "profile_settings");
        assertNotNull(HomeTestUtil.onScreen(window, about));
        HomeTestUtil.tapOnScreen(window, window.getString(R.string.profile_settings));
        assertNull(HomeTestUtil.onScreen(window, about));

        // my account settings
        Activity settings = tap(window, "Pat profile", ProfileDetailsActivity.class);
        // The details screen opened from the "Pat profile" row is the one tapped from here on, not
        // the main window; each of the three rows is found by id.
        tap(settings, ViewIds2.change_password_item, ChangePasswordActivity.class);
        tap(settings, ViewIds2.presence_online_item, EditPresenceActivity.class);
        // The account row also opens the stack activity, and the extra names
        // InternalAccountSettingsFragment as the page it hosts.
        Activity account = tap(settings, ViewIds2.account_item, MXStackActivity.class);
        assertEquals(InternalAccountSettingsFragment.class.getName(),
                account.getIntent().getStringExtra(MXStackActivity.EXTRA_FRAGMENT_CLASS));
    }
}
