/*
 * Both tests call pickChatToForwardTo, which sends TEXT in one chat, picks the forward entry from
 * its long-press menu, builds the chat picker from the intent that was started and taps the target
 * chat. Each test then presses one button of the confirmation dialog, reopens the target chat and
 * looks for the text there.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import app.client.SdkClient;
import app.model2.UserBinder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Forward: a message forwarded from one chat, through the chat picker, shows in the other chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ForwardMessageTest {
    private static final String TEXT = "forward me";

    /**
     * Signs out after each test so the next sign-up starts from no session.
     */
    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void forwardedMessageShowsInThePickedChat() {
        // One account makes both chats and invites no one, so the picker lists chats that only Fay
        // belongs to.
        ChatTestUtil.signUp("Fay");
        UserBinder from = ChatTestUtil.createChat("From here");
        UserBinder to = ChatTestUtil.createChat("To there");

        pickChatToForwardTo(from, to);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the forward finish before the target chat is opened and searched.
        ChatTestUtil.idle();

        Activity other = ChatTestUtil.openChat(to);
        assertNotNull("the message shows in the other chat", ChatsetTestUtil.findText(other.getWindow().getDecorView(), TEXT));
    }

    /** Rule: a forward cancelled at its confirmation sends nothing. */
    @Test
    public void cancelledForwardSendsNothing() {
        ChatTestUtil.signUp("Fay");
        UserBinder from = ChatTestUtil.createChat("From here");
        UserBinder to = ChatTestUtil.createChat("To there");

        pickChatToForwardTo(from, to);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ChatTestUtil.idle();

        Activity other = ChatTestUtil.openChat(to);
        // After Cancel the text must not be found anywhere in the target chat's window.
        assertNull(ChatsetTestUtil.findText(other.getWindow().getDecorView(), TEXT));
    }

    /** Sends TEXT in one chat, long-presses it, "Forward" (menu id 103), and taps the other chat in the picker. */
    private static void pickChatToForwardTo(UserBinder from, UserBinder to) {
        Activity chat = ChatTestUtil.openChat(from);
        ChatTestUtil.send(chat, TEXT);
        ChatsetTestUtil.findText(chat.getWindow().getDecorView(), TEXT).performLongClick();
        ChatTestUtil.idle();
        HomeTestUtil.choosePopupItem(103);
        ChatTestUtil.idle();
        // Robolectric only records started activities, so the picker is built and set up from the
        // intent the forward entry started.
        MXStackActivity picker = Robolectric.buildActivity(MXStackActivity.class, ChatTestUtil.nextStarted()).setup().get();
        ChatTestUtil.idle();

        ListView chats = picker.findViewById(android.R.id.list);
        int row = -1;
        // Scans every adapter item and skips items that are not chats, and the target is matched
        // by board id; if it matches twice, the last match wins.
        for (int i = 0; i < chats.getAdapter().getCount(); i++) {
            Object item = chats.getAdapter().getItem(i);
            if (item instanceof UserBinder && to.getBoardId().equals(((UserBinder) item).getBoardId())) {
                row = i;
            }
        }
        // Fails unless the scan found a row, since clicking at -1 would not pick a chat.
        assertEquals("the other chat is listed", true, row >= 0);
        // The row position is passed as both the position and the item id of the click.
        chats.performItemClick(chats, row, row);
        ChatTestUtil.idle();
    }
}
