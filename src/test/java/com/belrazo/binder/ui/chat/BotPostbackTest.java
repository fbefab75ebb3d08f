/*
 * Runs each test against a local integration server that is started before the test and stopped
 * after it. The client finds the server through the server.base.url system property. In the first
 * test the local client posts a bot's message with two postback buttons, the member taps one, and
 * the test polls until the answer text appears. In the second, a member sends a message with a
 * button; first the sender and then the other member tap it, and each must get the "Bot postback
 * error" toast. Both tests save screenshots along the way.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import app.client.LocalSdkClient;
import app.client.SdkClient;
import app.model2.UserBinder;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import integration.server.IntegrationServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * A member taps a button of a bot's message; the postback reaches the bot, which answers in the chat.
 * A button of a member's message says no bot answers it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BotPostbackTest {
    private IntegrationServer server;

    @Before
    public void startServer() throws Exception {
        SdkClient.getInstance().clearSession();
        // The server is given port 0, and its real address is read back through baseUrl().
        server = new IntegrationServer(0);
        server.start();
        // One trailing slash is removed, so "base/" becomes "base".
        System.setProperty("server.base.url", server.baseUrl().replaceAll("/$", ""));
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps later tests from reaching a server that has already stopped.
        System.clearProperty("server.base.url");
    }

    @Test
    public void tappedButtonGetsTheBotsAnswer() {
        String me = ChatTestUtil.signUp("Otto");
        UserBinder made = ChatTestUtil.createChat("Lunch orders");
        // the bot, server-side, asks in the chat
        ((LocalSdkClient) SdkClient.getInstance()).botPosts(made.getBoardId(), "Lunch Bot",
                "Soup or salad? [button type=bot_postback payload=SOUP]Soup[/button] [button type=bot_postback payload=SALAD]Salad[/button]");
        Activity chat = openFromChats(me, "Lunch orders");
        // The message shows its button labels in place of the markup, so the whole text reads
        // "Soup or salad? Soup Salad".
        tap(HomeTestUtil.onScreen(chat, "Soup or salad? Soup Salad"), "Salad");
        TextView answer = null;
        // Polls at most 6000 times with a 20 ms pause, about two minutes, and stops as soon as the
        // answer is found.
        for (int i = 0; i < 6000 && answer == null; i++) {
            pause();
            answer = HomeTestUtil.onScreen(chat, "Salad");
        }
        SignInSteps.screenshot(chat, "bot-postback");
        assertNotNull("the bot's answer shows", answer);
        // The tap must not have produced the error toast that a non-bot button gives.
        assertFalse(ShadowToast.showedToast("Bot postback error"));
    }

    /** A button in a member's message (no bot's) tells the member who taps it that no bot answers. */
    @Test
    public void buttonOfAMembersMessageTellsNoBotAnswers() {
        String ida = ChatTestUtil.signUp("Ida");
        String otto = ChatTestUtil.signUp("Otto");
        // The chat is created with Ida as a member, so both accounts can open it.
        ChatTestUtil.createChat("Greetings", ida);
        Activity chat = openFromChats(otto, "Greetings");
        // This message is sent by a member, not a bot, so its button has no bot to answer it.
        ChatTestUtil.send(chat, "Say hi [button type=bot_postback payload=HI]Press me[/button]");
        for (String member : new String[] {otto, ida}) {
            // The sender, Otto, taps first. Before Ida's turn the screen is finished and reopened
            // under her account.
            if (member.equals(ida)) {
                chat.finish();
                chat = openFromChats(ida, "Greetings");
            }
            // Resets the toast count to zero, so the wait below ends only on a toast from this
            // tap.
            ShadowToast.reset();
            tap(HomeTestUtil.onScreen(chat, "Say hi Press me"), "Press me");
            // Each round also idles, so toasts posted to the main looper get shown while the loop
            // waits.
            for (int i = 0; i < 6000 && ShadowToast.shownToastCount() == 0; i++) {
                pause();
                ChatTestUtil.idle();
            }
            screenshotWithToast(chat, "non-bot-button-" + (member.equals(ida) ? "ida" : "otto"));
            assertEquals("Bot postback error", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Signed out, from the launcher: the Chats tab, then the chat's row. */
    private static Activity openFromChats(String account, String name) {
        // Signs out first, so signInToMainWindow starts from the launcher even when a session is
        // open.
        SdkClient.getInstance().clearSession();
        MainActivity window = SignInSteps.signInToMainWindow(account, "Secret123!");
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(1);
        ChatTestUtil.idle();
        HomeTestUtil.tapRow(window, name);
        // The row tap starts the chat activity; its intent is taken and the screen is built from
        // it.
        return ChatTestUtil.showStarted(ChatTestUtil.nextStarted());
    }

    /** A finger's tap on the word in the text (a button of the message). */
    private static void tap(TextView text, String word) {
        // Aims one character into the word, so the touch falls inside the button and not on its
        // edge. For "Salad" in "Soup or salad? Soup Salad", indexOf gives 20 (the lowercase
        // "salad" at 8 does not match), so at is 21. A missing word gives -1 + 1 = 0, the start of
        // the text.
        int at = text.getText().toString().indexOf(word) + 1;
        int line = text.getLayout().getLineForOffset(at);
        float x = text.getTotalPaddingLeft() + text.getLayout().getPrimaryHorizontal(at);
        // x is the character's horizontal position plus the left padding; y is the middle of its
        // line plus the top padding.
        float y = text.getTotalPaddingTop() + (text.getLayout().getLineTop(line) + text.getLayout().getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form the tap the text's touch handling
        // receives.
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ChatTestUtil.idle();
    }

    /** Saves the screen with the toast shown last where the system shows toasts (its own toast layout, at the bottom). */
    private static void screenshotWithToast(Activity screen, String name) {
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        // The platform's own toast layout is looked up by name, so the saved image shows the toast
        // as the system would draw it.
        int layout = Resources.getSystem().getIdentifier("transient_notification", "layout", "android");
        View toast = LayoutInflater.from(screen).inflate(layout, decor, false);
        ((TextView) toast.findViewById(android.R.id.message)).setText(ShadowToast.getTextOfLatestToast());
        FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // 64 dp turned into pixels; at xhdpi the density is 2, giving 128 px above the bottom.
        at.bottomMargin = (int) (64 * screen.getResources().getDisplayMetrics().density);
        decor.addView(toast, at);
        SignInSteps.screenshot(screen, name);
        // The toast is removed again, so later view searches and screenshots do not see it.
        decor.removeView(toast);
    }

    /** Real time passes (the microphone and the server work on their own threads). */
    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of being swallowed.
            throw new AssertionError(e);
        }
    }
}
