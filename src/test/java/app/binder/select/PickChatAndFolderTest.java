package app.binder.select;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.ListView;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.FilesTestUtil;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import folder.SelectFolderFragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Issue 11 job 6: a chat's file copied elsewhere: the picker lists the other chat; picking it shows that chat's folders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PickChatAndFolderTest {

    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void pickingAChatShowsItsFolders() throws Exception {
        ChatTestUtil.signUp("Gil");
        UserBinder source = ChatTestUtil.createChat("Source files");
        UserBinder target = ChatTestUtil.createChat("Target files");
        FilesTestUtil.uploadFile(source, "copy.pdf");
        Activity chat = ChatTestUtil.openChat(source);

        // long-press the file message, then the copy entry (menu id 117): the chat picker opens
        FilesTestUtil.fileBubble(chat.findViewById(ViewIds2.chat_list)).performLongClick();
        ChatTestUtil.idle();
        ListView menu = HomeTestUtil.listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            ids.add(((MenuItem) menu.getAdapter().getItem(i)).getItemId());
            if (ids.get(i) == 117) {
                menu.performItemClick(menu, i, i);
            }
        }
        assertTrue("copy offered: " + ids, ids.contains(117));
        ChatTestUtil.idle();
        MXStackActivity picker = Robolectric.buildActivity(MXStackActivity.class, ChatTestUtil.nextStarted()).setup().get();
        ChatTestUtil.idle();

        ListView chats = picker.findViewById(android.R.id.list);
        int row = -1;
        for (int i = 0; i < chats.getAdapter().getCount(); i++) {
            Object item = chats.getAdapter().getItem(i);
            if (item instanceof UserBinder && target.getBoardId().equals(((UserBinder) item).getBoardId())) {
                row = i;
            }
        }
        assertTrue("the other chat is listed", row >= 0);
        chats.performItemClick(chats, row, row);
        ChatTestUtil.idle();

        SelectFolderFragment folders = null;
        for (androidx.fragment.app.Fragment f : picker.getSupportFragmentManager().getFragments()) {
            if (f instanceof SelectFolderFragment) {
                folders = (SelectFolderFragment) f;
            }
        }
        assertNotNull("the picked chat's folders show", folders);
        assertTrue(ChatTestUtil.texts(folders.requireView()).contains("Target files"));
    }
}
