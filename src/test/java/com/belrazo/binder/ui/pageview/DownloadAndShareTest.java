/*
 * Signs up a user, creates a chat, uploads a small PDF and opens it in the page viewer, then picks
 * two entries from the viewer's more menu through tapInMoreMenu. The download entry must start a
 * view intent whose data path holds the uploaded bytes. The share entry must start a chooser whose
 * wrapped text link names the chat's board and carries a token that the server resolves back to
 * that board.
 */
package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import app.R;
import app.client.SdkClient;
import app.interactor.OfficeSettingsLoader;
import app.interactor.ResultCallback;
import app.model2.BoardUser;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Download a file and share its link, from the viewer's more menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class DownloadAndShareTest {

    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void theViewersMoreMenuDownloadsTheFileAndSharesItsLink() throws Exception {
        ChatTestUtil.signUp("Dina");
        UserBinder chat = ChatTestUtil.createChat("Download chat");
        FilesTestUtil.uploadFile(chat, "report.pdf");
        PagerActivity viewer = FilesTestUtil.openFileFromChat(chat);

        // Download: the file comes to the device and opens in an app that views it.
        tapInMoreMenu(viewer, R.string.download);
        Intent opened = ChatTestUtil.nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // uploadFile writes "%PDF-1.4 " followed by the name, so the downloaded copy must hold
        // exactly that text.
        assertEquals("%PDF-1.4 report.pdf", new String(Files.readAllBytes(new File(opened.getData().getPath()).toPath())));

        // Share: the share sheet carries the file's link; its token opens the chat on the server.
        tapInMoreMenu(viewer, R.string.share);
        Intent sheet = ChatTestUtil.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        String link = ((Intent) sheet.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.contains("/board/" + chat.getBoardId() + "/"));
        List<String> boards = new ArrayList<>();
        // The token is whatever follows the last "&t=", skipping its three characters; a link
        // ending "&t=abc" yields "abc".
        new OfficeSettingsLoader().readBoardMemberByAccessToken(null, link.substring(link.lastIndexOf("&t=") + 3),
                new ResultCallback<BoardUser>() {
                    @Override
                    public void onSuccess(BoardUser member) {
                        boards.add(member.getObjectId());
                    }
                });
        // onSuccess runs only while the loop idles, so boards stays empty until here; an empty
        // list afterwards means the token resolved to no member.
        ChatTestUtil.idle();
        assertEquals(List.of(chat.getBoardId()), boards);
    }

    private static void tapInMoreMenu(PagerActivity viewer, int label) {
        viewer.findViewById(R.id.action_more).performClick();
        ChatTestUtil.idle();
        // The menu comes from the last popup window Robolectric recorded, so the more button's
        // click must have shown it first.
        ListView menu = HomeTestUtil.listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        assertNotNull(menu);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            labels.add(String.valueOf(((MenuItem) menu.getAdapter().getItem(i)).getTitle()));
        }
        // Titles are matched against the string resource in the viewer's locale; if none matches,
        // the assertion message lists what was offered.
        int at = labels.indexOf(viewer.getString(label));
        assertTrue(viewer.getString(label) + " offered: " + labels, at >= 0);
        // The row's position also serves as its id.
        menu.performItemClick(menu, at, at);
        ChatTestUtil.idle();
    }
}
