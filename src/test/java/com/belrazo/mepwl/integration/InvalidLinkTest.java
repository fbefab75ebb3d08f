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
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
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

/** An invalid link shows its page: a password-reset link whose token the server does not know. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InvalidLinkTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    private static final ComponentName MAIL_APP = new ComponentName("com.example.mail", "com.example.mail.Compose");

    /** A mail app on the phone. */
    @Before
    public void installMailApp() {
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        apps.addActivityIfNotPresent(MAIL_APP);
        apps.addIntentFilterForActivity(MAIL_APP, mailto);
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
            contactSupportOn(LinkSteps.PORTAL + "?action=changepass&token=no-such-token", "invalid-link-signed-in");
        } finally {
            LinkSteps.server().setOrgSetting("support_email", "");
        }
    }

    /**
     * Signed out, he opens two dead links of his org from mails (an invitation that was never sent, a used reset link):
     * on each page "Contact support" writes to the support address the org's admin set, as the portal's org page shows it.
     */
    @Test
    public void contactSupportSignedOutMailsTheOrgsSupportAddress() {
        SignInSteps.account("Member", "secret12");
        LinkSteps.server().setOrgSetting("support_email", "help@acme.example.com");
        try {
            contactSupportOn(LinkSteps.PORTAL + "?action=register&token=no-such-invitation", "invalid-invite-link-signed-out");
            contactSupportOn(LinkSteps.PORTAL + "?action=changepass&token=no-such-token", "invalid-reset-link-signed-out");
        } finally {
            LinkSteps.server().setOrgSetting("support_email", "");
        }
    }

    /** The link opened from outside shows the invalid-link page, whose "Contact support" starts a mail to the org's support in the mail app. */
    private static void contactSupportOn(String link, String shot) {
        LinkSteps.openFromOutside(link);
        MXStackActivity page = Robolectric.buildActivity(MXStackActivity.class, LinkSteps.nextScreen()).setup().get();
        idle();
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof InvalidLinkFragment);
        SignInSteps.screenshot(page, shot);
        FlowJobs.tap(page.findViewById(R.id.invalid_link_contact_support));
        idle();

        Intent mail = SignInSteps.nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@acme.example.com", mail.getDataString());
        assertEquals("the mail app takes it", MAIL_APP, RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(mail, 0).activityInfo.getComponentName());
        page.finish();
    }
}
