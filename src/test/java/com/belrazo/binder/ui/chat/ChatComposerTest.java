/*
 * Two tests under the SignedOut rule, each using a chat whose name is unique to this instance. The
 * first types a draft into the composer, leaves the chat and reopens it. The draft must come back
 * with Send enabled; sending it must put the text in the chat list and empty the composer. The
 * second opens the composer's Add row, then the expand button's AlertDialog editor, types a
 * mention of Bea there and confirms; the text must then appear in the chat list. Each test runs
 * twice, and each chat screen is fully destroyed before it is opened again.
 */
package com.belrazo.binder.ui.chat;

import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.shot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.res.ViewIds2;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A draft kept in the composer is sent after reopening; the composer's Add button and its mention button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatComposerTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    /**
     * JUnit builds a new instance for each test method, so nanoTime gives each test its own chat
     * name and tapRow cannot pick a chat from another run.
     */
    private final String name = "Draft plans " + System.nanoTime();

    @Test
    public void aRestoredDraftIsSentByATapOnSend() {
        String al = ChatsetTestUtil.signUp("Al", "Drafter");
        ChatTestUtil.createChat(name);
        MainActivity window = chatsOf(al);
        // The second pass checks that a new draft is kept and restored after an earlier one was
        // sent from the same chat.
        for (String draft : new String[]{"First draft kept", "Second draft kept"}) {
            ActivityController<OpenChat.ChatActivity> screen = open(window);
            ((EditText) screen.get().findViewById(ViewIds2.et_message)).setText(draft);
            idle();
            // Leaving destroys the activity, so the draft must outlive the screen that held it.
            leave(screen);

            screen = open(window);
            Activity chat = screen.get();
            assertEquals("the draft comes back", draft,
                    ((EditText) chat.findViewById(ViewIds2.et_message)).getText().toString());
            View send = chat.findViewById(ViewIds2.btn_send);
            // Send must already be enabled from the restored text alone, with nothing typed after
            // reopening.
            assertTrue("Send is enabled", send.isEnabled());
            FlowJobs.tap(send);
            idle();
            View root = shot(chat, "i63_draft_sent");
            // inList counts the text only inside the chat list, so a copy still sitting in the
            // composer does not pass.
            assertNotNull("sent: " + draft, inList(chat, root, draft));
            // After sending, the composer must be empty, so the next reopen starts with no
            // leftover draft.
            assertEquals("", ((EditText) chat.findViewById(ViewIds2.et_message)).getText().toString());
            leave(screen);
        }
    }

    @Test
    public void theAddButtonShowsAndItsMentionButtonSends() {
        // The unique last name keeps Bea's account apart from others created in earlier runs.
        String last = "Mentioned" + System.nanoTime();
        String bea = ChatsetTestUtil.signUp("Bea", last);
        String al = ChatsetTestUtil.signUp("Al", "Mentioner");
        ChatTestUtil.createChat(name, bea);
        MainActivity window = chatsOf(al);
        for (String text : new String[]{"@Bea see the plans", "@Bea and the dates"}) {
            ActivityController<OpenChat.ChatActivity> screen = open(window);
            Activity chat = screen.get();
            // btn_toolbar is the composer's Add button; it must be enabled before anything has
            // been typed.
            View add = chat.findViewById(ViewIds2.btn_toolbar);
            assertTrue("Add is enabled", add.isEnabled());
            FlowJobs.tap(add);
            idle();
            shot(chat, "i63_add_row");
            FlowJobs.tap(chat.findViewById(ViewIds2.btn_expand));
            idle();
            // The expand button opens the editor as the latest dialog.
            AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
            // The editor's text field is the first mention-aware view found depth-first in the
            // dialog.
            EditText input = find(editor.getWindow().getDecorView());
            input.setText(text);
            idle();
            SignInSteps.screenshot(editor.getWindow().getDecorView(), "i63_mention_editor");
            // The dialog's positive button sends the typed text to the chat.
            FlowJobs.tap(editor.getButton(DialogInterface.BUTTON_POSITIVE));
            idle();
            View root = shot(chat, "i63_mention_sent");
            assertNotNull("sent: " + text, inList(chat, root, text));
            leave(screen);
        }
    }

    /** Signs in from the app's start and shows the Chats tab. */
    private static MainActivity chatsOf(String email) {
        // Signs out first, so the sign-in steps start from the app's start screen.
        app.client.SdkClient.getInstance().clearSession();
        MainActivity window = SignInSteps.signInToMainWindow(email, "Secret123!");
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(1);
        idle();
        return window;
    }

    /** Taps the chat's row in the Chats tab: the chat screen, laid out at the phone's size. */
    private ActivityController<OpenChat.ChatActivity> open(MainActivity window) {
        HomeTestUtil.tapRow(window, name);
        ActivityController<OpenChat.ChatActivity> chat =
                Robolectric.buildActivity(OpenChat.ChatActivity.class, nextStarted()).setup();
        idle();
        shot(chat.get(), "i63_chat");
        return chat;
    }

    /** Back: the chat screen closes, as Android closes it once it finishes. */
    private static void leave(ActivityController<OpenChat.ChatActivity> chat) {
        // Back is pressed through the dispatcher, then the controller is stepped to destroy, so
        // only one chat screen is alive when the chat opens again.
        chat.get().getOnBackPressedDispatcher().onBackPressed();
        chat.pause().stop().destroy();
        idle();
    }

    /** The view of the chat's list showing text on the screen, or null. */
    private static TextView inList(Activity chat, View root, String text) {
        TextView view = ChatsetTestUtil.onScreen(root, text);
        // Returns null when the text is nowhere under root.
        if (view == null) {
            return null;
        }
        View parent = view;
        // Climbs the parents until it reaches the view with id chat_list; at the top of the tree
        // the parent is not a View, so the walk ends at null. Text shown only in the composer has
        // no chat_list above it and gives null.
        while (parent != null && parent.getId() != ViewIds2.chat_list) {
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        return parent != null ? view : null;
    }

    private static EditText find(View root) {
        // The cast relies on this mention view being an EditText; the first match found
        // depth-first is returned.
        if (root instanceof EmojiconAutoMentionedTextView) {
            return (EditText) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                EditText found = find(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
