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
import app.res.MepClientInternal;
import app.workspace.MepCoreManager;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepwl.SignedOut;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 8 job 2: start a client chat over a social channel (new chat > social channel > client > channel). */
@RunWith(RobolectricTestRunner.class)
public class CreateSocialChannelActivityTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void startsAClientChatOverASocialChannel() {
        String client = "Cora" + System.nanoTime();
        String clientEmail = signUp(client, "Client");
        signUp("Al", "Owner");
        // Al's client: connected through the invite-a-client form's call.
        app.interactor.UserRelationInteractorImpl relations = new app.interactor.UserRelationInteractorImpl();
        relations.sendRequest(SdkClient.getInstance(), null);
        relations.createItem(client + " Client", client, "Client", null, clientEmail, null, null, null, false,
                new app.interactor.ResultCallback<app.model2.BinderInfo>() {
                });
        idle();

        MepClientInternal.createNewConversation(RuntimeEnvironment.getApplication(), null);
        CreateChatActivity newChat = start(CreateChatActivity.class, nextStarted());
        click(newChat, "chatset_new_social_channel");
        Intent social = nextStarted();
        assertEquals(CreateSocialChannelActivity.class.getName(), social.getComponent().getClassName());
        CreateSocialChannelActivity channels = start(CreateSocialChannelActivity.class, social);

        clickRow(channels, client + " Client");
        click(channels, "Social type 10");
        click(channels, "Existing client action");
        idle();

        Intent chat = nextStarted();
        assertNotNull("no chat opened", chat);
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        UserBinder made = MepCoreManager.getInstance().getSyncManager().getBinderById(chatIdOf(chat));
        assertNotNull("the chat is listed", made);
        assertEquals("me and the client", 2, made.getMemberCount());

        // The client has the chat too.
        ChatsetTestUtil.signIn(clientEmail);
        assertNotNull(MepCoreManager.getInstance().getSyncManager().getBinderById(made.getBoardId()));
    }
}
