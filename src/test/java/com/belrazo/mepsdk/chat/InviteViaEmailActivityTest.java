/*
 * A Robolectric test of InviteViaEmailActivity, built from its own createEmailIntent. The done
 * menu item's action view stays disabled for bea.guest@example and becomes enabled for a valid
 * address. Clicking it finishes the screen with RESULT_OK and the trimmed address in the "email"
 * extra.
 */
package com.belrazo.mepsdk.chat;

import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import app.client.SdkClient;
import com.belrazo.mepsdk.ChatsetTestUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import sdk.ViewIds;

/** Inviting by email takes only a valid address. */
@RunWith(RobolectricTestRunner.class)
public class InviteViaEmailActivityTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void refusesAnInvalidEmailAndReturnsAValidOne() {
        ChatsetTestUtil.signUp("Al", "Owner");
        InviteViaEmailActivity screen = Robolectric.buildActivity(InviteViaEmailActivity.class,
                InviteViaEmailActivity.createEmailIntent(RuntimeEnvironment.getApplication())).setup().get();
        idle();
        ShadowActivity shadow = shadowOf(screen);
        // The done item is read from the options menu that Robolectric records on the shadow, and
        // its action view is what gets enabled and clicked.
        View invite = shadow.getOptionsMenu().findItem(ViewIds.menuItemDone).getActionView();
        EditText email = screen.findViewById(ViewIds.emailEdit);

        email.setText("bea.guest@example");
        assertFalse("an invalid email is refused", invite.isEnabled());

        // Spaces around the address are still accepted, and the result checked below expects them
        // removed.
        email.setText(" bea.guest@example.com ");
        assertTrue(invite.isEnabled());
        invite.performClick();
        idle();

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("bea.guest@example.com", shadow.getResultIntent().getStringExtra("email"));
        assertTrue(screen.isFinishing());
    }
}
