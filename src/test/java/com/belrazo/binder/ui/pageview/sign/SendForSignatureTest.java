package com.belrazo.binder.ui.pageview.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import androidx.recyclerview.widget.RecyclerView;
import app.R;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.pageview.PagerActivity;
import java.time.Duration;
import org.robolectric.android.controller.ActivityController;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import app.client.SdkClient;
import app.model2.Binder2;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.pageview.FilesTestUtil;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import contact.FeedRecord;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A chat's document is prepared for signature from the viewer's sign
 * button, sent under the name typed on the details screen and seen by the signer as sent, not yet signed; each document
 * sent leaves one message in its chat and no other chat or draft; the signer's decline reaches the owner;
 * a signer picked twice is listed once, a signer swiped off the signers page is not sent to, and the sign-in-order set there goes with the file;
 * a send shows no error dialog, and the description and due date typed on its details reach the signer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SendForSignatureTest {

    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
        analytics.Analytics.getInstance().setSignStage(0); // leave no sign stage behind (PageViewFragment.clearSignState does so)
    }

    @Test
    public void twoDocumentsSentLeaveOneMessageEachInTheirChat() throws Exception {
        String signer = ChatTestUtil.signUp("Sig");
        String owner = ChatTestUtil.signUp("Esb");
        UserBinder chat = ChatTestUtil.createChat("Lease talks", signer);
        FilesTestUtil.uploadFile(chat, "lease-12B.pdf");

        // The owner, from the app's start, opens the chat and sends both documents for signature.
        Activity screen = SignFileSteps.chatFromLauncher(owner, "Lease talks");
        SignFileSteps.sendByTaps(screen, "lease-12B.pdf", signer, "Lease 12B", "Rent from May");
        FilesTestUtil.uploadFile(chat, "deposit-12B.pdf");
        SignFileSteps.sendByTaps(screen, "deposit-12B.pdf", signer, "Deposit 12B", "Two months of rent");

        // The chat holds the two sign files, both sent (in progress, 20) to the signer with their description and due
        // date: no draft is left.
        List<String> sent = new ArrayList<>();
        for (Binder2 file : FilesTestUtil.signFiles(chat)) {
            sent.add(file.getStatus() + " " + file.getDescription2() + (file.getDueDate() > 0 ? " due" : ""));
        }
        assertEquals(List.of("Lease 12B", "Deposit 12B"), FilesTestUtil.signFileNames(chat));
        assertEquals(List.of("20 Rent from May due", "20 Two months of rent due"), sent);
        assertEquals(List.of(signer, signer), FilesTestUtil.signeeEmails(chat));

        // The owner's chat list holds only the chat they made (no chat of the e-sign screens).
        MainActivity chats = SignFileSteps.chatsFromLauncher(owner);
        FilesTestUtil.shot(chats, "sent-for-signature-owner-chats");
        View list = chats.getWindow().getDecorView();
        assertTrue(FilesTestUtil.onScreen(list, "Lease talks"));
        assertFalse(ChatTestUtil.texts(list).toString(), ChatTestUtil.texts(list).contains("Esb Tester"));
        assertFalse(ChatTestUtil.texts(list).contains("Sig Tester"));

        // The signer opens the chat from their chat list: one message for each document, named as the owner typed it,
        // not signed yet.
        Activity signersChat = SignFileSteps.chatFromLauncher(signer, "Lease talks");
        FilesTestUtil.shotOfLatest(signersChat, "sent-for-signature");
        ListView messages = signersChat.findViewById(ViewIds2.chat_list);
        assertTrue(FilesTestUtil.onScreen(messages, "Deposit 12B"));
        View latest = SignerJobsTest.signMessage(messages);
        assertFalse(ChatTestUtil.texts(latest).stream().anyMatch(t -> t.startsWith("Signed by")));
        assertEquals(20, ((FeedRecord) latest.getTag()).getFeed().getFeedSignatureFile().getStatus());
        List<Integer> signRows = new ArrayList<>();
        for (int i = 0; i < messages.getCount(); i++) {
            Object row = messages.getItemAtPosition(i);
            if (row instanceof FeedRecord && ((FeedRecord) row).getFeed().getFeedType() == 1200) {
                signRows.add(i);
            }
        }
        assertEquals("one message for each document", 2, signRows.size());
        messages.setSelection(signRows.get(0)); // scrolled up to the first, as the signer swipes there
        FilesTestUtil.shot(signersChat, "sent-for-signature-first");
        assertTrue(FilesTestUtil.onScreen(messages, "Lease 12B"));

        // The latest's sign file page, from its message, shows the signer its description and due date.
        Activity details = SignerJobsTest.openSignFilePage(signersChat);
        FilesTestUtil.shot(details, "sent-for-signature-details");
        View page = details.getWindow().getDecorView();
        assertTrue(FilesTestUtil.onScreen(page, "Two months of rent"));
        TextView due = (TextView) FilesTestUtil.find(page, app.res.R.id.due_date);
        assertTrue(due != null && FilesTestUtil.onScreen(page, due.getText().toString()) && due.getText().length() > 0);
    }

    @Test
    public void aSwipedSignerLeavesAndTheFileGoesInTheOrderSet() throws Exception {
        String first = ChatTestUtil.signUp("Sfa");
        String second = ChatTestUtil.signUp("Sfb");
        String third = ChatTestUtil.signUp("Sfc");
        String owner = ChatTestUtil.signUp("Eor");
        UserBinder chat = ChatTestUtil.createChat("Order talks", first, second, third);
        FilesTestUtil.uploadFile(chat, "order-3A.pdf");

        // The owner, from the app's start, opens the file's signers page: the add button and the order switch say what they do.
        Activity screen = SignFileSteps.chatFromLauncher(owner, "Order talks");
        FilesTestUtil.showLatest(screen);
        ESignActivity picker = SignFileSteps.openSignersPage(FilesTestUtil.openFileMessage(screen, "order-3A.pdf"));
        View page = FilesTestUtil.layOutScreen(picker);
        assertTrue(FilesTestUtil.onScreen(page, picker.getString(R.string.select_signer)));

        // Three signers added; the third swiped away: two are left.
        for (String signer : List.of(first, second, third)) {
            SignFileSteps.addSigner(picker, signer);
        }
        RecyclerView signers = picker.findViewById(R.id.signers_list);
        FilesTestUtil.layOutScreen(picker);
        assertEquals(3, signers.getAdapter().getItemCount());
        swipe(signers, signers.getChildAt(2));
        assertEquals(2, signers.getAdapter().getItemCount());

        // The order switch tapped: the rows are numbered.
        assertTrue(FilesTestUtil.onScreen(page, picker.getString(R.string.Signing)));
        FlowJobs.tap(picker.findViewById(R.id.sign_in_order));
        ChatTestUtil.idle();
        FilesTestUtil.shot(picker, "signers-swiped-in-order");
        assertTrue(FilesTestUtil.onScreen(page, "Sfa Tester"));
        assertTrue(FilesTestUtil.onScreen(page, "Sfb Tester"));
        assertFalse(FilesTestUtil.onScreen(page, "Sfc Tester"));

        // A field for each of the two, sent: the server holds the file signed in order, by the two.
        ESignActivity fields = SignFileSteps.sendFromSignersPage(picker, "order-3A.pdf", "Order 3A", null, 2);
        assertEquals("the fields page lists the two", 2, ((RecyclerView) fields.findViewById(R.id.page_list)).getAdapter().getItemCount());
        assertTrue(FilesTestUtil.signFiles(chat).get(0).isSignByOrder());
        assertEquals(List.of(first, second), FilesTestUtil.signeeEmails(chat));

        // The owner's sign file page, from the chat's sign message, shows each signer's own state.
        assertEquals(List.of("Pending", "Needs signature"), signerStates(owner, null, "signers-in-order-page-sent"));

        // The file is in the first signer's My actions, dated today, and in the second's only
        // once it is their turn; in neither once signed.
        String today = app.util2.DateFormatter.formatDate(System.currentTimeMillis()) + " checked";
        assertEquals(today, com.belrazo.mepsdk.timeline.HomeTestUtil.myActionTime(first, "Order 3A", "my-actions-first-signer"));
        assertNull(com.belrazo.mepsdk.timeline.HomeTestUtil.myActionTime(second, "Order 3A", "my-actions-second-waits"));
        // Its row tapped: the file's page with its signers, as the chat's sign message opens it.
        Activity file = com.belrazo.mepsdk.timeline.HomeTestUtil.openMyAction(first, "Order 3A");
        FilesTestUtil.shot(file, "my-actions-first-signer-opens");
        assertTrue(FilesTestUtil.onScreen(file.getWindow().getDecorView(), "Sfb Tester"));
        file.finish();

        // The second signer can't sign before the first; once the first has signed, they can; both sign (
        // no "Sign doc changed" dialog after Done), and the owner's chat says so.
        assertFalse(canSign(second, "signers-in-order-second-waits"));
        SignFileSteps.signByTaps(first, chat);
        assertEquals(List.of("Approved", "Pending"), signerStates(owner, "Sfa Tester", "signers-in-order-page-first-signed"));
        assertNull(com.belrazo.mepsdk.timeline.HomeTestUtil.myActionTime(first, "Order 3A", "my-actions-first-signed"));
        assertEquals(today, com.belrazo.mepsdk.timeline.HomeTestUtil.myActionTime(second, "Order 3A", "my-actions-second-signer"));
        assertTrue(canSign(second, "signers-in-order-second-signs"));
        SignFileSteps.signByTaps(second, chat);
        assertNull(com.belrazo.mepsdk.timeline.HomeTestUtil.myActionTime(second, "Order 3A", "my-actions-second-signed"));
        Activity signed = SignFileSteps.chatFromLauncher(owner, "Order talks");
        FilesTestUtil.shotOfLatest(signed, "signers-in-order-both-signed");
        assertTrue(FilesTestUtil.onScreen(signed.findViewById(ViewIds2.chat_list), "Signed by: Sfb Tester"));
        assertEquals(List.of("Approved", "Approved"), signerStates(owner, "Sfb Tester", "signers-in-order-page-signed"));
    }

    @Test
    public void aSignerPickedTwiceIsListedOnce() throws Exception {
        String signer = ChatTestUtil.signUp("Stw");
        String owner = ChatTestUtil.signUp("Otw");
        UserBinder chat = ChatTestUtil.createChat("Twice talks", signer);
        FilesTestUtil.uploadFile(chat, "twice-1A.pdf");

        // The owner opens the file's signers page and picks the same signer twice: one row shows.
        Activity screen = SignFileSteps.chatFromLauncher(owner, "Twice talks");
        FilesTestUtil.showLatest(screen);
        ESignActivity picker = SignFileSteps.openSignersPage(FilesTestUtil.openFileMessage(screen, "twice-1A.pdf"));
        SignFileSteps.addSigner(picker, signer);
        SignFileSteps.addSigner(picker, signer);
        FilesTestUtil.shot(picker, "signer-picked-twice");
        assertEquals(1, ((RecyclerView) picker.findViewById(R.id.signers_list)).getChildCount());
    }

    /**
     * The owner, from the app's start, opens the sign file's page from the chat's sign message: each signer row's state.
     * Its activity lines (below the signers) seen on screen name the signer who acted last (none yet:
     * null), never "unknown name".
     */
    private static List<String> signerStates(String owner, String named, String shot) throws Exception {
        Activity page = SignerJobsTest.openSignFilePage(SignFileSteps.chatFromLauncher(owner, "Order talks"));
        FilesTestUtil.shot(page, shot);
        android.view.ViewGroup rows = page.findViewById(R.id.layout_signees);
        List<String> states = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView state = rows.getChildAt(i).findViewById(R.id.status);
            assertTrue("shown", state.isShown() && state.getGlobalVisibleRect(new android.graphics.Rect()));
            states.add(state.getText().toString());
        }
        RecyclerView lines = page.findViewById(R.id.recycler_view);
        List<String> said = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            View line = lines.getChildAt(i);
            if (lines.getChildAdapterPosition(line) > 0 && line.getGlobalVisibleRect(new android.graphics.Rect())) {
                said.addAll(ChatTestUtil.texts(line));
            }
        }
        assertFalse(said.toString(), said.toString().contains(page.getString(app.res.StringRes.unknownName).toLowerCase()));
        assertEquals(said.toString(), named != null, said.stream().anyMatch(t -> named != null && t.startsWith(named)));
        return states;
    }

    /** The signer, from the app's start, taps the chat's latest sign message: whether its viewer offers "sign now". */
    private static boolean canSign(String signer, String shot) throws Exception {
        ActivityController<PagerActivity> shown = SignFileSteps.openViewer(SignFileSteps.chatFromLauncher(signer, "Order talks"));
        FilesTestUtil.shot(shown.get(), shot);
        boolean can = FilesTestUtil.hasText(shown.get().getWindow().getDecorView(), "sign now");
        shown.pause().stop().destroy(); // the viewer closes (back)
        return can;
    }

    /** A finger swipes the row across the list to its right edge. */
    private static void swipe(RecyclerView list, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 20 + list.getWidth() * i / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ChatTestUtil.idle();
    }

    @Test
    public void theSignersDeclineReachesTheOwnerWhoseViewerIsStillOpen() throws Exception {
        String signer = ChatTestUtil.signUp("Sid");
        String owner = ChatTestUtil.signUp("Eso");
        UserBinder chat = ChatTestUtil.createChat("Deposit talks", signer);
        FilesTestUtil.uploadFile(chat, "deposit-7C.pdf");

        // Sent: the sign state of the field placing screen is over, though the viewer it started from is still open.
        SignFileSteps.sendByTaps(SignFileSteps.chatFromLauncher(owner, "Deposit talks"), "deposit-7C.pdf", signer, "Deposit 7C", null);
        assertEquals(0, analytics.Analytics.getInstance().getMode());

        // The signer declines it from the chat, in the same app (the owner's screens still hear the chat's updates).
        SignFileSteps.declineByTaps(SignFileSteps.chatFromLauncher(signer, "Deposit talks"), "Rent is too high");
        assertEquals(40, FilesTestUtil.signFiles(chat).get(0).getStatus());

        // The owner opens the chat: the decline shows.
        Activity ownersChat = SignFileSteps.chatFromLauncher(owner, "Deposit talks");
        FilesTestUtil.shotOfLatest(ownersChat, "sent-for-signature-declined");
        assertTrue(FilesTestUtil.onScreen(ownersChat.findViewById(ViewIds2.chat_list), "Declined by: Sid Tester"));
    }
}
