package com.belrazo.binder.ui.pageview.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import app.attachment.SelectSignersFragment;
import app.client.SdkClient;
import app.model2.User;
import app.model2.UserBinder;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.pageview.FilesTestUtil;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import app.R;

/** Issue 11 job 1: a chat's document is prepared for signature from the viewer's sign button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SendForSignatureTest {

    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
        analytics.Analytics.getInstance().setSignStage(0); // leave no sign stage behind (PageViewFragment.clearSignState does so)
    }

    @Test
    public void eSignOnAFileMakesItsSignFileAndOpensTheSignerPicker() throws Exception {
        ChatTestUtil.signUp("Esa");
        UserBinder chat = ChatTestUtil.createChat("Sign chat");
        FilesTestUtil.uploadFile(chat, "contract.pdf");
        openSignerPicker(chat);
    }

    @Test
    public void pickedSignerIsSavedAndNextAfterAFieldOpensTheSendDetails() throws Exception {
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

        // Next saves the signer on the sign file and opens the field placing screen.
        Toolbar bar = picker.findViewById(R.id.toolbar);
        bar.getMenu().findItem(R.id.menu_next).getActionView().performClick();
        ChatTestUtil.idle();
        assertEquals(List.of(signer), FilesTestUtil.signeeEmails(chat));
        ESignPrepareFragment prepare = (ESignPrepareFragment) picker.getSupportFragmentManager().findFragmentByTag("edit_esign");
        assertNotNull("the field placing screen", prepare);

        // Next shows once a field is placed (the page's field layer reports it: onElementChanged).
        MenuItem next = signItem(prepare.getView().getRootView());
        assertFalse(next.isVisible());
        prepare.onElementChanged(true);
        assertTrue(next.isVisible());
        next.getActionView().performClick();
        ChatTestUtil.idle();

        // Next opens the send details, named after the sign file.
        Intent create = ChatTestUtil.nextStarted();
        assertEquals(CreateSignActivity.class.getName(), create.getComponent().getClassName());
        CreateSignActivity details = Robolectric.buildActivity(CreateSignActivity.class, create).setup().get();
        ChatTestUtil.idle();
        assertTrue(details.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof NewESignFragment);
        assertEquals("contract", ((EditText) details.findViewById(R.id.action_name)).getText().toString());
        assertTrue(((Toolbar) details.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_menu_next).isEnabled());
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
