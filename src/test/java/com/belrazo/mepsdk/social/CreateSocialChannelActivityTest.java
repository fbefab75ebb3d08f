/*
 * Robolectric test of starting a client chat over a social channel. It first links the owner and a
 * new client through the invite-a-client interactor. chatOverTheChannel drives the screens one by
 * one: the chat list's new-chat screen, CreateSocialChannelActivity, the client's row, the
 * channel, then the existing-client action. It returns the id carried by the chat intent that
 * opens. Calling it twice checks that the second run returns the first chat instead of making
 * another, and the client's own sign-in checks that the chat is listed on both sides.
 */
package com.belrazo.mepsdk.social;

import static com.belrazo.mepsdk.ChatsetTestUtil.chatIdOf;
import static com.belrazo.mepsdk.ChatsetTestUtil.click;
import static com.belrazo.mepsdk.ChatsetTestUtil.clickRow;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.workspace.MepCoreManager;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepwl.SignedOut;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Start a client chat over a social channel (new chat > social channel > client > channel). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateSocialChannelActivityTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void startsAClientChatOverASocialChannelOnce() {
        // nanoTime makes the client's name unique per run, so the row clickRow looks for matches
        // only this client.
        String client = "Cora" + System.nanoTime();
        String clientEmail = signUp(client, "Client");
        String al = signUp("Al", "Owner");
        // Al's client: connected through the invite-a-client form's call.
        app.interactor.UserRelationInteractorImpl relations = new app.interactor.UserRelationInteractorImpl();
        // The interactor is handed the shared SdkClient before createRelation is called on it.
        relations.sendRequest(SdkClient.getInstance(), null);
        // The relation's display name, client + " Client", is the text chatOverTheChannel later
        // finds the row by. The empty callback ignores the result, and idle() lets the request
        // finish.
        relations.createRelation(client + " Client", client, "Client", null, clientEmail, null, null, null, false,
                new app.interactor.ResultCallback<app.model2.BinderInfo>() {
                });
        idle();

        String made = chatOverTheChannel(al, client + " Client");
        // Looked up in the signed-in owner's conversation list by the id the chat intent carried.
        UserBinder chat = MepCoreManager.getInstance().getConversationManager().getBinderById(made);
        assertNotNull("the chat is listed", chat);
        assertEquals("me and the client", 2, chat.getMemberCount());
        // the same client and channel again: the chat they have
        assertEquals(made, chatOverTheChannel(al, client + " Client"));

        // The client has the chat too.
        ChatsetTestUtil.signIn(clientEmail);
        // After switching sessions, the same id is found in the client's list.
        assertNotNull(MepCoreManager.getInstance().getConversationManager().getBinderById(made));
    }

    /** New chat > social channel > the client > the channel: the id of the chat that opens. */
    private static String chatOverTheChannel(String email, String client) {
        CreateChatActivity newChat = ChatsetTestUtil.newChatFromList(email);
        click(newChat, "New social channel");
        Intent social = nextStarted();
        // The new-chat screen only starts an intent, so the test checks its target before building
        // that screen.
        assertEquals(CreateSocialChannelActivity.class.getName(), social.getComponent().getClassName());
        CreateSocialChannelActivity channels = start(CreateSocialChannelActivity.class, social);
        clickRow(channels, client);
        // Picks the channel row by its shown text.
        click(channels, "Social type 10");
        ChatsetTestUtil.shot(channels, "i32_social_channel");
        click(channels, "Existing client action");
        idle();

        // The chat intent is taken only after idle(), because picking the action starts the chat
        // once its request has finished.
        Intent chat = nextStarted();
        assertNotNull("no chat opened", chat);
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        // chatIdOf reads the chat id out of the intent, and both the lookup and the repeat check
        // use it.
        return chatIdOf(chat);
    }
}
