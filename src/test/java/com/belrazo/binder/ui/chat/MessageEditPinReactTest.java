/*
 * Before each test, Bea and Ann sign up and Ann makes the chat "Plans" with Bea, then the session
 * is cleared so each test signs in through openFromChats. The tests drive messages through
 * long-press menu entries picked by id: 144 to edit, 143 on each message before the pinned list is
 * read, and 101 to delete. After Ann acts, most tests sign in as Bea and check that she sees the
 * same result. Shared helpers run each step: choose opens the menu, tap clicks only a visible
 * control of nonzero size, and the assert helpers check what the screen shows.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.client.SdkClient;
import app.res.ViewIds2;
import com.belrazo.binder.ui.emoji2.EmojiPickerActivity;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the launcher, Ann edits her message twice (long-press, the edit entry,
 * Save) and writes a new one, or cancels an edit; Ann pins two messages, and each member opens them from the chat
 * settings' pinned list; Bea reacts to a message. Ann deletes two of her messages. What each did shows
 * on a phone-size screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MessageEditPinReactTest {
    /**
     * openFromChats and settingsFromList find the chat in the list by this name.
     */
    private static final String CHAT = "Plans";
    private static final String TEXT = "see the plan";
    private String ann;
    private String bea;

    @Before
    public void annHasAChatWithBea() {
        SdkClient.getInstance().clearSession();
        bea = ChatTestUtil.signUp("Bea");
        ann = ChatTestUtil.signUp("Ann");
        ChatTestUtil.createChat(CHAT, bea);
        // The session is cleared again so each test chooses which member to open the chat as.
        SdkClient.getInstance().clearSession();
    }

    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void twoEditsInARowThenANewMessage() {
        Activity screen = ChatFilesTest.openFromChats(ann, CHAT);
        ChatTestUtil.send(screen, TEXT);
        edit(screen, TEXT, "see the new plan");
        edit(screen, "see the new plan", "see the final plan");
        EditText input = screen.findViewById(ViewIds2.et_message);
        input.setText("and the budget");
        ChatTestUtil.idle();
        // After the second edit, typing new text shows Send and not Save, so the composer is back
        // in its normal mode.
        assertFalse("Save gone", screen.findViewById(ViewIds2.send_button).isShown());
        tap(screen.findViewById(ViewIds2.btn_send));
        SignInSteps.screenshot(screen, "message-edited-twice-then-new-ann");
        assertMessages(screen);
        screen.finish();
        // Ann signs out before Bea opens the chat, so Bea's view is loaded in her own session.
        SdkClient.getInstance().clearSession();

        Activity theirs = ChatFilesTest.openFromChats(bea, CHAT);
        SignInSteps.screenshot(theirs, "message-edited-twice-then-new-bea");
        assertMessages(theirs);
    }

    @Test
    public void cancelledEditKeepsTheMessage() {
        Activity screen = ChatFilesTest.openFromChats(ann, CHAT);
        ChatTestUtil.send(screen, TEXT);
        // Entry 144 puts the composer into edit mode for TEXT.
        choose(screen, TEXT, 144);
        ((EditText) screen.findViewById(ViewIds2.et_message)).setText("a plan never saved");
        ChatTestUtil.idle();
        // The close control ends the edit without saving the changed text.
        tap(screen.findViewById(ViewIds2.close_button));
        ChatTestUtil.send(screen, "and the budget");
        SignInSteps.screenshot(screen, "message-edit-cancelled-ann");
        assertFalse("Cancel/Save gone", screen.findViewById(ViewIds2.input_empty_view).isShown());
        assertNotNull(HomeTestUtil.onScreen(screen, TEXT));
        assertNotNull(HomeTestUtil.onScreen(screen, "and the budget"));
        // The discarded text must be neither saved as an edit nor sent as a message.
        assertNull(ChatsetTestUtil.findText(screen.getWindow().getDecorView(), "a plan never saved"));
    }

    @Test
    public void pinnedMessagesOpenFromTheirList() {
        Activity screen = ChatFilesTest.openFromChats(ann, CHAT);
        ChatTestUtil.send(screen, TEXT);
        ChatTestUtil.send(screen, "bring snacks");
        for (String pinned : Arrays.asList(TEXT, "bring snacks")) {
            // Entry 143 is picked once on each message, and the settings' pinned row is then
            // expected to count 2.
            choose(screen, pinned, 143);
        }
        screen.finish();
        for (String member : Arrays.asList(ann, bea)) {
            // The label only names the screenshots, for example "pinned-opened-ann-bring-snacks".
            String who = member.equals(ann) ? "ann" : "bea";
            for (String pinned : Arrays.asList(TEXT, "bring snacks")) {
                // The list is opened again for each message, since tapping an entry opens the
                // chat, which is then finished.
                Activity list = pinnedList(member, who);
                HomeTestUtil.tapOnScreen(list, pinned);
                Activity chat = ChatTestUtil.showStarted(ChatTestUtil.nextStarted());
                SignInSteps.screenshot(chat, "pinned-opened-" + who + "-" + pinned.replace(' ', '-'));
                assertNotNull(pinned + " shown in the chat", HomeTestUtil.onScreen(chat, pinned));
                chat.finish();
            }
        }
    }

    @Test
    public void reactionShowsUnderTheMessage() {
        Activity screen = ChatFilesTest.openFromChats(ann, CHAT);
        ChatTestUtil.send(screen, TEXT);
        screen.finish();
        SdkClient.getInstance().clearSession();
        screen = ChatFilesTest.openFromChats(bea, CHAT);
        View row = HomeTestUtil.onScreen(screen, TEXT);
        // Climbs to the view with the rootView id, and the reaction view is looked up from that
        // view's parent.
        while (row.getId() != ViewIds2.rootView) {
            row = (View) row.getParent();
        }
        ViewGroup reactions = ((View) row.getParent()).findViewById(R.id.reaction_view);
        // The "+" entry in the reaction view starts the emoji picker for a result.
        tap(ChatsetTestUtil.findText(reactions, "+"));

        // The emoji picker answers with the emoji chosen.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // The next started activity must be the emoji picker before a result is given to it.
        assertEquals(EmojiPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // Hands the picker's answer to the chat screen as if the picker had returned RESULT_OK
        // with this emoji.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(EmojiPickerActivity.EXTRA_EMOJI, "\uD83D\uDC4D"));
        ChatTestUtil.idle();
        SignInSteps.screenshot(screen, "message-reaction-bea");
        // The chip shows the chosen emoji followed by " 1", the count of one reaction.
        assertNotNull("reaction chip shown", HomeTestUtil.onScreen(screen, "\uD83D\uDC4D 1"));
    }

    /** Ann deletes two of her messages (Delete, then Delete in its dialog), gone for both; Cancel keeps one. */
    @Test
    public void deletedMessagesAreGoneForBothAndCancelKeepsOne() {
        Activity screen = ChatFilesTest.openFromChats(ann, CHAT);
        List<String> deleted = Arrays.asList(TEXT, "bring snacks");
        for (String text : Arrays.asList(TEXT, "bring snacks", "and the budget")) {
            ChatTestUtil.send(screen, text);
        }
        // Each message gets entry 101 and a dialog that must read "Delete message"; for example
        // "bring snacks" is confirmed with the positive button, while "and the budget" gets the
        // negative one and stays.
        for (String text : Arrays.asList(TEXT, "bring snacks", "and the budget")) {
            choose(screen, text, 101);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(ChatTestUtil.texts(dialog.getWindow().getDecorView()).contains("Delete message"));
            tap(dialog.getButton(deleted.contains(text) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE));
        }
        SignInSteps.screenshot(screen, "messages-deleted-ann");
        // Checked on Ann's screen first, then on Bea's after a fresh sign-in.
        assertDeleted(screen);
        screen.finish();
        SdkClient.getInstance().clearSession();

        Activity theirs = ChatFilesTest.openFromChats(bea, CHAT);
        SignInSteps.screenshot(theirs, "messages-deleted-bea");
        assertDeleted(theirs);
    }

    private static void assertDeleted(Activity chat) {
        // The message whose delete was cancelled must still show on the screen.
        assertNotNull("kept", HomeTestUtil.onScreen(chat, "and the budget"));
        for (String gone : Arrays.asList(TEXT, "bring snacks")) {
            assertNull(gone + " gone", ChatsetTestUtil.findText(chat.getWindow().getDecorView(), gone));
        }
    }

    /** The member, from the launcher: the chat's settings (Chats, long-press its row), its pinned row, the list. */
    private static Activity pinnedList(String member, String who) {
        OpenChatSetting.ChatSettingActivity settings = ChatsetTestUtil.settingsFromList(member, CHAT);
        View pinnedRow = HomeTestUtil.onScreen(settings, "Pinned messages");
        assertNotNull("the pinned row shows", pinnedRow);
        TextView count = settings.findViewById(ViewIds2.count);
        // The count must be exactly "2", matching the two messages given entry 143, and it must be
        // visible.
        assertTrue("with its count", "2".contentEquals(count.getText()) && count.isShown());
        SignInSteps.screenshot(settings, "pinned-row-" + who);
        HomeTestUtil.tapAround(pinnedRow);
        Intent pinned = ChatTestUtil.nextStarted();
        // The tap on the pinned row only records an intent, and the list screen is built from it.
        Activity list = com.belrazo.binder.ui.workflow.FlowStepJobs.showStarted(pinned);
        SignInSteps.screenshot(list, "pinned-list-" + who);
        return list;
    }

    /** Long-presses the message, picks the edit entry, types the new text in the composer and taps Save. */
    private static void edit(Activity screen, String text, String newText) {
        choose(screen, text, 144);
        EditText input = screen.findViewById(ViewIds2.et_message);
        // The edit entry loads the message's current text into the composer, so each edit starts
        // from the last saved text.
        assertEquals(text, input.getText().toString());
        input.setText(newText);
        ChatTestUtil.idle();
        SignInSteps.screenshot(screen, "message-editing-" + newText.replace(' ', '-'));
        // In edit mode the save control is send_button, not the btn_send that normal messages use.
        tap(screen.findViewById(ViewIds2.send_button));
        // the composer is back: no Cancel/Save, and typing shows Send
        assertFalse("Cancel/Save gone", screen.findViewById(ViewIds2.input_empty_view).isShown());
        // A saved edit leaves the composer empty.
        assertEquals("", input.getText().toString());
    }

    private static void assertMessages(Activity chat) {
        for (String shown : Arrays.asList("see the final plan", "and the budget")) {
            assertNotNull(shown + " shown", HomeTestUtil.onScreen(chat, shown));
        }
        // Both texts must lie inside the chat list, not just somewhere in the window.
        assertTrue(ChatTestUtil.texts(chat.findViewById(ViewIds2.chat_list)).containsAll(
                Arrays.asList("see the final plan", "and the budget")));
        // Neither the original text nor the first edit may remain anywhere in the window.
        assertNull("old text gone", ChatsetTestUtil.findText(chat.getWindow().getDecorView(), TEXT));
        assertNull("first edit gone", ChatsetTestUtil.findText(chat.getWindow().getDecorView(), "see the new plan"));
    }

    /** Taps a control the user sees (shown, laid out with a size). */
    private static void tap(View control) {
        // A control that exists but is hidden or has zero width or height fails here instead of
        // being clicked.
        assertTrue("shown: " + control, control.isShown() && control.getWidth() > 0 && control.getHeight() > 0);
        control.performClick();
        ChatTestUtil.idle();
    }

    /** Long-presses the message on the screen and picks the entry of that id from the menu it opens. */
    private static void choose(Activity screen, String text, int menuId) {
        // onScreen returns null when no visible view shows the text, and the next assert fails
        // with that text.
        TextView message = HomeTestUtil.onScreen(screen, text);
        assertNotNull(text + " on the screen", message);
        message.performLongClick();
        ChatTestUtil.idle();
        HomeTestUtil.choosePopupItem(menuId);
    }
}
