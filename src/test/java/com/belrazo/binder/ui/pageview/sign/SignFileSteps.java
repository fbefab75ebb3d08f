package com.belrazo.binder.ui.pageview.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import app.R;
import app.client.SdkClient;
import app.model2.User;
import com.belrazo.binder.ui.action.ActionFlows;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.lang.reflect.Method;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.io.IOException;
import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderController;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.SignatureInteractorImpl;
import app.model2.Binder2;
import app.model2.Board;
import app.model2.Document2;
import app.model2.PageElement;
import app.model2.SigneeElements;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.pageview.FilesTestUtil;
import com.belrazo.binder.ui.pageview.PagerActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Setup of signing: the owner's sign file sent to a signer, by the calls the send screens make; the same
 * sent by taps on those screens, and declined by taps.
 */
final class SignFileSteps {
    private SignFileSteps() {
    }

    /** What sentSignFile made: the two accounts' emails, their chat and its sent sign file. */
    static final class Sent {
        final String signer;
        final String owner;
        final UserBinder chat;
        final Binder2 signFile;

        private Sent(String signer, String owner, UserBinder chat, Binder2 signFile) {
            this.signer = signer;
            this.owner = owner;
            this.chat = chat;
            this.signFile = signFile;
        }
    }

    /**
     * A signer and an owner signed up (first names given; the owner stays signed in), the owner's chat with the signer and the
     * other members holding "lease.pdf", sent to the signer for signature.
     */
    static Sent sentSignFile(String signerName, String ownerName, String chatName, String... others) throws IOException {
        String signer = ChatTestUtil.signUp(signerName);
        String signerId = MyProfileInteractorImpl.getInstance().getOrganization().getUserId();
        String owner = ChatTestUtil.signUp(ownerName);
        List<String> members = new ArrayList<>(List.of(others));
        members.add(0, signer);
        UserBinder chat = ChatTestUtil.createChat(chatName, members.toArray(new String[0]));
        FilesTestUtil.uploadFile(chat, "lease.pdf");
        return new Sent(signer, owner, chat, send(chat, signerId));
    }

    /**
     * The chat's file made into a sign file (the viewer's e-sign: PagerPresenter.startSignFlow), a signature field placed on its
     * first page for the signer and the signer added (ESignViewModel.commitSignatureChanges), then sent (ESignViewModel.finalizeSignature).
     */
    static Binder2 send(UserBinder chat, String signerUserId) {
        List<Object> got = new ArrayList<>();
        Board board = new Board();
        board.setObjectId(chat.getBoardId());
        AttachmentManagerImpl files = new AttachmentManagerImpl();
        files.registerListeners(board, null, null);
        files.listFiles(null, callback(got));
        ChatTestUtil.idle();
        Document2 file = ((List<Document2>) got.remove(0)).get(0);

        new BinderController(board).createSignatureFile(file, false, file.getName().replace(".pdf", ""), callback(got));
        ChatTestUtil.idle();
        Binder2 signFile = (Binder2) got.remove(0);

        PageElement field = new PageElement();
        field.setPageId(signFile.getFirstPage().getId());
        field.setSvgTag("<image x=\"10\" y=\"10\" width=\"120\" height=\"40\"/>");
        field.setType(10);
        field.setClientUuid(UUID.randomUUID().toString());
        SignatureInteractorImpl signatures = new SignatureInteractorImpl();
        signatures.updatePageElements(signFile, Collections.singletonList(field), null, null, callback(got));
        ChatTestUtil.idle();
        List<String> fieldIds = new ArrayList<>();
        for (PageElement made : (List<PageElement>) got.remove(0)) {
            fieldIds.add(made.getItemId());
        }
        signatures.updateSigneeElements(signFile, Collections.singletonList(new SigneeElements(signerUserId, null, null, fieldIds, "1")),
                null, null, callback(got));
        ChatTestUtil.idle();
        got.clear();

        new BinderController().finalizeSignatureFile(signFile, callback(got));
        ChatTestUtil.idle();
        if (got.isEmpty()) {
            throw new AssertionError("the sign file was not sent");
        }
        return signFile;
    }

