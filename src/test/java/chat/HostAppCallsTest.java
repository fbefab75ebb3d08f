/*
 * Checks the calls a host app makes through ChatClientInternal. After an account signs in to the
 * main window, isLoggedIn must report true. unlink then reports through an ApiCallback that
 * records "done" or the error code in a list. After idling, the list must hold only "done" and
 * isLoggedIn must report false.
 */
package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.client.SdkClient;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.mepwl.SignInSteps;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A host app asks whether the user is signed in, then unlinks the account. */
@RunWith(RobolectricTestRunner.class)
public class HostAppCallsTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void hostSeesSignInAndUnlinks() {
        String email = SignInSteps.account("Host", "secret-1");
        SignInSteps.signInToMainWindow(email, "secret-1");
        assertTrue(ChatClientInternal.isLoggedIn());

        List<String> heard = new ArrayList<>();
        ChatClientInternal.unlink(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                heard.add("done");
            }

            @Override
            public void onError(int code, String message) {
                heard.add("error " + code);
            }
        });
        // Idling runs the queued unlink work so the callback has fired before the list is read.
        SignInSteps.idle();

        assertEquals("[done]", heard.toString());
        assertFalse(ChatClientInternal.isLoggedIn());
    }
}
