package com.belrazo.mepsdk.chat;

import static com.belrazo.mepsdk.ChatsetTestUtil.createGroupChat;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import app.workspace.MepCoreManager;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.Collections;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Issue 8 job 3: duplicate a group chat, from its settings, under a new name and with a member picked for it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DuplicateConversationActivityTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void duplicatesTheChatWithAMember() {
        // a last name of its own: the store keeps earlier tests' accounts, the picker lists them all
        String last = "Guest" + System.nanoTime();
        String bea = signUp("Bea", last);
        String al = signUp("Al", "Owner");
        String name = "Plans " + System.nanoTime();
        createGroupChat(name);
        OpenChatSetting.ChatSettingActivity settings = ChatsetTestUtil.settingsFromList(al, name);

        settings.findViewById(ViewIds2.duplicateButton).performClick();
        idle();
        Intent next = nextStarted();
        assertEquals(DuplicateConversationActivity.class.getName(), next.getComponent().getClassName());
        DuplicateConversationActivity duplicate = start(DuplicateConversationActivity.class, next);
        HomeTestUtil.layOut(duplicate);
        ((EditText) duplicate.findViewById(ViewIds2.searchInput)).setText(name + " copy");

        // Add members: the invite screen, pick Bea, confirm.
        HomeTestUtil.tapAround(duplicate.findViewById(ViewIds2.inviteButton));
        Intent pick = nextStarted();
        assertEquals(InviteActivity.class.getName(), pick.getComponent().getClassName());
        InviteActivity invite = start(InviteActivity.class, pick);
        HomeTestUtil.tapRow(invite, "Bea " + last);
        invite.findViewById(ViewIds2.btn_invite_confirm).performClick();
        idle();
        ShadowActivity picked = shadowOf(invite);
        shadowOf(duplicate).receiveResult(pick, picked.getResultCode(), picked.getResultIntent());
        idle();
        assertNotNull("Bea listed", ChatsetTestUtil.onScreen(ChatsetTestUtil.shot(duplicate, "i32_duplicate"), "Bea " + last));

        // The toolbar builds its menu on the next frame.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ChatsetTestUtil.click(duplicate, "Duplicate action");

        String copyId = ChatsetTestUtil.chatIdOf(nextStarted());
        UserBinder copy = MepCoreManager.getInstance().getSyncManager().getBinderById(copyId);
        assertEquals(name + " copy", copy.getName());
        assertEquals(2, copy.getMemberCount());
        // each of the two has the copy in the chat list, once
        assertEquals(1, rowsOf(al, name + " copy", "i32_duplicate_al"));
        assertEquals(1, rowsOf(bea, name + " copy", "i32_duplicate_bea"));
    }

    /** How many rows of the account's chat list (signed in from the app's start) show the title. */
    private static int rowsOf(String email, String title, String shot) {
        SdkClient.getInstance().clearSession();
        MainActivity window = SignInSteps.signInToMainWindow(email, "Secret123!");
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(1);
        idle();
        ChatsetTestUtil.shot(window, shot);
        return Collections.frequency(ChatTestUtil.texts(HomeTestUtil.layOut(window)), title);
    }
}
