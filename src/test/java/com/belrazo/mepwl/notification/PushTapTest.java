/*
 * Sends a chat push through FCMService after a message was posted in that chat, then taps the only
 * notification and checks that the chat activity opens showing the message. The notification
 * activity only routes: it must finish itself, and the chat shows up as a newly started activity
 * read through nextStarted.
 */
package com.belrazo.mepwl.notification;

import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import app.account.AccountProvider;
import app.client.SdkClient;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.fcm.FCMService;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tap a push notification: a push about a chat arrives, its tap opens that chat. */
@RunWith(RobolectricTestRunner.class)
public class PushTapTest {
    /**
     * Each test starts with no session, so signInToMainWindow signs in the freshly made account.
     */
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void tapOnChatPushOpensTheChat() {
        signInToMainWindow(account("pushtap", "secret12"), "secret12");
        UserBinder chat = ChatTestUtil.createChat("Pushed chat");
        Activity earlier = ChatTestUtil.openChat(chat);
        ChatTestUtil.send(earlier, "see you at noon");
        // The chat screen used to send the message is finished before the push, so the screen
        // checked later is the one the tap starts.
        earlier.finish();
        Context app = RuntimeEnvironment.getApplication();

        // chat_id ties the push to the chat's board id and user_id to the signed-in account; title
        // and message repeat what was sent.
        Intent push = new Intent(app, FCMService.class).putExtra("chat_id", chat.getBoardId())
                .putExtra("user_id", AccountProvider.getInstance().getUserId())
                .putExtra("title", "Pushed chat").putExtra("message", "see you at noon");
        Robolectric.buildService(FCMService.class, push).create().startCommand(0, 1);
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one notification is expected, so index 0 is the push sent here.
        assertEquals(1, shown.size());
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();

        Activity tapped = Robolectric.buildActivity(MEPNotificationActivity.class, tap).setup().get();
        // One second of main-looper time lets the routing posted by the tap activity start the
        // chat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent opened = nextStarted();
        assertEquals(OpenChat.ChatActivity.class.getName(), opened.getComponent().getClassName());
        Activity chatScreen = ChatTestUtil.showStarted(opened);
        // The message is searched among all texts under the window's decor view, so the check
        // passes wherever the message is drawn.
        assertTrue(ChatTestUtil.texts(chatScreen.getWindow().getDecorView()).contains("see you at noon"));
        assertTrue(tapped.isFinishing());
    }
}
