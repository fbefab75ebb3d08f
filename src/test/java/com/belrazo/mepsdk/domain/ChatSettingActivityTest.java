/*
 * Robolectric tests that sign up an account, create a group chat and open that chat's settings
 * screen the way the app does, from the intent OpenChatSetting starts. Each test then drives one
 * control on that screen. It checks the result on the screen, in the conversation store read
 * through MepCoreManager, or in the chat list of a main window signed in again through chatList.
 * Every test begins without a session because of signOut. Tests that watch the chat list sign in
 * again before opening settings, so the same window can be compared before and after the change.
 */
package com.belrazo.mepsdk.domain;

import static com.belrazo.mepsdk.ChatsetTestUtil.createGroupChat;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import app.workspace.MepCoreManager;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Change a chat's settings from its settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingActivityTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    /**
     * Builds the screen from the intent that OpenChatSetting really starts, not from a hand-made
     * intent, so the extras the activity reads are the ones the app passes.
     */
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

        // The isShown check comes first because performClick fires the listener even on a hidden
        // view, so a click alone would not prove the control is visible.
        assertTrue(settings.findViewById(ViewIds2.rename).isShown());
        settings.findViewById(ViewIds2.rename).performClick();
        // The click's work is posted to the main looper; idling lets the rename dialog appear
        // before getLatestDialog reads it.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds2.name)).setText("Launch plans");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The title on screen and the name kept by the conversation manager are both checked, so a
        // rename that only changed the view would fail.
        assertEquals("Launch plans", ((TextView) settings.findViewById(ViewIds2.title)).getText().toString());
        assertEquals("Launch plans",
                MepCoreManager.getInstance().getConversationManager().getBinderById(chat.getBoardId()).getName());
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

        // Once the deletion is confirmed, the manager returns no chat for the board id.
        assertNull(MepCoreManager.getInstance().getConversationManager().getBinderById(chat.getBoardId()));
    }

    @Test
    public void changesTheNotificationLevel() {
        signUp("Al", "Owner");
        UserBinder chat = createGroupChat("Quiet plans");
        OpenChatSetting.ChatSettingActivity settings = openSettings(chat);

        // A tap on the more button opens its menu of levels.
        assertTrue(settings.findViewById(ViewIds2.moreButton).isShown());
        // The menu appears as a dialog, which is why the level is chosen by its label in the
        // latest dialog.
        settings.findViewById(ViewIds2.moreButton).showContextMenu();
        idle();
        ChatsetTestUtil.clickIn(ShadowDialog.getLatestDialog(), "Narrow by unread");

        // The chosen label is copied onto the sort button, and the level stored for this option is
        // 10.
        assertEquals("Narrow by unread", ((TextView) settings.findViewById(ViewIds2.sortButton)).getText().toString());
        assertEquals(10, MepCoreManager.getInstance().getConversationManager().getBinderById(chat.getBoardId())
                .getPushNotificationLevel());
    }

    @Test
    public void pinsTheChatToTheTopOfTheList() {
        String me = signUp("Al", "Owner");
        ChatsetTestUtil.makeInternal(); // an internal user may pin (ChatUtils.canPin)
        // A nanoTime suffix on each name keeps its row apart from chats with the same name left by
        // earlier tests.
        String older = "Older plans " + System.nanoTime();
        String newer = "Newer plans " + System.nanoTime();
        UserBinder chat = createGroupChat(older);
        createGroupChat(newer);
        // Dropping the session and signing in through chatList loads the list fresh, with both
        // chats in it.
        SdkClient.getInstance().clearSession();
        MainActivity window = chatList(me);
        // A smaller top means higher in the list, so before pinning the newer chat sits above the
        // older one.
        assertTrue(HomeTestUtil.top(HomeTestUtil.shown(window, newer)) < HomeTestUtil.top(HomeTestUtil.shown(window, older)));

        // Settings open on top of the main window, which stays alive, so its list can be checked
        // again after the pin.
        OpenChatSetting.ChatSettingActivity settings = openSettings(chat);
        assertTrue(settings.findViewById(ViewIds2.pin_switch).isShown());
        settings.findViewById(ViewIds2.pin_switch).performClick();
        idle();

        assertTrue(((CompoundButton) settings.findViewById(ViewIds2.pin_switch)).isChecked());
        // After the pin the older chat moves above the newer one in the list that window is still
        // showing.
        assertTrue("pinned chat listed first",
                HomeTestUtil.top(HomeTestUtil.shown(window, older)) < HomeTestUtil.top(HomeTestUtil.shown(window, newer)));
    }

    @Test
    public void archivesTheChat() {
        String me = signUp("Al", "Owner");
        String name = "Done plans " + System.nanoTime();
        UserBinder chat = createGroupChat(name);
        SdkClient.getInstance().clearSession();
        // The chat is seen in the list first, so its absence later can only come from the archive
        // action.
        MainActivity window = chatList(me);
        assertNotNull(HomeTestUtil.shown(window, name));

        OpenChatSetting.ChatSettingActivity settings = openSettings(chat);
        // The view with id favoriteButton is the one that carries the archive text here.
        TextView archive = settings.findViewById(ViewIds2.favoriteButton);
        assertEquals("Archive conversation", archive.getText().toString());
        archive.performClick();
        idle();

        assertNull("archived chat leaves the list", HomeTestUtil.shown(window, name));
    }

    @Test
    public void leavesTheChat() {
        String guest = signUp("Bea", "Guest");
        // Al signs up second, so Al holds the session and owns the chat created next.
        signUp("Al", "Owner");
        String name = "Shared plans " + System.nanoTime();
        UserBinder chat = createGroupChat(name);
        ChatsetTestUtil.invite(chat, guest);
        SdkClient.getInstance().clearSession();
        MainActivity window = chatList(guest);
        assertNotNull(HomeTestUtil.shown(window, name));

        // The chat is read back from the manager while the guest is signed in, so settings show
        // the guest's view of it and not the owner's binder.
        OpenChatSetting.ChatSettingActivity settings =
                openSettings(MepCoreManager.getInstance().getConversationManager().getBinderById(chat.getBoardId()));
        assertTrue(settings.findViewById(ViewIds2.deleteButton).isShown());
        settings.findViewById(ViewIds2.deleteButton).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // For the guest, the delete button's confirmation offers "Leave" as its positive button.
        assertEquals("Leave", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNull("left chat leaves the list", HomeTestUtil.shown(window, name));
    }

    @Test
    public void addsAMemberWhoThenSeesTheChat() {
        // a last name of its own: the store keeps earlier tests' accounts, the picker lists them all
        String last = "Guest" + System.nanoTime();
        String guest = signUp("Bea", last);
        signUp("Al", "Owner");
        String name = "Team plans " + System.nanoTime();
        UserBinder chat = createGroupChat(name);
        OpenChatSetting.ChatSettingActivity settings = openSettings(chat);

        settings.findViewById(ViewIds2.addMember).performClick();
        idle();
        // The row is found by the full name, which the nanoTime last name makes unique among
        // stored accounts.
        HomeTestUtil.tapRow(settings, "Bea " + last);
        settings.findViewById(ViewIds2.btn_invite_confirm).performClick();
        idle();

        // The owner's session is dropped and the guest signs in, so the check uses the invitee's
        // own list.
        SdkClient.getInstance().clearSession();
        MainActivity window = chatList(guest);
        assertNotNull("the invitee sees the chat", HomeTestUtil.shown(window, name));
    }

    /** Signs in from the app's start and shows the chats tab of the main window. */
    private MainActivity chatList(String email) {
        MainActivity window = SignInSteps.signInToMainWindow(email, "Secret123!");
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(1);
        idle();
        return window;
    }
}
