/*
 * Sends a file for signature from an owner to a signer, signs in as the signer and opens the
 * signing screen. The test then draws on its pad and taps its save and clear buttons, checking the
 * profile object after each step. A drawing is saved and a second, different one replaces it.
 * Clearing leaves no signature, and typed initials are saved and then cleared. The SignedOut rule
 * wraps each test, and the analytics sign stage is set back to 0 afterwards.
 */
package com.belrazo.binder.ui.pageview.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import app.model2.ChatConfig;
import app.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepwl.SignedOut;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On the signing screen the signer saves, replaces and clears their signature and initials. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MySignatureTest {
    @Rule
    public SignedOut signedOut = new SignedOut();

    @After
    public void signStage() {
        // Reset after each test, so later tests start at stage 0 whatever stage the signing screen
        // left.
        analytics.Analytics.getInstance().setSignStage(0);
    }

    @Test
    public void signerSavesReplacesAndClearsSignatureAndInitials() throws Exception {
        SignFileSteps.Sent sent = SignFileSteps.sentSignFile("Sig", "Own", "My signature");
        ChatTestUtil.signIn(sent.signer);
        ActivityController<MXSignActivity> screen = SignFileSteps.openSigningScreen(sent.chat);
        MXSignActivity signing = screen.get();
        // Read once and checked after every save or clear, so each assertion relies on this same
        // object reflecting changes made through the screen.
        ChatConfig me = MyProfileInteractorImpl.getInstance().getOrganization(); // my profile as the server holds it
        View shown = signing.findViewById(app.R.id.my_signature);

        // A drawn signature is saved to my profile and shown; a second drawing replaces it.
        SignFileSteps.draw(signing, 90, 30);
        signing.findViewById(app.R.id.save_signature).performClick();
        ChatTestUtil.idle();
        // Kept for comparison: the second stroke ends at (120, 60) instead of (90, 30), so its
        // stored signature must differ.
        String first = me.getSignature();
        assertTrue(me.hasSignature());
        assertTrue(shown.isShown());
        SignFileSteps.draw(signing, 120, 60);
        signing.findViewById(app.R.id.save_signature).performClick();
        ChatTestUtil.idle();
        assertNotEquals(first, me.getSignature());
        assertTrue(me.hasSignature());

        // Cleared: my profile holds no signature and none is shown.
        signing.findViewById(app.R.id.clear_signature).performClick();
        ChatTestUtil.idle();
        assertFalse(me.hasSignature());
        // A cleared signature reads as the empty string, not null.
        assertEquals("", me.getSignature());
        assertFalse(shown.isShown());

        // Initials typed and drawn are saved, then cleared.
        ((EditText) signing.findViewById(app.R.id.initials_input)).setText("SG");
        SignFileSteps.draw(signing, 40, 30);
        signing.findViewById(app.R.id.save_initials).performClick();
        ChatTestUtil.idle();
        assertTrue(me.hasInitials());
        // The stored initials text is exactly what was typed into the input.
        assertEquals("SG", me.getInitialsText());
        signing.findViewById(app.R.id.clear_initials).performClick();
        ChatTestUtil.idle();
        assertFalse(me.hasInitials());
        // Drives the activity through its remaining lifecycle so it is destroyed before the next
        // test.
        screen.pause().stop().destroy();
    }
}