    /** On the open chat's screen, the latest sign message tapped: the file's viewer that starts, shown (the caller closes it: destroy). */
    static ActivityController<PagerActivity> openViewer(Activity screen) {
        FilesTestUtil.showLatest(screen);
        SignerJobsTest.signMessage(screen.findViewById(ViewIds2.chat_list)).performClick();
        ChatTestUtil.idle();
        ActivityController<PagerActivity> shown = Robolectric.buildActivity(PagerActivity.class, ChatTestUtil.nextStarted()).setup();
        ChatTestUtil.idle();
        return shown;
    }

    /**
     * The signed-in signer taps the sign message in the chat, then the viewer's "sign now" (the sign action's mute choice):
     * the signing screen that starts (MXSignActivity), shown (the caller closes it: destroy).
     */
    static ActivityController<MXSignActivity> openSigningScreen(UserBinder chat) {
        return openSigningScreen(ChatTestUtil.openChat(chat));
    }

    /** The same, on the open chat's screen. */
    static ActivityController<MXSignActivity> openSigningScreen(Activity screen) {
        ActivityController<PagerActivity> shown = openViewer(screen);
        PagerActivity viewer = shown.get();
        ChatTestUtil.layout(viewer);
        viewer.getWindow().getDecorView().findViewWithTag("sign now").performClick();
        ChatTestUtil.idle();
        assertTrue("the viewer finishes as signing starts", viewer.isFinishing());
        shown.pause().stop().destroy();
        ActivityController<MXSignActivity> signing = Robolectric.buildActivity(MXSignActivity.class, ChatTestUtil.nextStarted()).setup();
        ChatTestUtil.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the sign bar shows 150 ms after signing starts
        ChatTestUtil.layout(signing.get());
        return signing;
    }

    /**
     * The signer signs in, opens the signing screen from the chat's latest sign message, draws and saves a signature, signs
     * the fields with it (Sign) and taps Done: no dialog ("Sign doc changed", "Exit sign") shows; the signing screen is closed.
     */
    static void signByTaps(String signer, UserBinder chat) throws IOException {
        signByTaps(openSigningScreen(chatFromLauncher(signer, chat.getName())), signer);
    }

