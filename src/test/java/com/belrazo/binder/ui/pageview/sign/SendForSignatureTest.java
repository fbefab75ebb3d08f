package com.belrazo.binder.ui.pageview.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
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
 * Issue 11 job 1, issue 33 job 5, issue 45 jobs 3 and 4: a chat's document is prepared for signature from the viewer's sign
 * button, sent under the name typed on the details screen and seen by the signer as sent, not yet signed; each document
 * sent leaves one message in its chat and no other chat or draft; the signer's decline reaches the owner.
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
        SignFileSteps.sendByTaps(screen, "lease-12B.pdf", signer, "Lease 12B");
        FilesTestUtil.uploadFile(chat, "deposit-12B.pdf");
        SignFileSteps.sendByTaps(screen, "deposit-12B.pdf", signer, "Deposit 12B");

        // The chat holds the two sign files, both sent (in progress, 20) to the signer: no draft is left.
        List<Integer> statuses = new ArrayList<>();
        for (Binder2 file : FilesTestUtil.signFiles(chat)) {
            statuses.add(file.getStatus());
        }
        assertEquals(List.of("Lease 12B", "Deposit 12B"), FilesTestUtil.signFileNames(chat));
        assertEquals(List.of(20, 20), statuses);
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
    }

    @Test
    public void theSignersDeclineReachesTheOwnerWhoseViewerIsStillOpen() throws Exception {
        String signer = ChatTestUtil.signUp("Sid");
        String owner = ChatTestUtil.signUp("Eso");
        UserBinder chat = ChatTestUtil.createChat("Deposit talks", signer);
        FilesTestUtil.uploadFile(chat, "deposit-7C.pdf");

        // Sent: the sign state of the field placing screen is over, though the viewer it started from is still open.
        SignFileSteps.sendByTaps(SignFileSteps.chatFromLauncher(owner, "Deposit talks"), "deposit-7C.pdf", signer, "Deposit 7C");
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
