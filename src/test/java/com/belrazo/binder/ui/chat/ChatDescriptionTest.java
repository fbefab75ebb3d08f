package com.belrazo.binder.ui.chat;

import static com.belrazo.binder.ui.chat.ChatTestUtil.createChat;
import static com.belrazo.binder.ui.chat.ChatTestUtil.idle;
import static com.belrazo.binder.ui.chat.ChatTestUtil.layout;
import static com.belrazo.binder.ui.chat.ChatTestUtil.openChat;
import static com.belrazo.binder.ui.chat.ChatTestUtil.signUp;
import static com.belrazo.binder.ui.chat.ChatTestUtil.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import app.client.SdkClient;
import app.model2.Board;
import app.model2.UserBinder;
import app.res.ViewIds2;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 8 job 5 (description): the chat's beginning row edits the chat's description. */
@RunWith(RobolectricTestRunner.class)
public class ChatDescriptionTest {
    private Activity chatScreen;

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @After
    public void closeAndSignOut() {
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
        layout(chatScreen);

        assertEquals("Plans for the launch", new Board(chat.getBoardId()).getDescription());
        assertTrue(texts(chatScreen.getWindow().getDecorView()).contains("Plans for the launch"));
    }
}
