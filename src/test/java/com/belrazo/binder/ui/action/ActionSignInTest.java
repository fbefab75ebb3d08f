/*
 * Checks that an action with no due date still counts in the main window's actions card at
 * sign-in. Two accounts, a workspace chat and an undated action for Bob are made. The session is
 * then cleared and Bob signs in to the main window. The card must be shown, and its count must
 * read 1.
 */
package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.SignInSteps;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** An action assigned to me with no due date; I open the app and sign in; the main window shows it waiting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionSignInTest {
    @Rule
    public final ShownActivities shown = new ShownActivities();

    @Test
    public void actionWithNoDueDateShowsAtSignIn() {
        String bob = ChatTestUtil.signUp("Bob");
        ChatTestUtil.signUp("Tina");
        UserBinder chat = ActionFlows.workspace("Trip", bob);
        ActionFlows.createWithoutDueDate(chat, 10, "Approve the trip", bob);

        // Clearing the session makes the sign-in below run from a signed-out state, as Bob.
        SdkClient.getInstance().clearSession();
        MainActivity window = SignInSteps.signInToMainWindow(bob, "Secret123!");
        // The sign-in window is handed to the rule.
        shown.add(window);
        ActionJobs.shot(window, "i28-signin-no-due-date");
        assertTrue("actions card shown", window.findViewById(ViewIds2.summary_card).isShown());
        // Every non-digit character is stripped from the count's text, so only its number is
        // compared with "1".
        assertEquals("1", ((TextView) window.findViewById(ViewIds2.summary_count)).getText().toString().replaceAll("\\D", ""));
    }
}
