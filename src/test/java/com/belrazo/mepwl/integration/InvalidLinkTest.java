package com.belrazo.mepwl.integration;

import static com.belrazo.mepwl.SignInSteps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.fragment.app.Fragment;
import app.client.SdkClient;
import app.invalidlink.InvalidLinkFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job "an invalid link shows its page" (issue 29 job 5): a password-reset link whose token the server does not know. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InvalidLinkTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void unknownResetLinkShowsTheInvalidLinkPage() {
        LinkSteps.openFromOutside(LinkSteps.PORTAL + "?action=changepass&token=no-such-token");

        Intent next = LinkSteps.nextScreen();
        assertEquals(MXStackActivity.class.getName(), next.getComponent().getClassName());
        MXStackActivity page = Robolectric.buildActivity(MXStackActivity.class, next).setup().get();
        idle();
        Fragment shown = page.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof InvalidLinkFragment);
        SignInSteps.screenshot(page, "invalid-link");
        List<String> texts = ChatTestUtil.texts(shown.requireView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(page.getString(R.string.invalid_link_title),
                page.getString(R.string.invalid_link_message), page.getString(R.string.invalid_link_contact_support))));
        assertTrue(shown.requireView().findViewById(R.id.invalid_link_contact_support).isShown());
    }

    /** Signed in, she opens a stale reset link from a mail: the page's "Contact support" writes to the support address her org's admin set. */
    @Test
    public void contactSupportMailsTheOrgsSupportAddress() {
        String email = SignInSteps.account("Stale", "secret12");
        LinkSteps.server().setOrgSetting("support_email", "help@acme.example.com");
        try {
            SignInSteps.signInToMainWindow(email, "secret12");
            // a mail app on the phone
            ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
            IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
            mailto.addCategory(Intent.CATEGORY_DEFAULT);
            mailto.addDataScheme("mailto");
            ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            apps.addActivityIfNotPresent(mailApp);
            apps.addIntentFilterForActivity(mailApp, mailto);

            LinkSteps.openFromOutside(LinkSteps.PORTAL + "?action=changepass&token=no-such-token");
            MXStackActivity page = Robolectric.buildActivity(MXStackActivity.class, LinkSteps.nextScreen()).setup().get();
            idle();
            SignInSteps.screenshot(page, "invalid-link-signed-in");
            page.findViewById(R.id.invalid_link_contact_support).performClick();
            idle();

            Intent mail = SignInSteps.nextStarted();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:help@acme.example.com", mail.getDataString());
        } finally {
            LinkSteps.server().setOrgSetting("support_email", "");
        }
    }
}
