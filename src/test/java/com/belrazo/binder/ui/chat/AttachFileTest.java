/*
 * Signs up a user, creates a chat and writes a short file into the app's cache directory. It then
 * uploads that file into the chat's board through the file-import interactor, opens the chat, and
 * checks that the message list holds a file message with one page. Last, it asks the attachment
 * manager for the board's files and expects exactly one, also with one page. An idle call follows
 * each step that queues work, so results are read only after that work has run.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import app.client.SdkClient;
import app.interactor.AttachmentManagerImpl;
import app.interactor.FileImportInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.Document2;
import app.model2.Feed;
import app.model2.UserBinder;
import contact.FeedRecord;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Attach a file to a chat; it shows as a file message and its pages are listed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class AttachFileTest {
    @Before
    public void signOut() {
        // Drops any session left by an earlier test, so the sign-up starts from a signed-out
        // client.
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void attachedFileShowsInTheChatWithItsPages() throws Exception {
        ChatTestUtil.signUp("Fay");
        UserBinder chat = ChatTestUtil.createChat("Files chat");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The body is one short line beginning with a PDF header; the one-page checks below
            // rest on this body.
            out.write("%PDF-1.4 report".getBytes());
        }
        // Uploaded into the chat as the files tab does (FileImportInteractorImpl), posted as a message.
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        // A bare Board carrying only the chat's board id is enough to point the importer at this
        // chat.
        Board board = new Board();
        board.setId(chat.getBoardId());
        importer.setBinder(board);
        // The first argument is a fresh random UUID each run; the path and the display name
        // "report.pdf" come from the file written above.
        importer.uploadResourceFile(UUID.randomUUID().toString(), null, file.getPath(), "report.pdf", false, null, null);
        // Without this idle the chat could open before the upload has posted its message, and the
        // search below would find nothing.
        ChatTestUtil.idle();

        Activity screen = ChatTestUtil.openChat(chat);
        Feed fileMessage = null;
        // The whole window's view tree is searched; if several rows have feed type 200, the last
        // one wins.
        for (FeedRecord row : rows(screen.getWindow().getDecorView())) {
            if (row.getFeed().getFeedType() == 200) {
                fileMessage = row.getFeed();
            }
        }
        assertNotNull("no file message in the chat", fileMessage);
        assertEquals(1, fileMessage.getPages().size());

        AttachmentManagerImpl files = new AttachmentManagerImpl();
        // Listeners are registered on the chat's board before listing, so listFiles reads that
        // board's files.
        files.registerListeners(new Board(chat.getBoardId()), null, null);
        List<Document2> listed = new ArrayList<>();
        files.listFiles(null, new ResultCallback<List<Document2>>() {
            @Override
            public void onCompleted(List<Document2> result) {
                // The callback only collects; if it never runs, the list stays empty and the size
                // check fails with 0.
                listed.addAll(result);
            }
        });
        ChatTestUtil.idle();
        assertEquals(1, listed.size());
        assertEquals(1, listed.get(0).getPages().size());
    }

    /** The rows of the chat's message list. */
    private static List<FeedRecord> rows(View view) {
        // Collects from the adapter rather than from child views, so rows scrolled off screen
        // count too.
        List<FeedRecord> out = new ArrayList<>();
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            // A ListView with no adapter yields no rows instead of failing.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Items that are not FeedRecord rows are skipped.
                if (adapter.getItem(i) instanceof FeedRecord) {
                    out.add((FeedRecord) adapter.getItem(i));
                }
            }
        } else if (view instanceof ViewGroup) {
            // A ListView is not searched further, because the else-if stops at it; every other
            // ViewGroup is searched depth-first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(rows(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
