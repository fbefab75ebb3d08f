package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import app.client.SdkClient;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 10 job 3: the assignee opens an action from its chat row and completes it; the requester sees it done. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ActionFromChatTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void assigneeAcknowledgesFromTheChatRowAndTheRequesterSeesItDone() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        UserBinder chat = ActionFlows.workspace("Terms", bob);
        ActionFlows.create(chat, 20, null, "Read the terms", bob);

        ChatTestUtil.signIn(bob);
        Activity chatScreen = ChatTestUtil.openChat(chat);
        Activity details = ActionFlows.openRow(chatScreen, "Read the terms");
        ChatTestUtil.layout(details);
        ActionFlows.button(details.getWindow().getDecorView(), "Acknowledge").performClick();
        ChatTestUtil.idle();
        ActionFlows.confirm(); // "Mark as Complete": Continue
        details.finish();

        ChatTestUtil.signIn(tina);
        Activity tinas = ActionFlows.openFromChat(chat, "Read the terms");
        ActionJobs.shot(tinas, "i28-acknowledged-requester");
        List<String> texts = ChatTestUtil.texts(tinas.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Completed"));
        tinas.finish();
    }
}