    /** The same on the signer's open signing screen. */
    static void signByTaps(ActivityController<MXSignActivity> screen, String signer) throws IOException {
        MXSignActivity signing = screen.get();
        draw(signing, 90, 30);
        signing.findViewById(app.R.id.save_signature).performClick();
        signing.findViewById(app.R.id.adopt_signature).performClick();
        ChatTestUtil.idle();
        android.widget.TextView done = signing.findViewById(app.R.id.actionButton);
        assertEquals(signing.getString(app.R.string.done), done.getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO);
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(done);
        ChatTestUtil.idle();
        FilesTestUtil.shot(signing, "signed-done-" + signer.substring(0, signer.indexOf('.')));
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            assertFalse("no dialog: " + ChatTestUtil.texts(dialog.getWindow().getDecorView()), dialog.isShowing());
        }
        screen.pause().stop().destroy();
    }

    /** Signs in from the app's start and shows the Chats tab of the main window. */
    static MainActivity chatsFromLauncher(String email) {
        SdkClient.getInstance().clearSession();
        MainActivity window = SignInSteps.signInToMainWindow(email, "Secret123!");
        ((BottomNavigationView) window.findViewById(com.belrazo.mepwl.R.id.signin_main_tabs)).setSelectedItemId(1);
        ChatTestUtil.idle();
        return window;
    }

    /** Signs in from the app's start and opens the chat from its row in the Chats tab: the chat's screen. */
    static Activity chatFromLauncher(String email, String chatName) {
        HomeTestUtil.tapRow(chatsFromLauncher(email), chatName);
        return ChatTestUtil.showStarted(ChatTestUtil.nextStarted());
    }

    /**
     * On the open chat, the owner sends the chat's file for signature to the signer as a user does: the file's message opens
     * the viewer; its sign button, e-sign; "Add signer" picks the signer; Next; a signature field dragged onto the page;
     * Next; the name (and a description and due date, if given) typed on the details; Next sends it. Returns the viewer
     * the send started from (left open).
     */
    static PagerActivity sendByTaps(Activity chat, String fileName, String signer, String name, String description) throws Exception {
        FilesTestUtil.showLatest(chat);
        PagerActivity viewer = FilesTestUtil.openFileMessage(chat, fileName);
        ESignActivity picker = openSignersPage(viewer);
        addSigner(picker, signer);
        sendFromSignersPage(picker, fileName, name, description, 1);
        return viewer;
    }

    /**
     * From the signers page: Next opens the field placing screen, where a signature field is placed for each of the first
     * signees of the signee strip (the first is selected, the others tapped); Next; the name (and a description and the due
     * date the pickers offer, if a description is given) typed on the details; Next sends it, no error dialog shown.
     * Returns the field placing screen (left open).
     */
    static ESignActivity sendFromSignersPage(ESignActivity picker, String fileName, String name, String description, int signees)
            throws Exception {
        // Next opens the field placing screen; the first signee of the signee strip has the field buttons, and a
        // signature field dragged onto the page is placed for them.
        ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_next).getActionView().performClick();
        ChatTestUtil.idle();
        ESignActivity fields = Robolectric.buildActivity(ESignActivity.class, ChatTestUtil.nextStarted()).setup().get();
        ChatTestUtil.idle();
        ESignPrepareFragment prepare = (ESignPrepareFragment) fields.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ChatTestUtil.layout(fields);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the strip's first signee is selected after 50 ms
        placeField(fields);
        RecyclerView strip = fields.findViewById(R.id.page_list);
        for (int i = 1; i < signees; i++) {
            strip.scrollToPosition(i); // the strip swiped along to the next signee
            ChatTestUtil.layout(fields);
            strip.findViewHolderForAdapterPosition(i).itemView.performClick();
            ChatTestUtil.idle();
            placeField(fields);
        }
        MenuItem next = signItem(prepare.getView().getRootView());
        assertTrue("Next shows once a field is placed", next.isVisible());
        next.getActionView().performClick();
        ChatTestUtil.idle();
        assertNoDialog();

        // The send details, named after the file; the name typed; Next sends it and the details close.
        CreateSignActivity details = Robolectric.buildActivity(CreateSignActivity.class, ChatTestUtil.nextStarted()).setup().get();
        ChatTestUtil.idle();
        EditText title = details.findViewById(R.id.action_name);
        assertEquals(fileName.replace(".pdf", ""), title.getText().toString());
        title.setText(name);
        if (description != null) {
            ((EditText) details.findViewById(R.id.action_description)).setText(description);
            ActionFlows.pickDueDate(details, details.getWindow().getDecorView());
        }
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_menu_next));
        ChatTestUtil.idle();
        assertTrue("sent, the details close", details.isFinishing());
        assertNoDialog();
        return fields;
    }

    /** No dialog (such as "Generic error") shows. */
    static void assertNoDialog() {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            assertTrue("no dialog shows", !dialog.isShowing());
        }
    }

    /** On the file's viewer, its sign button, then e-sign: the signers page (shown, the caller closes it). */
    static ESignActivity openSignersPage(PagerActivity viewer) {
        View sign = viewer.getWindow().getDecorView().findViewWithTag("sign");
        assertTrue("the sign button shows", sign != null && sign.isShown());
        sign.performClick();
        ChatTestUtil.idle();
        // The sign choice pops up over the button: e-sign first.
        ListView choice = HomeTestUtil.listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        assertEquals(viewer.getString(R.string.e_sign_ts_emphasis), String.valueOf(((MenuItem) choice.getAdapter().getItem(0)).getTitle()));
        choice.performItemClick(choice, 0, 0);
        ChatTestUtil.idle();
        ESignActivity picker = Robolectric.buildActivity(ESignActivity.class, ChatTestUtil.nextStarted()).setup().get();
        ChatTestUtil.idle();
        return picker;
    }

    /** On the signers page, "Add signer" opens the member chooser; the signer (an email) is tapped there. */
    static void addSigner(ESignActivity picker, String signer) {
        picker.findViewById(R.id.add_signer).performClick();
        ChatTestUtil.idle();
        Intent choose = shadowOf(picker).getNextStartedActivityForResult().intent;
        ReassignMemberActivity chooser = Robolectric.buildActivity(ReassignMemberActivity.class, choose).setup().get();
        ChatTestUtil.idle();
        ChatTestUtil.layout(chooser);
        RecyclerView members = chooser.findViewById(R.id.recyclerView);
        View row = null;
        for (int i = 0; i < members.getChildCount(); i++) {
            Object tag = members.getChildAt(i).getTag();
            if (tag instanceof User && signer.equals(((User) tag).getEmail())) {
                row = members.getChildAt(i);
            }
        }
        assertNotNull("the signer is listed", row);
        row.performClick();
        ChatTestUtil.idle();
        shadowOf(picker).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        ChatTestUtil.idle();
    }

    /** On the field placing screen, a signature field dragged from the selected signee's field buttons onto the page. */
    static void placeField(ESignActivity fields) throws Exception {
        ViewGroup buttons = fields.findViewById(R.id.sign_field_panel);
        assertTrue("the field buttons show", buttons.isShown());
        assertTrue(buttons.getChildAt(0).performLongClick());
        drop(fields.findViewById(R.id.content_layout), ClipData.newPlainText("signature", "signature"));
        ChatTestUtil.idle();
    }

    /**
     * On the open chat, the signed-in signer taps the latest sign message, then the viewer's "decline", types the reason on
     * the decline screen and taps Done; the viewer sends the decline.
     */
    static void declineByTaps(Activity chat, String reason) {
        FilesTestUtil.showLatest(chat);
        SignerJobsTest.signMessage(chat.findViewById(ViewIds2.chat_list)).performClick();
        ChatTestUtil.idle();
        PagerActivity viewer = Robolectric.buildActivity(PagerActivity.class, ChatTestUtil.nextStarted()).setup().get();
        ChatTestUtil.idle();
        ChatTestUtil.layout(viewer);
        viewer.getWindow().getDecorView().findViewWithTag("decline").performClick();
        ChatTestUtil.idle();
        ShadowActivity.IntentForResult decline = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(Navigator.getActivityClass(8).getName(), decline.intent.getComponent().getClassName());
        Activity declineScreen = (Activity) Robolectric.buildActivity(Navigator.getActivityClass(8), decline.intent).setup().get();
        ChatTestUtil.idle();
        ((EditText) declineScreen.findViewById(ViewIds2.reason_input)).setText(reason);
        assertTrue(shadowOf(declineScreen).clickMenuItem(ViewIds2.action_done));
        ChatTestUtil.idle();
        assertTrue(declineScreen.isFinishing());
        shadowOf(viewer).receiveResult(decline.intent, shadowOf(declineScreen).getResultCode(), shadowOf(declineScreen).getResultIntent());
        ChatTestUtil.idle();
    }

    /** What the system does when a drag started by the app ends over target: drag started, dropped at (40, 60), ended. */
    private static void drop(View target, ClipData data) throws Exception {
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            Method obtain = null;
            for (Method m : DragEvent.class.getDeclaredMethods()) {
                if (m.getName().equals("obtain") && (obtain == null || m.getParameterCount() > obtain.getParameterCount())) {
                    obtain = m;
                }
            }
            Object[] args = new Object[obtain.getParameterCount()];
            int ints = 0;
            int floats = 0;
            for (int i = 0; i < args.length; i++) {
                Class<?> type = obtain.getParameterTypes()[i];
                args[i] = type == int.class ? (ints++ == 0 ? action : 0) : type == float.class ? (floats++ == 0 ? 40f : floats == 2 ? 60f : 0f)
                        : type == boolean.class ? (Object) false : type == ClipData.class ? (action == DragEvent.ACTION_DROP ? data : null)
                        : type == ClipDescription.class ? data.getDescription() : null;
            }
            obtain.setAccessible(true);
            target.dispatchDragEvent((DragEvent) obtain.invoke(null, args));
        }
    }

    /** The sign item (action_sign) of the toolbar under root that carries it. */
    static MenuItem signItem(View root) {
        if (root instanceof Toolbar && ((Toolbar) root).getMenu().findItem(R.id.action_sign) != null) {
            return ((Toolbar) root).getMenu().findItem(R.id.action_sign);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                MenuItem found = signItem(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A stroke drawn with a finger on the signing screen's pad, ending at (x, y). */
    static void draw(Activity signing, float x, float y) {
        View pad = signing.findViewById(app.R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x / 2, y / 2, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static <T> ResultCallback<T> callback(List<Object> got) {
        return new ResultCallback<T>() {
            @Override
            public void onCompleted(T result) {
                got.add(result == null ? "done" : result);
            }

            @Override
            public void onError(int errorCode, String message) {
                throw new AssertionError("request failed: " + errorCode + " " + message);
            }
        };
    }
}
