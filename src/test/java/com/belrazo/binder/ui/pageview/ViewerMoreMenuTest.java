/*
 * Opens an uploaded file's viewer from a chat and taps its more button. It reads every title in
 * the popup menu, clicks the item matching the Delete_Binder string and confirms the alert dialog
 * with its positive button. The chat should then list no files. The session is cleared after the
 * test, not before it.
 */
package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import app.client.SdkClient;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import app.R;

/** The viewer's more menu: an item does what its label says (Delete deletes the file). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ViewerMoreMenuTest {

    @After
    public void signOut() {
        // Runs after each test, so the next test's sign-up does not start inside this account.
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void deleteInTheMoreMenuDeletesTheFile() throws Exception {
        ChatTestUtil.signUp("Ora");
        UserBinder chat = ChatTestUtil.createChat("More menu chat");
        FilesTestUtil.uploadFile(chat, "old.pdf");
        PagerActivity viewer = FilesTestUtil.openFileFromChat(chat);

        View more = viewer.findViewById(R.id.action_more);
        assertNotNull("the viewer's more button shows", more);
        more.performClick();
        ChatTestUtil.idle();
        // The menu is taken from the latest popup window the application shadow recorded, so the
        // more button's click must have opened a popup by the time the idle call returns.
        ListView menu = HomeTestUtil.listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        List<String> labels = new ArrayList<>();
        // Stays -1 when no title matches, and the assertion below then prints every title seen; if
        // two titles matched, the later position would win.
        int delete = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            labels.add(String.valueOf(((MenuItem) menu.getAdapter().getItem(i)).getTitle()));
            if (viewer.getString(R.string.Delete_Binder).equals(labels.get(i))) {
                delete = i;
            }
        }
        assertTrue("Delete offered: " + labels, delete >= 0);
        // The found position is passed as both position and id; the idle call after it lets the
        // confirmation dialog show before it is looked up.
        menu.performItemClick(menu, delete, delete);
        ChatTestUtil.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatTestUtil.idle();
        // An empty list means the only file uploaded in this chat is gone.
        assertEquals(List.of(), FilesTestUtil.fileNames(chat));
    }
}
