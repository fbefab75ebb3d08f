package com.belrazo.binder.ui.pageview.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;
import app.model2.Binder2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepwl.SignedOut;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules signing rests on: fields are signed only with a saved signature, and a sign file with unsigned fields is not submitted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SigningRulesTest {
    @Rule
    public SignedOut signedOut = new SignedOut();

    private ActivityController<MXSignActivity> screen;

    @After
    public void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        analytics.Analytics.getInstance().setSignStage(0);
    }

    @Test
    public void withoutASavedSignatureNothingIsSignedOrSubmitted() throws Exception {
        SignFileSteps.Sent sent = SignFileSteps.sentSignFile("Sru", "Oru", "Sign rules");
        Binder2 signFile = sent.signFile;
        ChatTestUtil.signIn(sent.signer);
        screen = SignFileSteps.openSigningScreen(sent.chat);
        MXSignActivity signing = screen.get();

        // Sign with no signature saved: the signer is told, and the field stays unsigned.
        signing.findViewById(app.R.id.adopt_signature).performClick();
        ChatTestUtil.idle();
        assertEquals(signing.getString(app.R.string.signature_field_save_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(signFile.getSignees().get(0).getElements().get(0).isSignedFromServer());

        // The sign bar's button with the field unsigned: the sign file is not submitted.
        TextView next = signing.findViewById(app.R.id.actionButton);
        assertEquals(signing.getString(app.R.string.next), next.getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        next.performClick();
        ChatTestUtil.idle();
        assertFalse(signFile.getSignees().get(0).isSubmitted());
    }
}
