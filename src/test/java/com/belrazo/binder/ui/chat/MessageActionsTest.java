/*
 * Before each test, Bea and Ann sign up, Ann makes a chat that invites Bea and sends TEXT, and
 * then Bea signs in and opens that chat, so every test acts on Ann's message from Bea's screen.
 * choose long-presses the message and picks a menu entry by its id.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Act on one message (Ann's, as Bea sees it): copy it, open its details, mention its sender. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MessageActionsTest {
    private static final String TEXT = "see the plan";
    private Activity screen;

    @Before
    public void annPostsToBea() {
        SdkClient.getInstance().clearSession();
        String bea = ChatTestUtil.signUp("Bea");
        // Ann signs up last, so she is signed in when the chat is made and TEXT is sent.
        ChatTestUtil.signUp("Ann");
        UserBinder chat = ChatTestUtil.createChat("Plans", bea);
        Activity annsView = ChatTestUtil.openChat(chat);
        ChatTestUtil.send(annsView, TEXT);
        // Ann's screen is closed before Bea signs in and opens the chat herself.
        annsView.finish();
        ChatTestUtil.signIn(bea);
        screen = ChatTestUtil.openChat(chat);
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        choose(100);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The first clip item must equal the message text exactly.
        assertEquals(TEXT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void detailsNameTheSender() {
        choose(110);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The full list of dialog texts serves as the failure message, so a miss shows what the
        // dialog did contain.
        assertTrue(ChatTestUtil.texts(dialog).toString(), ChatTestUtil.texts(dialog).contains("Member info: Ann"));
    }

    @Test
    public void longPressOnTheSendersPictureMentionsThem() {
        View row = message();
        // Climbs to the row, the view whose direct parent is the list, so the avatar found is the
        // one beside this message.
        while (!(row.getParent() instanceof android.widget.ListView)) {
            row = (View) row.getParent();
        }
        row.findViewById(ViewIds2.avatar).performLongClick();
        ChatTestUtil.idle();
        // The composer holds "@", the sender's full name ("Ann Tester", with the last name the
        // sign-up helper gives) and a trailing space.
        assertEquals("@Ann Tester ", ((EditText) screen.findViewById(ViewIds2.et_message)).getText().toString());
    }

    private TextView message() {
        return ChatsetTestUtil.findText(screen.getWindow().getDecorView(), TEXT);
    }

    /** Long-presses the message and picks the entry of that id from the menu it opens. */
    private void choose(int menuId) {
        message().performLongClick();
        ChatTestUtil.idle();
        HomeTestUtil.choosePopupItem(menuId);
    }
}
