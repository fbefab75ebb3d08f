package com.belrazo.mepsdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import app.client.SdkClient;
import app.res.R;
import com.belrazo.mepwl.SignInSteps;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 82: from the support screen, "contact support" zips the app's logs and offers them to an e-mail app. */
@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void contactSupportMailsTheLogs() throws InterruptedException {
        String email = SignInSteps.account("Help", "secret-1");
        Activity main = SignInSteps.signInToMainWindow(email, "secret-1");
        SupportActivity.start(main, false);
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, SignInSteps.nextStarted()).setup().get();
        SignInSteps.idle();

        support.findViewById(R.id.btn_contact_support).performClick();
        Intent chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            SignInSteps.idle();
            chooser = SignInSteps.nextStarted();
        }

        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(support.getString(R.string.more_contact_support_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
