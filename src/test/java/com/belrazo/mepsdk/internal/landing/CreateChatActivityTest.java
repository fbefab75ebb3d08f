package com.belrazo.mepsdk.internal.landing;

import static com.belrazo.mepsdk.ChatsetTestUtil.chatIdOf;
import static com.belrazo.mepsdk.ChatsetTestUtil.click;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import app.client.SdkClient;
import app.res.MepClientInternal;
import app.workspace.MepCoreManager;
import com.belrazo.mepsdk.domain.OpenChat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 8 job 1: start a 1:1 chat with a contact from the new-chat screen. */
@RunWith(RobolectricTestRunner.class)
public class CreateChatActivityTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
        // screens left open by earlier tests in this process (the stack is a singleton)
        for (android.app.Activity open : app.activity.ActivityStack.getInstance().getActivities()) {
            open.finish();
        }
    }

    /** Taps the contact on the new-chat screen; returns the chat screen it opens. */
    private Intent startChatWith(String name) {
        MepClientInternal.createNewConversation(RuntimeEnvironment.getApplication(), null);
        Intent screen = nextStarted();
        assertEquals(CreateChatActivity.class.getName(), screen.getComponent().getClassName());
        CreateChatActivity activity = start(CreateChatActivity.class, screen);
        click(activity, name);
        idle();
        Intent chat = nextStarted();
        assertNotNull("no chat opened", chat);
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        return chat;
    }

    @Test
    public void startsOneChatWithAContactAndReopensIt() {
        signUp("Bea", "Contact");
        signUp("Al", "Owner");

        String chatId = chatIdOf(startChatWith("Bea Contact"));
        assertNotNull(MepCoreManager.getInstance().getSyncManager().getBinderById(chatId));

        assertEquals(chatId, chatIdOf(startChatWith("Bea Contact")));
    }
}
