package com.belrazo.binder.ui.pageview.sign;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

/** Issue 11 job 2's setup: the owner's sign file sent to a signer, by the calls the send screens make. */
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

        new BinderController(board).addMember(file, false, file.getName().replace(".pdf", ""), callback(got));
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

    /**
     * The signed-in signer taps the sign message in the chat, then the viewer's "sign now" (the sign action's mute choice):
     * the signing screen that starts (MXSignActivity), shown (the caller closes it: destroy).
     */
    static ActivityController<MXSignActivity> openSigningScreen(UserBinder chat) {
        Activity screen = ChatTestUtil.openChat(chat);
        FilesTestUtil.showLatest(screen);
        SignerJobsTest.signMessage(screen.findViewById(ViewIds2.chat_list)).performClick();
        ChatTestUtil.idle();
        PagerActivity viewer = Robolectric.buildActivity(PagerActivity.class, ChatTestUtil.nextStarted()).setup().get();
        ChatTestUtil.idle();
        ChatTestUtil.layout(viewer);
        viewer.getWindow().getDecorView().findViewWithTag("sign now").performClick();
        ChatTestUtil.idle();
        ActivityController<MXSignActivity> signing = Robolectric.buildActivity(MXSignActivity.class, ChatTestUtil.nextStarted()).setup();
        ChatTestUtil.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the sign bar shows 150 ms after signing starts
        ChatTestUtil.layout(signing.get());
        return signing;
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
