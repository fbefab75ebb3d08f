package app.workflow;

import static com.belrazo.mepsdk.ChatsetTestUtil.click;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

/** Issue 13 job 4: give a pending client a phone number from their invitation's screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void addsAPhoneNumberToAClientsInvitation() {
        MainActivity window = PendingInviteSteps.signIn();
        PendingInviteSteps.inviteClient(window, "Dee Client" + System.nanoTime(), "dee." + System.nanoTime() + "@example.com");
        MXStackActivity invites = PendingInviteSteps.openPendingInvites(window);
        click(invites, invites.getString(R.string.resend_invite));
        Intent started = nextStarted();
        assertEquals(ContactFragment.class.getName(), started.getStringExtra(MXStackActivity.EXTRA_FRAGMENT_CLASS));
        MXStackActivity contact = Robolectric.buildActivity(MXStackActivity.class, started).setup().get();
        idle();

        contact.findViewById(R.id.phone_radio).performClick();
        EditPhoneNumberView phone = contact.findViewById(R.id.phone_input);
        assertTrue(phone.isShown());
        phone.getEditText().setText("+1 650 555 0123");
        idle();
        shadowOf(contact).clickMenuItem(R.id.save_action);
        idle();

        assertTrue(contact.isFinishing());
        assertEquals("+16505550123", PendingInviteSteps.myRelations().get(0).getString("phone_number"));
    }
}
