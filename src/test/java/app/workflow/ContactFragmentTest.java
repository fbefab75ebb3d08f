/*
 * Tests the contact screen of a pending client invitation. Each test signs in, invites a client,
 * then openContact goes from Pending invites through Resend to the ContactFragment shown in an
 * MXStackActivity. One test adds a phone number to a client invited by email. The other, for two
 * inviters in turn, adds an email to a client invited by phone only, then reopens the screen to
 * see it on record. save taps Save as found on a rendered screenshot, and each test reads the
 * stored value from the first relation.
 */
package app.workflow;

import static com.belrazo.mepsdk.ChatsetTestUtil.click;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.onScreen;
import static com.belrazo.mepsdk.ChatsetTestUtil.shot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import app.client.SdkClient;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignedOut;
import files.list.PendingInviteSteps;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Give a pending client a phone number or an email from their invitation's screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactFragmentTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    /** Profile tab > Pending invites > the invitation's Resend: the client's contact screen. */
    private static MXStackActivity openContact(MainActivity window) {
        MXStackActivity invites = PendingInviteSteps.openPendingInvites(window);
        click(invites, invites.getString(R.string.resend_invite));
        Intent started = nextStarted();
        // The Resend intent must name ContactFragment, so the activity built next hosts the screen
        // under test.
        assertEquals(ContactFragment.class.getName(), started.getStringExtra(MXStackActivity.EXTRA_FRAGMENT_CLASS));
        MXStackActivity contact = Robolectric.buildActivity(MXStackActivity.class, started).setup().get();
        idle();
        return contact;
    }

    /** The toolbar's Save, as the phone's screen shows it; tapped. */
    private static void save(MXStackActivity contact, String shot) {
        // Save is looked up in the rendered screenshot, so a Save that is not drawn fails the
        // assertion instead of being clicked.
        View save = onScreen(shot(contact, shot), contact.getString(R.string.save));
        assertNotNull("the toolbar shows Save", save);
        save.performClick();
        idle();
    }

    @Test
    public void addsAPhoneNumberToAClientsInvitation() {
        MainActivity window = PendingInviteSteps.signIn();
        // The nanoTime suffix makes the email and the name differ on each call.
        String email = "dee." + System.nanoTime() + "@example.com";
        PendingInviteSteps.inviteClient(window, "Dee Client" + System.nanoTime(), email);
        MXStackActivity contact = openContact(window);
        // her email on record is shown, not offered for editing
        assertNotNull(onScreen(shot(contact, "i46_client_with_email"), email));
        // With an email already on record, the email input stays hidden.
        assertFalse(contact.findViewById(R.id.email_input).isShown());

        contact.findViewById(R.id.phone_radio).performClick();
        EditPhoneNumberView phone = contact.findViewById(R.id.phone_input);
        assertTrue(phone.isShown());
        // Typed with spaces, the number is expected back compact: "+1 650 555 0123" is saved as
        // "+16505550123".
        phone.getEditText().setText("+1 650 555 0123");
        idle();
        save(contact, "i46_client_phone_typed");

        assertTrue(contact.isFinishing());
        // The first relation is read as the client just invited.
        assertEquals("+16505550123", PendingInviteSteps.myRelations().get(0).getString("phone_number"));
    }

    @Test
    public void addsAnEmailToAClientInvitedByPhone() {
        for (String who : new String[] {"pia", "quin"}) { // two inviters, a client each
            MainActivity window = PendingInviteSteps.signIn();
            // The empty email invites by phone only. The number ends in 40 plus the name length:
            // "pia" gives "...0143" and "quin" gives "...0144".
            PendingInviteSteps.inviteClient(window, who + " Client" + System.nanoTime(), "", "+1 650 555 01" + (40 + who.length()));
            MXStackActivity contact = openContact(window);
            // Choosing Email reveals the email input that the next lines fill.
            onScreen(shot(contact, "i46_client_by_phone_" + who), contact.getString(R.string.people_email)).performClick();
            idle();
            EditText input = contact.findViewById(R.id.email_input);
            String email = who + "." + System.nanoTime() + "@example.com";
            input.setText(email);
            idle();
            assertTrue("the email field shows", onScreen(shot(contact, "i46_client_email_typed_" + who), email) != null);
            save(contact, "i46_client_email_typed_" + who);

            assertTrue(contact.isFinishing());
            assertEquals(email, PendingInviteSteps.myRelations().get(0).getString("email"));
            // the client's contact screen, opened again, shows the email on record
            MXStackActivity again = openContact(window);
            assertNotNull(onScreen(shot(again, "i46_client_email_saved_" + who), email));
            // Once saved, the email is shown as on record, and the input is hidden again.
            assertFalse(again.findViewById(R.id.email_input).isShown());
            // Clearing the session lets the next inviter sign in fresh.
            SdkClient.getInstance().clearSession();
        }
    }
}
