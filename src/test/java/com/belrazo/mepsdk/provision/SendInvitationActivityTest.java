/*
 * Opens the invitation form from a new account's contacts screen, fills its name and email fields,
 * and checks the toolbar's invite button and what reaches the org's invitation list. openForm
 * signs up an inviter, finds the invite row by its text on a screenshot, clicks it and starts
 * SendInvitationActivity from the started intent. fillIn fills the first two text fields under the
 * view pager and returns the invite button. invitedEmails reads the org's invitations back through
 * a RETRIEVE_LIST request. The tests cover a valid email, one with no @, and one an existing
 * account already uses.
 */
package com.belrazo.mepsdk.provision;

import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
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
import app.protocol.Request;
import app.protocol.ResponseData;
import app.res.ViewIds2;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.contact.ContactsActivity;
import com.belrazo.mepwl.R;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Invite an internal user from the contacts; an invalid email is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendInvitationActivityTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    /** From the contacts, "+ invite internal user": the invitation form. */
    private static SendInvitationActivity openForm() {
        // Each call signs up a fresh inviter, so every test starts from its own account's
        // contacts.
        ContactsActivity contacts = ChatsetTestUtil.contactsFromProfileTab(signUp("Al", "Inviter"));
        // the row says what it does, on the phone's screen
        View invite = ChatsetTestUtil.onScreen(ChatsetTestUtil.shot(contacts, "i34_invite_row"),
                contacts.getString(R.string.invite_internal_users));
        // The row found by its words must be the invite_internal view, so the click reaches that
        // row and not another showing the same text.
        assertEquals(R.id.invite_internal, invite.getId());
        invite.performClick();
        idle();
        Intent form = nextStarted();
        assertEquals(SendInvitationActivity.class.getName(), form.getComponent().getClassName());
        return start(SendInvitationActivity.class, form);
    }

    /**
     * This is a depth-first walk that appends into one shared list, so fields come out in layout
     * order, which fillIn counts on: name first, email second. Views inside an EditText are not
     * searched, and views that are neither EditText nor ViewGroup add nothing.
     */
    private static List<EditText> fields(View root, List<EditText> found) {
        if (root instanceof EditText) {
            found.add((EditText) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                fields(((ViewGroup) root).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Types the name and email and returns the toolbar's invite button (its word: Add) as the phone's screen shows it. */
    private static View fillIn(SendInvitationActivity form, String name, String email, String shot) {
        // Only fields under the view pager are collected; get(0) and get(1) throw if fewer than
        // two are found.
        List<EditText> inputs = fields(form.findViewById(ViewIds2.view_pager), new ArrayList<>());
        inputs.get(0).setText(name);
        inputs.get(1).setText(email);
        idle();
        View invite = ChatsetTestUtil.onScreen(ChatsetTestUtil.shot(form, shot), form.getString(R.string.Add));
        assertNotNull("the toolbar shows the invite button", invite);
        Toolbar toolbar = form.findViewById(ViewIds2.toolbar);
        // assertSame requires the view found by its text to be the very action view of the
        // toolbar's invite item, not a lookalike.
        assertSame(toolbar.getMenu().findItem(ViewIds2.menu_invite).getActionView(), invite);
        return invite;
    }

    /** The emails of the org's invitations, as the stand-in server holds them. */
    private static List<String> invitedEmails() {
        // The request asks for the invitations property of the signed-in user's organization,
        // found through MyProfileInteractorImpl.
        Request read = new Request("RETRIEVE_LIST");
        read.setRequestId("read-invitations");
        read.setObjectId(MyProfileInteractorImpl.getInstance().getOrganization().getOrgId());
        read.put("property", "invitations");
        List<String> emails = new ArrayList<>();
        // The list is filled only inside the callback, so the caller gets what the callback has
        // added by the time idle returns.
        SdkClient.getInstance().sendRequest(read, (response, message) -> {
            for (ResponseData invitation : response.getData().getList("invitations")) {
                emails.add(invitation.getString("email"));
            }
        });
        idle();
        return emails;
    }

    @Test
    public void invitesAnInternalUser() {
        SendInvitationActivity form = openForm();
        // The nanoTime part makes the email new on every run, so contains cannot match an
        // invitation left by an earlier run.
        String email = "ina." + System.nanoTime() + "@example.com";
        View invite = fillIn(form, "Ina Newcomer", email, "i46_invite_filled");
        assertTrue(invite.isEnabled());
        invite.performClick();
        // idleFor advances the main looper's clock by a second, running delayed work as well as
        // what is already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(form.isFinishing());
        assertTrue(invitedEmails().contains(email));
    }

    @Test
    public void anInvalidEmailIsRefused() {
        SendInvitationActivity form = openForm();
        View invite = fillIn(form, "Ina Newcomer", "ina-at-example.com", "i46_invite_mistyped");
        // For an email without @, the button is disabled and never clicked; the form stays open,
        // and the list read back must not contain that email.
        assertFalse("the invite button is greyed out", invite.isEnabled());
        assertFalse(form.isFinishing());
        assertFalse(invitedEmails().contains("ina-at-example.com"));
    }

    @Test
    public void anEmailAlreadyInUseIsNotInvitedAgain() {
        // signUp returns the new account's email, which is then typed into the form as the address
        // to invite.
        String taken = signUp("Tia", "Taken");
        SendInvitationActivity form = openForm();
        View invite = fillIn(form, "Tia Taken", taken, "i46_invite_taken");
        invite.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The form stays open and the taken email is absent from the invitations, so the click was
        // turned down.
        assertFalse(form.isFinishing());
        assertFalse(invitedEmails().contains(taken));
    }
}
