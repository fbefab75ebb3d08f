/*
 * Tests sharing from another app into a chat. A SEND or SEND_MULTIPLE intent is handed to the link
 * activity. The test waits for it to start the chat picker, picks the chat's row, and taps Done.
 * It then feeds the picker's result back to the link activity and takes the chat screen that
 * activity starts next. The fields sharing and pick carry the link activity's controller and the
 * picker's intent from sharePicker to shareInto, so sharePicker must run first. Each test signs in
 * and creates its target chat before sharing.
 */
package com.belrazo.mepwl.integration;

import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.widget.Toolbar;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.pageview.FilesTestUtil;
import com.belrazo.mepsdk.share.SelectChatActivity;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import permission.PermissionHelper;
import res.Ids;

/**
 * Share into the app: text or files shared from another app (ACTION_SEND, ACTION_SEND_MULTIPLE), a chat
 * picked: the text lands in that chat's message box, the files in the chat.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareIntoChatTest {
    /**
     * Running on both sides of each test leaves every test starting and ending signed out.
     */
    @Before
    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void sharedTextLandsInThePickedChat() throws Exception {
        signInToMainWindow(account("share", "secret12"), "secret12");
        UserBinder chat = ChatTestUtil.createChat("Share target");

        Activity chatScreen = shareInto(chat, text("look at this"));
        EditText box = chatScreen.findViewById(ViewIds2.et_message);
        FilesTestUtil.shot(chatScreen, "shared-text");
        // The shared text is put into the chat's message box for the user to send; it is not sent
        // as a message.
        assertEquals("look at this", box.getText().toString());
    }

    /** Two files (one the sharing app's content, one a file) with a line of text: both files land in the picked chat. */
    @Test
    public void sharedFilesLandInThePickedChat() throws Exception {
        signInToMainWindow(account("share", "secret12"), "secret12");
        UserBinder chat = ChatTestUtil.createChat("Files target");
        Context app = RuntimeEnvironment.getApplication();
        // the user let the app read shared media before
        shadowOf((Application) app).grantPermissions(PermissionHelper.permissionsFor(20220));
        // This is a real file in the cache directory, passed as a file: URI, so one shared stream
        // is read from disk.
        File report = new File(app.getCacheDir(), "report.pdf");
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write("%PDF-1.4 report".getBytes());
        }
        Uri notes = Uri.parse("content://com.example.files/shared/notes.txt");
        // The other stream is a content: URI that the shadow content resolver answers from this
        // supplier; each open gets a fresh stream of the same bytes.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(notes, () -> new ByteArrayInputStream("notes".getBytes()));
        // EXTRA_STREAM holds both URIs as a list, and EXTRA_TEXT holds one line that goes along
        // with the files.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putExtra(Intent.EXTRA_TEXT, "the two files")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(notes, Uri.fromFile(report))));
        FilesTestUtil.scratchCopyThroughFile("notes.txt");
        FilesTestUtil.scratchCopyThroughFile("report.pdf");

        Activity chatScreen = shareInto(chat, send);
        FilesTestUtil.shotOfLatest(chatScreen, "shared-files");
        // A file share's text also lands in the message box.
        assertEquals("the two files", ((EditText) chatScreen.findViewById(ViewIds2.et_message)).getText().toString());
        List<String> stored = FilesTestUtil.fileNames(chat);
        // containsAll together with a size of exactly 2 means both files were stored once and
        // nothing else was stored in the chat.
        assertTrue(stored.toString(), stored.containsAll(Arrays.asList("notes.txt", "report.pdf")) && stored.size() == 2);
        View root = chatScreen.getWindow().getDecorView();
        // Both file names must also be visible on the chat screen, not only stored.
        assertTrue(FilesTestUtil.onScreen(root, "notes.txt") && FilesTestUtil.onScreen(root, "report.pdf"));
    }

    /** Rule: "Done" stays off until a chat is picked. */
    @Test
    public void doneIsOffUntilAChatIsPicked() {
        signInToMainWindow(account("share", "secret12"), "secret12");
        UserBinder chat = ChatTestUtil.createChat("Share target");

        // The picker is built with the text share but no chat picked yet.
        SelectChatActivity picker = sharePicker(text("look at this"));
        MenuItem done = ((Toolbar) picker.findViewById(Ids.toolbar)).getMenu().findItem(Ids.menuDone);
        assertFalse(done.isEnabled());
        pick(picker, chat);
        // Picking a row is enough to enable Done; nothing else is tapped between the two checks.
        assertTrue(done.isEnabled());
    }

    /**
     * The sharing controller and the intent it started for the picker are kept so that shareInto
     * can route the picker's result back.
     */
    private ActivityController<MoxoSchemeActivity> sharing;
    private Intent pick;

    /**
     * A plain-text SEND intent such as a browser's share of a link or quote.
     */
    private static Intent text(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /** What another app shares, handed to the app, a chat picked and "Done": the chat screen that opens. */
    private Activity shareInto(UserBinder chat, Intent send) {
        SelectChatActivity picker = sharePicker(send);
        pick(picker, chat);
        shadowOf(picker).clickMenuItem(Ids.menuDone);
        idle();
        // Done must finish the picker with RESULT_OK before its result is passed on.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // receiveResult finds the request by the intent the link activity started, so it must be
        // given the same pick intent that nextScreen returned.
        shadowOf(sharing.get()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        // The chat screen is the next screen the link activity starts after it receives the picked
        // chat.
        return ChatTestUtil.showStarted(LinkSteps.nextScreen());
    }

    /** Content shared into the app from another app: the chat picker it opens (shared files are copied first, off the main thread). */
    private SelectChatActivity sharePicker(Intent send) {
        sharing = Robolectric.buildActivity(MoxoSchemeActivity.class, send).setup();
        // The main looper is advanced by 200 ms of clock time so that delayed work posted during
        // setup runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        pick = LinkSteps.nextScreen();
        // This polls for up to 10000 ms in 20 ms sleeps, advancing the looper each round, because
        // shared files are copied off the main thread before the picker starts. If nothing starts
        // in that time, pick stays null and the test fails on the next line.
        for (long until = System.currentTimeMillis() + 10000; pick == null && System.currentTimeMillis() < until; pick = LinkSteps.nextScreen()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals(SelectChatActivity.class.getName(), pick.getComponent().getClassName());
        // visible() attaches the window, so the toolbar menu and the list are laid out and can be
        // clicked.
        SelectChatActivity picker = Robolectric.buildActivity(SelectChatActivity.class, pick).setup().visible().get();
        idle();
        return picker;
    }

    private static void pick(SelectChatActivity picker, UserBinder chat) {
        ListView list = picker.findViewById(android.R.id.list);
        // A row of -1 means not found. Rows are matched by board id rather than by object, and if
        // several rows match, the last one is kept.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof UserBinder && chat.getBoardId().equals(((UserBinder) item).getBoardId())) {
                row = i;
            }
        }
        assertTrue("the chat is listed", row >= 0);
        // The click is made with no view, passing the row as both position and id.
        list.performItemClick(null, row, row);
    }
}
