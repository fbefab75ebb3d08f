/*
 * Covers signing up from an invitation link. invite signs up an inviter, opens the contacts, taps
 * the internal-user invite, fills the form's first two text fields with a name and email, and
 * sends it. It then signs out, so the invitee's steps start without a session. The test server
 * reports the token it mailed to that email, and the token goes into a register link. The screen
 * that link starts is built, and completeInvitedSignUp types a name and password, confirms, and
 * checks that the dashboard opens for an internal member. One test then signs in again with the
 * new password; the other opens the app-scheme link and goes through the pending-invite prompt
 * first.
 */
package com.belrazo.mepwl.integration;

import static com.belrazo.mepwl.SignInSteps.click;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.page;
import static com.belrazo.mepwl.SignInSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import app.res.AppRegistry;
import app.res.ViewIds2;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.contact.ContactsActivity;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import app.res.MepClientInternal;
import signup.NewUserSignupFragment;
import signup.PendingUserPromptFragment;
import signup.PendingUserSignupFragment;

/** Accept an invitation: invited from the contacts, she signs up from the mailed link, then signs in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InvitationLinkTest {
    /**
     * Each test runs under this rule; invite also clears the session on its own once the
     * invitation is sent.
     */
    @Rule
    public final SignedOut signedOut = new SignedOut();

    /** The inviter, signed in, invites an internal user from the contacts' "+ invite internal user" form. */
    private static void invite(String name, String email) {
        ChatsetTestUtil.signUp("Al", "Inviter");
        ContactsActivity contacts = ChatsetTestUtil.start(ContactsActivity.class,
                ContactsActivity.createIntent(RuntimeEnvironment.getApplication()));
        contacts.findViewById(R.id.invite_internal).performClick();
        idle();
        // The form is the screen the invite button started, read from the next started intent and
        // built as a live activity.
        SendInvitationActivity form = ChatsetTestUtil.start(SendInvitationActivity.class, ChatsetTestUtil.nextStarted());
        // The form's fields are found by walking the view pager's tree rather than by id; the walk
        // is depth-first, so index 0 must stay the name field and index 1 the email field.
        List<EditText> inputs = inputs(form.findViewById(ViewIds2.view_pager), new ArrayList<>());
        inputs.get(0).setText(name);
        inputs.get(1).setText(email);
        idle();
        Toolbar toolbar = form.findViewById(ViewIds2.toolbar);
        // The invite button is the toolbar menu item's action view, so it is clicked directly
        // instead of being selected through the menu.
        toolbar.getMenu().findItem(ViewIds2.menu_invite).getActionView().performClick();
        // One second of main-looper time lets the posted send complete; the form finishing is what
        // shows the invitation went through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("invitation sent", form.isFinishing());
        SdkClient.getInstance().clearSession();
    }

    /**
     * Collects every EditText under root into found, depth-first in child order, and returns that
     * same list; a view that is neither an EditText nor a ViewGroup adds nothing.
     */
    private static List<EditText> inputs(View root, List<EditText> found) {
        if (root instanceof EditText) {
            found.add((EditText) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                inputs(((ViewGroup) root).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void invitedUserSignsUpFromTheLinkThenSignsIn() {
        // nanoTime makes the address unique on each run, so an invitation left over from an
        // earlier test cannot be found instead.
        String email = "ivy." + System.nanoTime() + "@example.com";
        invite("Ivy Invited", email);
        // A null here means nothing was mailed to this address, which the next assertion reports.
        String token = LinkSteps.server().sentInvitation(email);
        assertNotNull("the invitation was mailed", token);

        LinkSteps.open(LinkSteps.PORTAL + "?action=register&token=" + token);
        Intent signup = LinkSteps.nextScreen();
        assertEquals(OnBoardingActivity.class.getName(), signup.getComponent().getClassName());
        OnBoardingActivity app = Robolectric.buildActivity(OnBoardingActivity.class, signup).setup().get();
        idle();
        completeInvitedSignUp(app, email, "Ivy Invited", "invitation-signup");

        // Signing out after the sign-up makes the new password prove itself on a fresh credential
        // sign-in rather than on the session the sign-up left behind.
        SdkClient.getInstance().clearSession();
        OnBoardingActivity signIn = SignInSteps.openSignedOut();
        SignInSteps.choosePortal(signIn);
        SignInSteps.logIn(signIn, email, "secret1234");
        assertEquals(DashboardActivity.class.getName(), LinkSteps.nextScreen().getComponent().getClassName());
        // The organization's email matching the invited address ties the new session to the
        // invited user.
        assertEquals(email, MyProfileInteractorImpl.getInstance().getOrganization().getEmail());
    }

    /**
     * The app's own register link, opened while the sign-in screen is open: she gives the invited email on the
     * sign-up page, the page says her invitation is pending (her name and email), and she goes on to accept it.
     */
    @Test
    public void appSchemeRegisterLinkFindsHerPendingInvitation() {
        String email = "ina." + System.nanoTime() + "@example.com";
        invite("Ina Invited", email);
        // The sign-in screen is opened first, so the link arrives while that screen is showing.
        SignInSteps.openSignedOut();

        // The link uses the app's own scheme with host register in place of the portal's address,
        // carrying the same action and token.
        LinkSteps.openFromOutside(MepClientInternal.getAppScheme() + "://register?action=register&token="
                + LinkSteps.server().sentInvitation(email));
        Intent signup = LinkSteps.nextScreen();
        assertEquals(OnBoardingActivity.class.getName(), signup.getComponent().getClassName());
        OnBoardingActivity app = Robolectric.buildActivity(OnBoardingActivity.class, signup).setup().get();
        idle();
        // This link lands on the general sign-up page rather than the invited one, so the email
        // has to be typed here.
        assertTrue(page(app) instanceof NewUserSignupFragment);
        type(app, R.id.signin_account_input, email);
        type(app, R.id.signin_name_input, "Ina Invited");
        type(app, R.id.signin_password_input, "secret1234");
        click(app, R.id.signin_next_button);

        assertTrue(page(app) instanceof PendingUserPromptFragment);
        SignInSteps.screenshot(app, "pending-invite-prompt");
        // The prompt joins the first name, the last name and the email, with a comma after each of
        // the first two.
        assertNotNull(ChatsetTestUtil.findText(page(app).requireView(), "Pending invite: Ina, Invited, " + email));
        click(app, R.id.signin_next_button);
        completeInvitedSignUp(app, email, "Ina Invited", "pending-invite-signup");
    }

    /** On the invited user's sign-up page: her name and a password, Next, then Confirm; she is signed in as the internal member she was invited as. */
    private static void completeInvitedSignUp(OnBoardingActivity app, String email, String name, String shot) {
        // Both link paths must have reached the invited sign-up page before this helper runs, and
        // it checks that the invited email is already shown there.
        assertTrue(page(app) instanceof PendingUserSignupFragment);
        assertNotNull("her invited email is shown", ChatsetTestUtil.findText(page(app).requireView(), email));
        type(app, R.id.signin_name_input, name);
        type(app, R.id.signin_password_input, "secret1234");
        SignInSteps.screenshot(app, shot);
        click(app, R.id.signin_next_button);
        // Next leads to the confirm step, and Confirm finishes the sign-up.
        click(app, R.id.signin_confirm_button);

        // signed in as the internal member of the inviter's org she was invited as: the internal users' window opens
        assertTrue(AppRegistry.isLoggedIn());
        assertEquals(DashboardActivity.class.getName(), LinkSteps.nextScreen().getComponent().getClassName());
        // isInternalUser confirms the session took the internal role from the invitation, not an
        // ordinary sign-up.
        assertTrue(MyProfileInteractorImpl.getInstance().getOrganization().isInternalUser());
    }
}
