/*
 * Checks, on a phone-sized Robolectric screen with native graphics, that an action finished by its
 * assignee shows as Completed to the other member. Two accounts are made, then a workspace chat
 * and an action for Bob titled "Read the terms". Bob signs in, opens it from the chat, taps
 * Acknowledge and confirms. Tina then signs in, opens the same action, and the test asserts that
 * the page's texts include "Completed".
 */
package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import app.client.SdkClient;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The assignee opens an action from its step in the workspace and completes it; the requester sees it done. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionFromChatTest {
    /**
     * Clears any session left by an earlier test, so the sign-ups below start signed out.
     */
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void assigneeAcknowledgesFromItsStepAndTheRequesterSeesItDone() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        UserBinder chat = ActionFlows.workspace("Terms", bob);
        ActionFlows.create(chat, 20, null, "Read the terms", bob);

        // Bob, the assignee, signs in before the page is built so that it offers him the
        // Acknowledge button.
        ChatTestUtil.signIn(bob);
        Activity details = ActionFlows.openFromChat(chat, "Read the terms");
        ChatTestUtil.layout(details);
        ActionFlows.button(details.getWindow().getDecorView(), "Acknowledge").performClick();
        // Runs the click's posted work so the confirmation dialog exists before confirm looks for
        // it.
        ChatTestUtil.idle();
        ActionFlows.confirm(); // "Mark as Complete": Continue
        details.finish();

        ChatTestUtil.signIn(tina);
        Activity tinas = ActionFlows.openFromChat(chat, "Read the terms");
        ActionJobs.shot(tinas, "i28-acknowledged-requester");
        List<String> texts = ChatTestUtil.texts(tinas.getWindow().getDecorView());
        // The message is the whole text list, so a failure shows what the page did show.
        assertTrue(texts.toString(), texts.contains("Completed"));
        tinas.finish();
    }
}
