package com.belrazo.mepsdk.domain;

import static com.belrazo.mepsdk.ChatsetTestUtil.createGroupChat;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import app.workspace.MepCoreManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Issue 8 job 5: change a chat's settings from its settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingActivityTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    private OpenChatSetting.ChatSettingActivity openSettings(UserBinder chat) {
        new OpenChatSetting(RuntimeEnvironment.getApplication(), null, false).execute(chat);
        Intent screen = nextStarted();
        return start(OpenChatSetting.ChatSettingActivity.class, screen);
    }

    @Test
    public void renamesTheChat() {
        signUp("Al", "Owner");
        UserBinder chat = createGroupChat("Plans");
        OpenChatSetting.ChatSettingActivity settings = openSettings(chat);

        assertTrue(settings.findViewById(ViewIds2.rename).isShown());
        settings.findViewById(ViewIds2.rename).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds2.name)).setText("Launch plans");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Launch plans", ((TextView) settings.findViewById(ViewIds2.title)).getText().toString());
        assertEquals("Launch plans",
                MepCoreManager.getInstance().getSyncManager().getBinderById(chat.getBoardId()).getName());
    }

    @Test
    public void deletesTheChat() {
        signUp("Al", "Owner");
        UserBinder chat = createGroupChat("Old plans");
        OpenChatSetting.ChatSettingActivity settings = openSettings(chat);

        assertTrue(settings.findViewById(ViewIds2.removeButton).isShown());
        settings.findViewById(ViewIds2.removeButton).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(MepCoreManager.getInstance().getSyncManager().getBinderById(chat.getBoardId()));
    }
}
