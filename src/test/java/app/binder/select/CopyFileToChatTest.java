/*
 * Copies a chat's uploaded file into a second chat by walking the same screens a user would: a
 * long press on the file bubble, the popup's copy item, the target chat's row in the picker list,
 * then the folder screen's button. Each new screen is built from the recorded intent. The test
 * then checks that both chats list the file by name and that the target chat shows a visible file
 * bubble.
 */
package app.binder.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.FilesTestUtil;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import folder.SelectFolderFragment;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A chat's file copied into another chat: the picker lists the other chat and its folders;
 * after the pick, the other chat holds it and shows it as a file message.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CopyFileToChatTest {

    @After
    public void signOut() {
        // Clears the session after each test so the next test starts signed out.
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void fileCopiedToThePickedChatShowsThere() throws Exception {
        ChatTestUtil.signUp("Hal");
        UserBinder source = ChatTestUtil.createChat("From chat");
        UserBinder target = ChatTestUtil.createChat("To chat");
        FilesTestUtil.uploadFile(source, "minutes.pdf");
        Activity chat = ChatTestUtil.openChat(source);
        FilesTestUtil.shotOfLatest(chat, "copy-source");

        // long-press the file message, "copy" (menu id 117), pick the other chat, then OK on its top folder
        FilesTestUtil.fileBubble(chat.findViewById(ViewIds2.chat_list)).performLongClick();
        ChatTestUtil.idle();
        HomeTestUtil.choosePopupItem(117);
        ChatTestUtil.idle();
        // The picker is the next recorded intent, built here because Robolectric only records the
        // start.
        MXStackActivity picker = Robolectric.buildActivity(MXStackActivity.class, ChatTestUtil.nextStarted()).setup().get();
        ChatTestUtil.idle();
        ListView chats = picker.findViewById(android.R.id.list);
        for (int i = 0; i < chats.getAdapter().getCount(); i++) {
            Object item = chats.getAdapter().getItem(i);
            // Rows are matched by board id rather than by title. The loop does not stop at a
            // match, so every row with the target's id is clicked.
            if (item instanceof UserBinder && target.getBoardId().equals(((UserBinder) item).getBoardId())) {
                chats.performItemClick(chats, i, i);
            }
        }
        ChatTestUtil.idle();
        SelectFolderFragment folders = null;
        // The folder screen is found among all fragments the picker holds; the last
        // SelectFolderFragment found is the one kept.
        for (androidx.fragment.app.Fragment f : picker.getSupportFragmentManager().getFragments()) {
            if (f instanceof SelectFolderFragment) {
                folders = (SelectFolderFragment) f;
            }
        }
        assertNotNull("the picked chat's folders show", folders);
        assertTrue(ChatTestUtil.texts(folders.requireView()).contains("To chat"));
        // button returns the first Button in a depth-first walk of the folder screen's views, and
        // that Button is the one tapped.
        button(folders.requireView()).performClick();
        ChatTestUtil.idle();

        assertTrue("the picker closed", picker.isFinishing());
        assertEquals(List.of("minutes.pdf"), FilesTestUtil.fileNames(target));
        // Checking the source as well tells a copy apart from a move.
        assertEquals("the source keeps its file", List.of("minutes.pdf"), FilesTestUtil.fileNames(source));
        Activity other = ChatTestUtil.openChat(target);
        FilesTestUtil.shotOfLatest(other, "copied-file");
        View message = FilesTestUtil.fileBubble(other.findViewById(ViewIds2.chat_list));
        // isShown needs the view and all its parents to be visible, and getGlobalVisibleRect is
        // false when the view is clipped out of sight, so both must hold.
        assertTrue("the other chat shows the file message", message.isShown() && message.getGlobalVisibleRect(new android.graphics.Rect()));
    }

    /**
     * Depth-first search that returns the first Button under root, root included, or null when the
     * tree has none.
     */
    private static Button button(View root) {
        if (root instanceof Button) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
