/*
 * Robolectric test of the profile tab's Support screen. contactSupport signs in, taps the profile
 * tab and then Support, builds SupportActivity from the started intent, taps Contact support and
 * waits for the chooser. It checks the chooser wraps an ACTION_SEND mail with the support subject
 * and an attached stream, and returns that mail. The test calls it twice: once with no support
 * address on the org, and once after an UPDATE_GROUP sets one, resetting the address in a finally
 * block.
 */
package com.belrazo.mepsdk.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import app.client.SdkClient;
import app.protocol.Request;
import app.res.R;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Profile tab > Support, on a phone's screen: the screen says what it is, and its button mails the logs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SupportActivityTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    /** From the app's start: profile tab > Support > Contact support; the chooser of the log e-mail. */
    private static Intent contactSupport(String email) throws InterruptedException {
        Activity main = SignInSteps.signInToMainWindow(email, "secret-1");
        HomeTestUtil.tapOnScreen(main, main.getString(R.string.signin_tab_profile));
        HomeTestUtil.tapOnScreen(main, main.getString(R.string.profile_support));
        // The tap only records an intent, so the screen is built from it and then idled so its
        // views settle.
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, SignInSteps.nextStarted()).setup().get();
        SignInSteps.idle();
        SignInSteps.screenshot(support, "support");
        assertNotNull("titled", HomeTestUtil.onScreen(support, support.getString(R.string.profile_support)));
        HomeTestUtil.tapOnScreen(support, support.getString(R.string.support_contact));
        Intent chooser = null;
        // The chooser is started only after work that takes real time, so this waits with real
        // sleeps: up to 2400 tries of 50 ms each, or 120 s, idling and checking for a started
        // intent on each try.
        for (int i = 0; i < 2400 && chooser == null; i++) {
            Thread.sleep(50);
            SignInSteps.idle();
            chooser = SignInSteps.nextStarted();
        }
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail itself travels as the chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(support.getString(R.string.more_contact_support_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // A non-null EXTRA_STREAM is taken as the logs attachment.
        assertNotNull("the logs attached", mail.getParcelableExtra(Intent.EXTRA_STREAM));
        return mail;
    }

    @Test
    public void contactSupportMailsTheLogsToTheOrgsSupport() throws InterruptedException {
        // A fresh account whose sign-in the session below reuses to read its org.
        String email = SignInSteps.account("Help", "secret-1");
        // with no support address the user picks the recipient
        assertNull(contactSupport(email).getStringArrayExtra(Intent.EXTRA_EMAIL));

        // the org's admin names its support address (server side, outside the app)
        Request org = new Request("UPDATE_GROUP");
        // READ_ORG_BY_ACCOUNT gives the signed-in account's org id, which the UPDATE_GROUP
        // targets.
        org.setObjectId(SdkClient.getInstance().sendRequest(new Request("READ_ORG_BY_ACCOUNT"), null).getData().getString("org_id"));
        org.addDataItem("support_email", "help@example.com");
        SdkClient.getInstance().sendRequest(org, null);
        // Cleared so that contactSupport's fresh sign-in reads the org with its new address.
        SdkClient.getInstance().clearSession();
        // The finally block blanks the address again even when the assertion fails.
        try {
            // The recipient list must hold exactly the one address that was set.
            assertArrayEquals(new String[]{"help@example.com"}, contactSupport(email).getStringArrayExtra(Intent.EXTRA_EMAIL));
        } finally {
            org.addDataItem("support_email", ""); // the org is shared by the tests' accounts
            SdkClient.getInstance().sendRequest(org, null);
        }
    }
}
