/*
 * Covers opening live chats from the host API, MepClientInternal.openLiveChat, and from the
 * dashboard card's channel entries, and checks that an unverified user is refused. Before any
 * sign-in, liveChatAccount turns on live chat for the new user's org, creates one routing channel
 * per name numbered from 21, records their ids, sets the user's verified flag and clears the
 * session; each test then signs in through the main window. Intents the app starts are read with
 * SignInSteps.nextStarted and shown with ChatTestUtil.showStarted. When an org was read, @After
 * turns the caps off and deletes every recorded channel.
 */
package livechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import app.client.SdkClient;
import app.interactor.Callback2;
import app.protocol.Request;
import app.res.MepClientInternal;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import model.LiveChannel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * A host app opens a live chat on a routing channel; the chat opens and the user writes in it.
 * The dashboard's live chat card, on a phone's screen, opens a channel's live chat and, again, continues it.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
    private String orgId;
    private final List<String> channels = new ArrayList<>();

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @After
    public void liveChatOff() {
        if (orgId != null) {
            Request caps = new Request("UPDATE_GROUP");
            caps.setObjectId(orgId);
            // Empty caps turn live chat off again for the shared org.
            caps.addDataItem("group_caps", "{}");
            SdkClient.getInstance().sendRequest(caps, null);
            for (String channel : channels) {
                Request delete = new Request("DELETE_ROUTING_CHANNEL");
                delete.setObjectId(orgId);
                delete.setItemId(channel);
                SdkClient.getInstance().sendRequest(delete, null);
            }
        }
        SdkClient.getInstance().clearSession();
    }

    /**
     * A new account; the org's admin turns live chat on with these channels (numbered 21, 22...), and makes the
     * user a verified client or not (server side, outside the app).
     */
    private String liveChatAccount(boolean verified, String... names) {
        String email = SignInSteps.account("Live", "secret-1");
        // This login is used only for the admin-side setup below; the session is cleared before
        // returning.
        SdkClient.getInstance().login(email, null, "secret-1", null, null);
        String userId = SdkClient.getInstance().getUserObjectId(); // the stand-in names the user id so
        orgId = SdkClient.getInstance().sendRequest(new Request("READ_ORG_BY_ACCOUNT"), null).getData().getString("org_id");
        Request caps = new Request("UPDATE_GROUP");
        caps.setObjectId(orgId);
        caps.addDataItem("group_caps", "{\"enable_acd\":true}");
        SdkClient.getInstance().sendRequest(caps, null);
        for (int i = 0; i < names.length; i++) {
            Request channel = new Request("CREATE_ROUTING_CHANNEL");
            channel.setGroupId(orgId);
            channel.addParam("name", names[i]);
            // The i-th name gets sequence 21 + i: with Orders and Returns, Orders is 21 and
            // Returns is 22.
            channel.addParam("sequence", 21 + i);
            channels.add(SdkClient.getInstance().sendRequest(channel, null).getData().getString("routing_channel_id"));
        }
        Request client = new Request("UPDATE_USER");
        client.setObjectId(userId);
        // The verified flag decides whether the user may start a live chat, as
        // onlyAVerifiedClientMayStartALiveChat checks.
        client.addDataItem("is_verified", verified);
        SdkClient.getInstance().sendRequest(client, null);
        // The caller signs in afresh through the UI with the returned email and the same password.
        SdkClient.getInstance().clearSession();
        return email;
    }

    @Test
    public void liveChatOpensAndContinues() {
        String email = liveChatAccount(true);
        SignInSteps.signInToMainWindow(email, "secret-1");

        List<String> result = new ArrayList<>();
        // The callback records either "ok" or the code and message, so a single assertion catches
        // both outcomes.
        MepClientInternal.openLiveChat(new LiveChannel(7, null), new Callback2<Void>() {
            @Override
            public void onSuccess(Void data) {
                result.add("ok");
            }

            @Override
            public void onError(int code, String message) {
                result.add(code + " " + message);
            }
        });
        SignInSteps.idle();
        // onSuccess ran exactly once, and onError never ran.
        assertEquals("[ok]", result.toString());
        Intent started = SignInSteps.nextStarted();
        assertNotNull("live chat opened", started);
        Activity chat = ChatTestUtil.showStarted(started);
        // Sends a message and lays the chat out so the message's text can be found among the
        // screen's texts.
        ChatTestUtil.send(chat, "Hello, I need help");
        ChatTestUtil.layout(chat);
        assertTrue(ChatTestUtil.texts(chat.getWindow().getDecorView()).contains("Hello, I need help"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dashboardCardOpensAChannelsLiveChatThenContinuesIt() {
        String email = liveChatAccount(true, "Orders", "Returns");
        Activity window = SignInSteps.signInToMainWindow(email, "secret-1");
        // Advances two seconds of main-looper time so the dashboard's live chat card shows its
        // channels before they are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SignInSteps.screenshot(window, "live_chat_card");
        assertNotNull(HomeTestUtil.onScreen(window, "Returns"));

        HomeTestUtil.tapOnScreen(window, "Orders");
        Intent first = SignInSteps.nextStarted();
        Activity chat = ChatTestUtil.showStarted(first);
        ChatTestUtil.send(chat, "Where is order 42?");
        // The first chat is closed before the same channel is tapped again.
        chat.finish();

        // the same channel again: the chat the user has open on it (what was written in it is the chat screen's)
        HomeTestUtil.tapOnScreen(window, "Orders");
        Intent again = SignInSteps.nextStarted();
        // Tapping the same channel again starts an intent for the same chat id as the first tap.
        assertEquals(ChatsetTestUtil.chatIdOf(first), ChatsetTestUtil.chatIdOf(again));
        // another channel: a chat of its own
        HomeTestUtil.tapOnScreen(window, "Returns");
        // A different channel gets a different chat id.
        assertNotEquals(ChatsetTestUtil.chatIdOf(first), ChatsetTestUtil.chatIdOf(SignInSteps.nextStarted()));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onlyAVerifiedClientMayStartALiveChat() {
        String email = liveChatAccount(false, "Orders", "Returns");
        Activity window = SignInSteps.signInToMainWindow(email, "secret-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        HomeTestUtil.tapOnScreen(window, "Orders");
        // For an unverified user the tap starts no activity; it shows a toast instead.
        assertNull("no chat opens", SignInSteps.nextStarted());
        assertEquals("Current user not allowed, only customer can open live chat.", ShadowToast.getTextOfLatestToast());
    }
}
