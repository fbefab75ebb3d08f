/*
 * After signing in through the app, a push token registered through MepClientInternal is checked
 * to be stored as the signed-in user's push_token property.
 */
package com.belrazo.mepwl.fcm;

import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertEquals;

import app.account.AccountProvider;
import app.client.SdkClient;
import app.res.MepClientInternal;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Register for push: signed in through the app, the device's push token reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class PushRegisterTest {
    /**
     * Starts signed out so sign-in runs through the app's screens.
     */
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void pushTokenIsRecordedForTheSignedInUser() {
        signInToMainWindow(account("push", "secret12"), "secret12");

        // The token, channel and action are passed directly, with no real push service involved.
        MepClientInternal.registerNotificationSimple(null, "fcm-token-1", FCMService.CHANNEL_ID, "OPEN_MEP");

        String me = AccountProvider.getInstance().getUserId();
        // The account provider's user id must match the session's user object id.
        assertEquals(SdkClient.getInstance().getUserObjectId(), me);
        assertEquals("fcm-token-1", SdkClient.getInstance().getProperty(me, null, "push_token"));
    }
}
