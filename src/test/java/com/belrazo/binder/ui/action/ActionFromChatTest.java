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
        UserBinder chat = ChatTestUtil.createChat("Terms", bob);
        ActionFlows.create(chat, 20, null, "Read the terms", bob);

        ChatTestUtil.signIn(bob);
        Activity chatScreen = ChatTestUtil.openChat(chat);
        View row = ActionFlows.row(chatScreen, "Read the terms");
        assertFalse(ChatTestUtil.texts(row).toString(), ChatTestUtil.texts(row).contains("Transaction done"));
        row.findViewById(app.res.ViewIds2.rootView).performClick();
        ChatTestUtil.idle();
        Intent opened = ChatTestUtil.nextStarted();
        assertNotNull(opened);
        assertEquals(ActionDetailsFragment.class.getName(), opened.getStringExtra("primary_fragment_clazz"));
        Activity details = Robolectric.buildActivity(MXStackActivity.class, opened).setup().get();
        ChatTestUtil.layout(details);
        ActionFlows.button(details.getWindow().getDecorView(), "Acknowledge").performClick();
        ChatTestUtil.idle();
        ActionFlows.confirm(); // "Mark as Complete": Continue
        details.finish();
        chatScreen.finish();

        ChatTestUtil.signIn(tina);
        Activity tinasChat = ChatTestUtil.openChat(chat);
        List<String> texts = ChatTestUtil.texts(ActionFlows.row(tinasChat, "Read the terms"));
        assertTrue(texts.toString(), texts.contains("Transaction done"));
        tinasChat.finish();
    }
}
