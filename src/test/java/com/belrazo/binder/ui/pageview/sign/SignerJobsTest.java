package com.belrazo.binder.ui.pageview.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.model2.Binder2;
import app.model2.User;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.pageview.FilesTestUtil;
import com.belrazo.binder.ui.pageview.PagerActivity;
import contact.FeedRecord;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The signer gets the owner's sign file, signs it or declines it with a reason the
 * owner reads on the sign file's page; the owner reassigns its signer there, reached from the sign message;
 * a sign file deleted from its page, and a declined one reopened there and signed, leave both chats opening;
 * the reopened file is sent with no error dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignerJobsTest {

    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
        analytics.Analytics.getInstance().setSignStage(0);
    }

    @Test
    public void signerOpensTheSentSignFileFromTheChat() throws Exception {
        SignFileSteps.Sent sent = SignFileSteps.sentSignFile("Sgn", "Own", "Sign it");
        String signer = sent.signer;
        UserBinder chat = sent.chat;

        // The signer's chat shows the sign file's message; a tap opens the sign file's pages.
        ChatTestUtil.signIn(signer);
        Activity screen = ChatTestUtil.openChat(chat);
        FilesTestUtil.showLatest(screen);
        View message = signMessage(screen.findViewById(ViewIds2.chat_list));
        assertNotNull("the sign file's message shows in the signer's chat", message);
        message.performClick();
        ChatTestUtil.idle();
        Intent next = ChatTestUtil.nextStarted();
        assertEquals(PagerActivity.class.getName(), next.getComponent().getClassName());
        PagerActivity viewer = Robolectric.buildActivity(PagerActivity.class, next).setup().get();
        ChatTestUtil.idle();
        ChatTestUtil.layout(viewer);
        assertTrue("the viewer shows the sign file", FilesTestUtil.hasText(viewer.getWindow().getDecorView(), "lease"));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertFalse("no progress or error dialog stays over the viewer", dialog != null && dialog.isShowing());
    }

    @Test
    public void ownerReassignsTheSignerOnTheSignFilesPage() throws Exception {
        String other = ChatTestUtil.signUp("Oth");
        SignFileSteps.Sent sent = SignFileSteps.sentSignFile("Sgr", "Owr", "Sign it 2", other);
        String signer = sent.signer;
        UserBinder chat = sent.chat;

        // The owner taps the sign file's name in the sign message: the sign file's page.
        Activity details = openSignFilePage(chat);
        assertTrue(FilesTestUtil.hasText(details.getWindow().getDecorView(), "Sgr Tester"));

        // The signer row's options: "change signer" opens the member chooser; the other member is picked and Reassign tapped.
        FilesTestUtil.find(details.getWindow().getDecorView(), app.res.R.id.options).performClick();
        ChatTestUtil.idle();
        ListView choice = HomeTestUtil.listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        assertEquals(details.getString(app.res.R.string.e_signature_change_signer_btn), String.valueOf(((MenuItem) choice.getAdapter().getItem(0)).getTitle()));
        choice.performItemClick(choice, 0, 0);
        ChatTestUtil.idle();
        ShadowActivity.IntentForResult choose = shadowOf(details).getNextStartedActivityForResult();
        ReassignMemberActivity chooser = Robolectric.buildActivity(ReassignMemberActivity.class, choose.intent).setup().get();
        ChatTestUtil.idle();
        ChatTestUtil.layout(chooser);
        RecyclerView members = chooser.findViewById(app.R.id.recyclerView);
        for (int i = 0; i < members.getChildCount(); i++) {
            Object tag = members.getChildAt(i).getTag();
            if (tag instanceof User && other.equals(((User) tag).getEmail())) {
                members.getChildAt(i).performClick();
            }
        }
        ChatTestUtil.idle();
        assertTrue(shadowOf(chooser).clickMenuItem(12)); // Reassign
        ChatTestUtil.idle();
        assertTrue(chooser.isFinishing());
        shadowOf(details).receiveResult(choose.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        ChatTestUtil.idle();

        // The server holds the other member as the signer; the owner's page says so.
        assertEquals(List.of(other), FilesTestUtil.signeeEmails(chat));
        assertTrue(FilesTestUtil.hasText(details.getWindow().getDecorView(), details.getString(app.res.R.string.reassign_succeeded)));
        ChatTestUtil.layout(details);
        FilesTestUtil.shot(details, "signer-reassigned");
        assertTrue("the page lists the new signer", FilesTestUtil.onScreen(details.getWindow().getDecorView(), "Oth Tester"));
    }

    @Test
    public void signerSignsAndTheOwnerSeesItSigned() throws Exception {
        SignFileSteps.Sent sent = SignFileSteps.sentSignFile("Sgs", "Ows", "Sign it 3");
        String signer = sent.signer;
        String owner = sent.owner;
        UserBinder chat = sent.chat;

        // The owner's sign file page, from the chat's sign message, shows the signer's row pending.
        Activity before = openSignFilePage(SignFileSteps.chatFromLauncher(owner, "Sign it 3"));
        FilesTestUtil.shot(before, "one-signer-page-before");
        assertTrue(FilesTestUtil.onScreen(before.getWindow().getDecorView(), before.getString(app.R.string.pending)));

        // The signer opens the signing screen, draws and saves a signature, signs the fields with it (Sign) and taps Done.
        SignFileSteps.signByTaps(signer, chat);

        // The owner's chat says the signer signed it; the sign file's page shows the row approved, not declined.
        Activity ownerChat = SignFileSteps.chatFromLauncher(owner, "Sign it 3");
        FilesTestUtil.showLatest(ownerChat);
        assertTrue(FilesTestUtil.hasText(signMessage(ownerChat.findViewById(ViewIds2.chat_list)), "Signed by: Sgs Tester"));
        Activity after = openSignFilePage(ownerChat);
        FilesTestUtil.shot(after, "one-signer-page-after");
        assertTrue(FilesTestUtil.onScreen(after.getWindow().getDecorView(), after.getString(app.R.string.approved)));
        assertFalse(FilesTestUtil.hasText(after.getWindow().getDecorView(), after.getString(app.R.string.declined)));
    }

    @Test
    public void anEarlyNextLeavesTheSignBar() throws Exception {
        SignFileSteps.Sent sent = SignFileSteps.sentSignFile("Sge", "Owe", "Sign early");
        ActivityController<MXSignActivity> screen = SignFileSteps.openSigningScreen(SignFileSteps.chatFromLauncher(sent.signer, "Sign early"));

        // Next tapped before the field is signed: the submit is refused, the sign bar stays.
        TextView next = screen.get().findViewById(app.R.id.actionButton);
        assertEquals(screen.get().getString(app.R.string.next), next.getText().toString());
        FlowJobs.tap(next);
        ChatTestUtil.idle();
        FilesTestUtil.shot(screen.get(), "sign-bar-after-early-next");
        assertTrue("the sign bar stays", next.isShown() && screen.get().findViewById(ViewIds2.constraintRoot).isShown());
        SignFileSteps.signByTaps(screen, sent.signer);
        assertEquals("signed", 30, FilesTestUtil.signFiles(sent.chat).get(0).getStatus());
    }

    @Test
    public void signerDeclinesWithAReason() throws Exception {
        SignFileSteps.Sent sent = SignFileSteps.sentSignFile("Sgd", "Owd", "Sign it 4");
        String signer = sent.signer;
        String owner = sent.owner;
        UserBinder chat = sent.chat;
        Binder2 signFile = sent.signFile;

        // The signer opens the sign message's viewer, taps "decline", types a reason on the decline screen and taps Done:
        // the viewer gets it back and sends the decline.
        ChatTestUtil.signIn(signer);
        SignFileSteps.declineByTaps(ChatTestUtil.openChat(chat), "Wrong rent");

        // The server holds the sign file declined (status 40) with the signer's reason.
        assertEquals(40, signFile.getStatus());
        assertEquals("Wrong rent", signFile.getSignees().get(0).getString("msg"));

        // The signer's viewer shows the sign file again, with nothing left to sign or decline.
        PagerActivity after = Robolectric.buildActivity(PagerActivity.class, ChatTestUtil.nextStarted()).setup().get();
        FilesTestUtil.shot(after, "declined-signer-viewer");
        assertFalse(FilesTestUtil.hasText(after.getWindow().getDecorView(), "sign now"));
        assertFalse(FilesTestUtil.hasText(after.getWindow().getDecorView(), "decline"));

        // The owner's chat says the signer declined it; the sign file's page, from the message, gives the reason.
        ChatTestUtil.signIn(owner);
        Activity ownerChat = ChatTestUtil.openChat(chat);
        FilesTestUtil.shotOfLatest(ownerChat, "declined-owner-chat");
        assertTrue(FilesTestUtil.onScreen(ownerChat.findViewById(ViewIds2.chat_list), "Declined by: Sgd Tester"));
        Activity page = openSignFilePage(chat);
        String reason = page.getString(app.R.string.feedStatusFormat, "Wrong rent");
        View shown = FilesTestUtil.findText(page.getWindow().getDecorView(), reason);
        shown.requestRectangleOnScreen(new Rect(0, 0, shown.getWidth(), shown.getHeight()), true); // scrolled down to it
        FilesTestUtil.shot(page, "declined-reason");
        assertTrue(FilesTestUtil.onScreen(page.getWindow().getDecorView(), reason));
    }

    @Test
    public void theOwnerDeletesASignFileAndBothChatsStillOpen() throws Exception {
        for (int i = 1; i <= 2; i++) {
            SignFileSteps.Sent sent = SignFileSteps.sentSignFile("Sd" + i, "Od" + i, "Delete it " + i);

            // The owner, from the app's start, opens the sign file's page from the chat: menu, Delete, Notify.
            Activity details = openSignFilePage(SignFileSteps.chatFromLauncher(sent.owner, "Delete it " + i));
            HomeTestUtil.chooseOverflowItem(details.findViewById(ViewIds2.toolbar), 1002); // Delete
            ChatTestUtil.idle();
            androidx.appcompat.app.AlertDialog notify = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            FlowJobs.tap(notify.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
            ChatTestUtil.idle();
            assertTrue("the chat holds no sign file", FilesTestUtil.signFiles(sent.chat).isEmpty());

            // Both the owner's and the signer's chat open, and say the sign file was removed.
            for (String member : List.of(sent.owner, sent.signer)) {
                Activity chat = SignFileSteps.chatFromLauncher(member, "Delete it " + i);
                FilesTestUtil.shotOfLatest(chat, "sign-file-deleted-" + i + (member.equals(sent.owner) ? "-owner" : "-signer"));
                assertTrue(ChatTestUtil.texts(chat.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Signature removed")));
            }
        }
    }

    /** The signers page a sign file opens with from the viewer's Sign (createTemplateIntent), turned, then back: it closes. */
    @Test
    public void theSignersPageClosesOnBackAfterTheDeviceTurns() throws Exception {
        SignFileSteps.Sent sent = SignFileSteps.sentSignFile("Sdt", "Odt", "Turn back");
        ActivityController<CreateSignActivity> page = Robolectric.buildActivity(CreateSignActivity.class,
                CreateSignActivity.createTemplateIntent(RuntimeEnvironment.getApplication(), sent.chat.getBoardId(),
                        sent.chat.getBoardId(), sent.signFile.getId(), new android.os.Bundle())).setup();
        ChatTestUtil.idle();
        CreateSignActivity turned = page.recreate().get();
        ChatTestUtil.idle();
        FilesTestUtil.shot(turned, "signers-page-turned");
        // The turned page still says what it is, with the close icon its back key acts as.
        androidx.appcompat.widget.Toolbar bar = turned.findViewById(app.R.id.toolbar);
        assertEquals(turned.getString(app.R.string.esign_signers_title), String.valueOf(bar.getTitle()));
        assertEquals(turned.getString(app.R.string.close), String.valueOf(bar.getNavigationContentDescription()));
        turned.onBackPressed();
        ChatTestUtil.idle();
        assertTrue("the page closes", turned.isFinishing());
    }

    @Test
    public void aDeclinedSignFileIsReopenedAndSigned() throws Exception {
        SignFileSteps.Sent sent = SignFileSteps.sentSignFile("Sro", "Oro", "Reopen it");
        ChatTestUtil.signIn(sent.signer);
        SignFileSteps.declineByTaps(ChatTestUtil.openChat(sent.chat), "Wrong date");

        // The owner, from the app's start, opens the declined file's page: menu, Reopen, confirmed: its signers page.
        Activity details = openSignFilePage(SignFileSteps.chatFromLauncher(sent.owner, "Reopen it"));
        HomeTestUtil.chooseOverflowItem(details.findViewById(ViewIds2.toolbar), 1037); // Reopen
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        FlowJobs.tap(confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        ChatTestUtil.idle();
        ESignActivity picker = Robolectric.buildActivity(ESignActivity.class, ChatTestUtil.nextStarted()).setup().get();
        ChatTestUtil.idle();

        // The signer added again; Next: the fields page (in the same screen), a field placed; Next; the details' Next.
        SignFileSteps.addSigner(picker, sent.signer);
        ((androidx.appcompat.widget.Toolbar) picker.findViewById(app.R.id.toolbar)).getMenu().findItem(app.R.id.menu_next).getActionView().performClick();
        ChatTestUtil.idle();
        ChatTestUtil.layout(picker);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the first signee is selected after 50 ms
        SignFileSteps.placeField(picker);
        SignFileSteps.signItem(picker.getWindow().getDecorView()).getActionView().performClick();
        ChatTestUtil.idle();
        CreateSignActivity send = Robolectric.buildActivity(CreateSignActivity.class, ChatTestUtil.nextStarted()).setup().get();
        ChatTestUtil.idle();
        assertTrue(shadowOf(send).clickMenuItem(app.R.id.action_menu_next));
        ChatTestUtil.idle();
        SignFileSteps.assertNoDialog();

        // The file is out for signing again (20), no error dialog shown; the signer signs it (30); both chats open and say so.
        assertEquals(20, FilesTestUtil.signFiles(sent.chat).get(0).getStatus());
        SignFileSteps.signByTaps(sent.signer, sent.chat);
        assertEquals(30, FilesTestUtil.signFiles(sent.chat).get(0).getStatus());
        for (String member : List.of(sent.owner, sent.signer)) {
            Activity chat = SignFileSteps.chatFromLauncher(member, "Reopen it");
            FilesTestUtil.shotOfLatest(chat, "sign-file-reopened-signed-" + (member.equals(sent.owner) ? "owner" : "signer"));
            assertTrue(ChatTestUtil.texts(chat.findViewById(ViewIds2.chat_list)).stream().anyMatch(t -> t.startsWith("Signed by")));
        }
    }

    /** The signed-in owner opens the chat and taps the sign file's name in its latest sign message: the sign file's page. */
    private static Activity openSignFilePage(UserBinder chat) {
        return openSignFilePage(ChatTestUtil.openChat(chat));
    }

    /** On the open chat, the owner taps the sign file's name in its latest sign message: the sign file's page. */
    static Activity openSignFilePage(Activity screen) {
        FilesTestUtil.showLatest(screen);
        View message = signMessage(screen.findViewById(ViewIds2.chat_list));
        message.findViewById(app.R.id.sign_file_text).performClick();
        ChatTestUtil.idle();
        Activity details = Robolectric.buildActivity(MXStackActivity.class, ChatTestUtil.nextStarted()).setup().get();
        ChatTestUtil.idle();
        FilesTestUtil.layOutScreen(details);
        return details;
    }

    /** The chat's latest row of the sign file's messages (FEED_SIGNATURE_STATUS_UPDATE). */
    static View signMessage(View root) {
        if (root.getId() == ViewIds2.rootView && root.getTag() instanceof FeedRecord
                && ((FeedRecord) root.getTag()).getFeed().getFeedType() == 1200) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) {
                View found = signMessage(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
