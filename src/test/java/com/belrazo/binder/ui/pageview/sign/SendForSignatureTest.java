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
import android.os.Looper;
import android.view.View;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import app.attachment.SelectSignersFragment;
import app.client.SdkClient;
import app.model2.Binder2;
import app.model2.User;
import contact.FeedRecord;
import app.model2.UserBinder;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.pageview.FilesTestUtil;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import app.R;

/**
 * Issue 11 job 1, issue 33 job 5: a chat's document is prepared for signature from the viewer's sign button, sent under the
 * name typed on the details screen, and seen by the signer as sent, not yet signed.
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
    public void preparedSignFileIsSentAndShowsInTheSignersChat() throws Exception {
        String signer = ChatTestUtil.signUp("Sig");
        ChatTestUtil.signUp("Esb");
        UserBinder chat = ChatTestUtil.createChat("Sign chat 2", signer);
        FilesTestUtil.uploadFile(chat, "contract.pdf");
        ESignActivity picker = openSignerPicker(chat);

        // "Add signer" opens the member chooser; the chat's other member is tapped.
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
        assertTrue(chooser.isFinishing());
        shadowOf(picker).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        ChatTestUtil.idle();

        // Next saves the signer on the draft copy of the sign file and opens the field placing screen.
        Toolbar bar = picker.findViewById(R.id.toolbar);
        bar.getMenu().findItem(R.id.menu_next).getActionView().performClick();
        ChatTestUtil.idle();
        Intent prepareIntent = ChatTestUtil.nextStarted();
        assertEquals(ESignActivity.class.getName(), prepareIntent.getComponent().getClassName());
        ESignActivity fields = Robolectric.buildActivity(ESignActivity.class, prepareIntent).setup().get();
        ChatTestUtil.idle();
        ESignPrepareFragment prepare = (ESignPrepareFragment) fields.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull("the field placing screen", prepare);

        // The signer (first in the signee strip) has the field buttons; a signature field dragged onto the page is
        // saved for the signer, and Next shows.
        ChatTestUtil.layout(fields);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the strip's first signee is selected after 50 ms
        ViewGroup buttons = fields.findViewById(R.id.sign_field_panel);
        assertTrue("the field buttons show", buttons.isShown());
        assertTrue(buttons.getChildAt(0).performLongClick());
        drop(fields.findViewById(R.id.content_layout), ClipData.newPlainText("signature", "signature"));
        ChatTestUtil.idle();
        BinderFileVO draft = Parcels.unwrap(prepareIntent.getParcelableExtra("BinderFileVO"));
        assertEquals("the signer fills the placed field", 1, draft.toSignatureFile().getSignees().get(0).getElementsCount());
        MenuItem next = signItem(prepare.getView().getRootView());
        assertTrue(next.isVisible());
        next.getActionView().performClick();
        ChatTestUtil.idle();

        // Next opens the send details, named after the sign file; their Next sends it.
        Intent create = ChatTestUtil.nextStarted();
        assertEquals(CreateSignActivity.class.getName(), create.getComponent().getClassName());
        CreateSignActivity details = Robolectric.buildActivity(CreateSignActivity.class, create).setup().get();
        ChatTestUtil.idle();
        assertTrue(details.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof NewESignFragment);
        assertEquals("contract", ((EditText) details.findViewById(R.id.action_name)).getText().toString());
        ((EditText) details.findViewById(R.id.action_name)).setText("Lease 2025");
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_menu_next));
        ChatTestUtil.idle();
        assertTrue("sent, the details close", details.isFinishing());

        // The signer, invited to the draft's conversation, finds it in their chat list, titled by its members (it has
        // no name), opens it and sees the sign file's message there.
        SdkClient.getInstance().clearSession();
        MainActivity window = SignInSteps.signInToMainWindow(signer, "Secret123!");
        ((BottomNavigationView) window.findViewById(com.belrazo.mepwl.R.id.signin_main_tabs)).setSelectedItemId(1);
        ChatTestUtil.idle();
        HomeTestUtil.tapRow(window, "Esb Tester");
        Activity screen = ChatTestUtil.showStarted(ChatTestUtil.nextStarted());

        // The message names the file as the owner typed it and reads no signature yet; the server holds it sent (in
        // progress, 20) to the signer.
        FilesTestUtil.shotOfLatest(screen, "sent-for-signature");
        View message = SignerJobsTest.signMessage(screen.findViewById(R.id.chat_list));
        assertTrue(FilesTestUtil.onScreen(message, "Lease 2025"));
        assertFalse(ChatTestUtil.texts(message).toString(), ChatTestUtil.texts(message).stream().anyMatch(t -> t.startsWith("Signed by")));
        Binder2 sent = ((FeedRecord) message.getTag()).getFeed().getFeedSignatureFile();
        assertEquals(20, sent.getStatus());
        assertEquals(signer, sent.getSignees().get(0).getActor().getEmail());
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
    private static MenuItem signItem(View root) {
        if (root instanceof Toolbar && ((Toolbar) root).getMenu().findItem(R.id.action_sign) != null) {
            return ((Toolbar) root).getMenu().findItem(R.id.action_sign);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                MenuItem found = signItem(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ESignActivity openSignerPicker(UserBinder chat) {
        PagerActivity viewer = FilesTestUtil.openFileFromChat(chat);

        View sign = viewer.getWindow().getDecorView().findViewWithTag("sign");
        assertNotNull("the viewer's sign button", sign);
        assertTrue("the sign button shows", sign.isShown());
        sign.performClick();
        ChatTestUtil.idle();
        // The sign choice pops up over the button: e-sign first.
        ListView choice = HomeTestUtil.listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        assertEquals(viewer.getString(R.string.e_sign_ts_emphasis), String.valueOf(((MenuItem) choice.getAdapter().getItem(0)).getTitle()));
        choice.performItemClick(choice, 0, 0);
        ChatTestUtil.idle();

        // The server holds the chat's new sign file, named after the document, with its page.
        assertEquals(List.of("contract"), FilesTestUtil.signFileNames(chat));
        Intent next = ChatTestUtil.nextStarted();
        assertEquals(ESignActivity.class.getName(), next.getComponent().getClassName());
        ESignActivity picker = Robolectric.buildActivity(ESignActivity.class, next).setup().get();
        ChatTestUtil.idle();
        assertTrue(picker.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SelectSignersFragment);
        return picker;
    }
}
