package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.graphics.Rect;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import app.util2.UriHelper;
import com.belrazo.binder.ui.pageview.FilesTestUtil;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import contact.FeedRecord;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Files added from a chat's files tab (its add control, the system's file picker) show in the tab and
 * as file messages in the chat, for the sender and the other member.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatFilesTest {

    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void filesPickedInTheFilesTabShowThereAndInTheChatForBothMembers() throws Exception {
        String other = ChatTestUtil.signUp("Ola");
        String me = ChatTestUtil.signUp("Uma");
        ChatTestUtil.createChat("Trip files", other);
        SdkClient.getInstance().clearSession();

        Activity chat = openFromChats(me, "Trip files");
        filesTab(chat);
        for (String name : Arrays.asList("tickets.pdf", "hotel.pdf")) {
            FilesTestUtil.findText(chat.getWindow().getDecorView(), "Upload files").performClick();
            ChatTestUtil.idle();
            ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            // the picked file, shared as a content uri (its bytes served to the reader as its provider would)
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            byte[] bytes = ("%PDF-1.4 " + name).getBytes();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            Uri picked = UriHelper.getUriForFile(chat, file);
            shadowOf(chat.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
            shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
            ChatTestUtil.idle();
        }
        FilesTestUtil.shot(chat, "chat-files-tab-sender");
        assertTrue(shown(chat.getWindow().getDecorView(), "tickets.pdf"));
        assertTrue(shown(chat.getWindow().getDecorView(), "hotel.pdf"));
        chatTab(chat);
        FilesTestUtil.shotOfLatest(chat, "chat-files-messages-sender");
        assertFileMessages(chat);
        chat.finish();
        SdkClient.getInstance().clearSession();

        Activity theirs = openFromChats(other, "Trip files");
        FilesTestUtil.shot(theirs, "chat-files-sender-other"); // the chat's start: the first file's sender
        assertTrue(senderShown(theirs.findViewById(ViewIds2.chat_list), "Uma Tester - "));
        FilesTestUtil.shotOfLatest(theirs, "chat-files-messages-other");
        assertFileMessages(theirs);
        filesTab(theirs);
        FilesTestUtil.shot(theirs, "chat-files-tab-other");
        assertTrue(shown(theirs.getWindow().getDecorView(), "tickets.pdf"));
        assertTrue(shown(theirs.getWindow().getDecorView(), "hotel.pdf"));
    }

    /** From the launcher: signs in, taps Chats and the chat's row; the chat screen it opens. */
    public static Activity openFromChats(String email, String chat) {
        Activity window = SignInSteps.signInToMainWindow(email, "Secret123!");
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).findViewById(1).performClick();
        ChatTestUtil.idle();
        HomeTestUtil.tapRow(window, chat);
        return ChatTestUtil.showStarted(ChatTestUtil.nextStarted());
    }

    public static void filesTab(Activity chat) {
        ((TabLayout) chat.findViewById(R.id.tabs)).getTabAt(1).view.performClick();
        FilesTestUtil.layOutScreen(chat);
    }

    public static void chatTab(Activity chat) {
        ((TabLayout) chat.findViewById(R.id.tabs)).getTabAt(0).view.performClick();
        FilesTestUtil.layOutScreen(chat);
    }

    /** The chat shows both files as file messages (type 200 rows) on the screen. */
    private static void assertFileMessages(Activity chat) {
        assertEquals(2, shownFileMessages(chat.findViewById(ViewIds2.chat_list)));
        assertTrue(shown(chat.findViewById(ViewIds2.chat_list), "tickets.pdf"));
        assertTrue(shown(chat.findViewById(ViewIds2.chat_list), "hotel.pdf"));
    }

    /** Some shown view under root has the text, within the screen (the other tab's rows may have it too, hidden). */
    public static boolean shown(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root.isShown() && root.getGlobalVisibleRect(new Rect());
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (shown(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** A row's sender-and-time line under root starts with the sender's name, on the screen. */
    static boolean senderShown(View root, String prefix) {
        if (root instanceof NameAndTimeTextView && ((TextView) root).getText().toString().startsWith(prefix)) {
            return root.getGlobalVisibleRect(new Rect());
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (senderShown(((ViewGroup) root).getChildAt(i), prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The file messages (type 200 rows) under root that show on the screen. */
    public static int shownFileMessages(View root) {
        int n = root.getId() == ViewIds2.rootView && root.getTag() instanceof FeedRecord
                && ((FeedRecord) root.getTag()).getFeed().getFeedType() == 200
                && root.getGlobalVisibleRect(new Rect()) ? 1 : 0;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            n += shownFileMessages(((ViewGroup) root).getChildAt(i));
        }
        return n;
    }
}
