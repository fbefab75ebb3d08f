/*
 * Three tests of editing a chat's description through the chat's edit button, its AlertDialog and
 * Save. The first checks the saved value on the board and on the chat screen. The second opens the
 * chat from the launcher and saves two descriptions in a row, each of which must show at once. The
 * third signs up a client, makes the owner internal, and checks that each chat's settings show the
 * description on one line with the client's name below it. A session is cleared before each test;
 * after it, any chat screen the test opened is finished and the session is cleared again.
 */
package com.belrazo.binder.ui.chat;

import static com.belrazo.binder.ui.chat.ChatTestUtil.createChat;
import static com.belrazo.binder.ui.chat.ChatTestUtil.idle;
import static com.belrazo.binder.ui.chat.ChatTestUtil.layout;
import static com.belrazo.binder.ui.chat.ChatTestUtil.openChat;
import static com.belrazo.binder.ui.chat.ChatTestUtil.signUp;
import static com.belrazo.binder.ui.chat.ChatTestUtil.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.client.SdkClient;
import app.model2.Board;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Description: the chat's beginning row edits the chat's description. */
@RunWith(RobolectricTestRunner.class)
public class ChatDescriptionTest {
    private Activity chatScreen;

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @After
    public void closeAndSignOut() {
        // The field is null when a test fails before any chat opens.
        if (chatScreen != null) {
            chatScreen.finish();
            idle();
        }
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void ownerEditsTheDescriptionFromTheChatsBeginning() {
        signUp("Dora");
        UserBinder chat = createChat("Described " + System.nanoTime());
        chatScreen = openChat(chat);

        chatScreen.findViewById(ViewIds2.editButton).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds2.DESCRIPTION_EDIT)).setText("Plans for the launch");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Lays out the screen again, so the text search below sees the updated beginning row.
        layout(chatScreen);

        // Reads the saved value through a Board built from the chat's id, apart from what the
        // screen shows.
        assertEquals("Plans for the launch", new Board(chat.getBoardId()).getDescription());
        assertTrue(texts(chatScreen.getWindow().getDecorView()).contains("Plans for the launch"));
    }

    /** From the launcher, two descriptions saved one after the other each show on the first row at once. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachSavedDescriptionShowsAtOnce() {
        String owner = signUp("Dora");
        createChat("Launch plans");
        // Signs out after creating the chat, because ChatFilesTest.openFromChats signs in without
        // clearing a session first.
        SdkClient.getInstance().clearSession();
        chatScreen = ChatFilesTest.openFromChats(owner, "Launch plans");
        // A second save in the same open screen must replace the first description on screen, not
        // wait for a reopen.
        for (String description : new String[]{"Plans for the launch", "Dates for the launch"}) {
            saveDescription(description);
            // Spaces become hyphens in the image name, for example
            // "chat-description-Plans-for-the-launch".
            SignInSteps.screenshot(chatScreen, "chat-description-" + description.replace(' ', '-'));
            assertNotNull(description, HomeTestUtil.onScreen(chatScreen, description));
        }
    }

    /** Two chats of an internal member with a client; after a description, their settings show it on its line, the members below. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aClientChatsSettingsShowTheDescriptionOnItsLine() {
        // The unique last name makes "Cora <last>" match only this client on the settings screen.
        String last = "Client" + System.nanoTime();
        String client = ChatsetTestUtil.signUp("Cora", last);
        String owner = signUp("Dora");
        ChatsetTestUtil.makeInternal();
        for (String description : new String[]{"Plans for the launch", "Dates for the launch"}) {
            // Each chat gets a unique name while the description stays plain, so the settings
            // search matches the description text alone.
            String name = description + " " + System.nanoTime();
            createChat(name, client);
            SdkClient.getInstance().clearSession();
            chatScreen = ChatFilesTest.openFromChats(owner, name);
            saveDescription(description);

            Activity settings = ChatsetTestUtil.settingsFromList(owner, name);
            View root = ChatsetTestUtil.shot(settings, "i73_client_settings_" + description.replace(' ', '-'));
            TextView subtitle = ChatsetTestUtil.onScreen(root, description);
            assertNotNull(description, subtitle);
            // The description must fit on a single line of its own.
            assertEquals(1, subtitle.getLineCount());
            // Cora's full name must also appear on the screen, the members shown below the
            // description.
            assertNotNull("the members below it", ChatsetTestUtil.onScreen(root, "Cora " + last));
        }
    }

    /** The chat's edit button, the description typed into its dialog, Save. */
    private void saveDescription(String description) {
        // Unlike the first test, the taps go through FlowJobs.tap, and an idle follows each one,
        // so the dialog exists before it is read and the save has run before the next check.
        FlowJobs.tap(chatScreen.findViewById(ViewIds2.editButton));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds2.DESCRIPTION_EDIT)).setText(description);
        FlowJobs.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        idle();
    }
}
