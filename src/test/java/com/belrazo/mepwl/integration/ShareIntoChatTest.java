package com.belrazo.mepwl.integration;

import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.widget.Toolbar;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepsdk.share.SelectChatActivity;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import res.Ids;

/** Job "share into the app": text shared from another app (ACTION_SEND), a chat picked, and it lands in that chat's message box. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoChatTest {
    @Before
    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void sharedTextLandsInThePickedChat() {
        signInToMainWindow(account("share", "secret12"), "secret12");
        UserBinder chat = ChatTestUtil.createChat("Share target");

        SelectChatActivity picker = sharePicker("look at this");
        pick(picker, chat);
        shadowOf(picker).clickMenuItem(Ids.menuDone);
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(sharing.get()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();

        Activity chatScreen = ChatTestUtil.showStarted(LinkSteps.nextScreen());
        EditText box = chatScreen.findViewById(ViewIds2.et_message);
        assertEquals("look at this", box.getText().toString());
    }

    /** Rule: "Done" stays off until a chat is picked. */
    @Test
    public void doneIsOffUntilAChatIsPicked() {
        signInToMainWindow(account("share", "secret12"), "secret12");
        UserBinder chat = ChatTestUtil.createChat("Share target");

        SelectChatActivity picker = sharePicker("look at this");
        MenuItem done = ((Toolbar) picker.findViewById(Ids.toolbar)).getMenu().findItem(Ids.menuDone);
        assertFalse(done.isEnabled());
        pick(picker, chat);
        assertTrue(done.isEnabled());
    }

    private ActivityController<MoxoSchemeActivity> sharing;
    private Intent pick;

    /** Text shared into the app from another app (ACTION_SEND): the chat picker it opens. */
    private SelectChatActivity sharePicker(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        sharing = Robolectric.buildActivity(MoxoSchemeActivity.class, send).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        pick = LinkSteps.nextScreen();
        assertEquals(SelectChatActivity.class.getName(), pick.getComponent().getClassName());
        SelectChatActivity picker = Robolectric.buildActivity(SelectChatActivity.class, pick).setup().visible().get();
        idle();
        return picker;
    }

    private static void pick(SelectChatActivity picker, UserBinder chat) {
        ListView list = picker.findViewById(android.R.id.list);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof UserBinder && chat.getBoardId().equals(((UserBinder) item).getBoardId())) {
                row = i;
            }
        }
        assertTrue("the chat is listed", row >= 0);
        list.performItemClick(null, row, row);
    }
}
