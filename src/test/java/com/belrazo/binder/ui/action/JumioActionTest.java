/*
 * Creates two identity-check requests for one assignee in a new workspace and checks that the
 * chat's transaction names the same integration as both its integration name and its app id. Each
 * of the two users then signs in in turn and opens the first request from the chat. The test
 * screenshots the page and checks that it shows the request's title. Only the assignee's page must
 * also carry the start button.
 */
package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import app.model2.Transaction;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import integration.api.JumioApi;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Tina asks Bob for Jumio identity checks on the new-action screens; each of them sees the check, Bob with its button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JumioActionTest {
    /**
     * Each details page opened in the loop is handed to this rule through add.
     */
    @Rule
    public final ShownActivities shown = new ShownActivities();

    @Test
    public void jumioCheckIsSentWithItsButton() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        UserBinder chat = ActionFlows.workspace("Onboarding", bob);
        ActionFlows.create(chat, 78, JumioApi.class, "Verify your identity", bob);
        ActionFlows.create(chat, 78, JumioApi.class, "Verify the co-signer", bob);

        // The transaction is read from the chat, not by title, so this checks the chat's request
        // rather than a particular one of the two.
        Transaction check = ActionFlows.chatTransaction(chat);
        assertEquals("Jumio", check.getIntegrationName());
        assertEquals("Jumio", check.getAppId());
        for (String who : new String[]{bob, tina}) {
            ChatTestUtil.signIn(who);
            Activity details = ActionFlows.openFromChat(chat, "Verify your identity");
            shown.add(details);
            // The first three characters of each sign-up result keep the two users' screenshot
            // names apart; a result shorter than three characters would throw here.
            ActionJobs.shot(details, "i28-jumio-" + who.substring(0, 3));
            assertTrue(ChatTestUtil.texts(details.getWindow().getDecorView()).contains("Verify your identity"));
            // The requester's page is checked for the title only; the start button is asserted for
            // the assignee alone.
            if (who.equals(bob)) {
                assertNotNull(ActionFlows.button(details.getWindow().getDecorView(), "Start verification"));
            }
        }
    }
}
