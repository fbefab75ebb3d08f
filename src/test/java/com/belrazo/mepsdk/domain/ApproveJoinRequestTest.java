/*
 * Tests owner approval of invites made by a plain member of a group chat. Setup signs up the
 * accounts to be added, a member Mira and the owner Olive. The chat is made after Olive signs up;
 * Mira is invited, then owner delegation is turned on with a raw UPDATE_BOARD request. Mira then
 * adds users from the chat's settings, which leaves join requests waiting. The first test has
 * Olive approve from the settings and checks that Cal sees the chat only afterwards. The second
 * checks that both requests show in the opened chat. chatList signs in the account it is given and
 * switches to the chats tab.
 */
package com.belrazo.mepsdk.domain;

import static com.belrazo.mepsdk.ChatsetTestUtil.createGroupChat;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.invite;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.protocol.Request;
import app.res.ViewIds2;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A member's invite waits for the owner, who approves it in the chat's settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApproveJoinRequestTest {

    /**
     * JUnit applies this rule around each test method.
     */
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void ownerApprovesAMembersInvite() {
        // A unique last name, so the add-member row and the text matches find only this run's Cal.
        String last = "Joiner" + System.nanoTime();
        String cal = signUp("Cal", last);
        String mira = signUp("Mira", "Member" + System.nanoTime());
        String olive = signUp("Olive", "Owner");
        String name = "Approved plans " + System.nanoTime();
        UserBinder chat = createGroupChat(name);
        invite(chat, mira);
        // Delegation is turned on before Mira adds anyone, so each invite she makes afterwards is
        // subject to it.
        delegateOwner(chat);

        // Mira, a plain member, adds Cal: the invite waits for the owner
        OpenChatSetting.ChatSettingActivity miraSettings = ChatsetTestUtil.settingsFromList(mira, name);
        miraSettings.findViewById(ViewIds2.addMember).performClick();
        idle();
        HomeTestUtil.tapRow(miraSettings, "Cal " + last);
        miraSettings.findViewById(ViewIds2.btn_invite_confirm).performClick();
        idle();
        // Clears Mira's session so chatList can sign Cal in from signed out.
        SdkClient.getInstance().clearSession();
        // Cal's chat list must lack the chat while the request waits.
        assertNull("not in before the approval", HomeTestUtil.shown(chatList(cal), name));

        // Olive sees Cal waiting in the settings and approves
        OpenChatSetting.ChatSettingActivity settings = ChatsetTestUtil.settingsFromList(olive, name);
        // the pending row names the user by display name (the first name), its buttons say what they do
        View root = ChatsetTestUtil.shot(settings, "i32_join_request");
        View approve = approveButtonOf(root, "Cal");
        assertNotNull("Cal waits for approval", approve);
        // getGlobalVisibleRect returns true when some part of the button is on screen.
        assertTrue(approve.getGlobalVisibleRect(new android.graphics.Rect()));
        assertEquals(settings.getString(R.string.Approve), ((TextView) approve).getText().toString());
        // Decline is looked up within the approve button's parent, so it must belong to the same
        // pending row.
        assertEquals(settings.getString(R.string.Decline),
                ((TextView) ((View) approve.getParent()).findViewById(ViewIds2.DENY_BUTTON)).getText().toString());
        // in the members list Cal is pending, not yet a member
        View calRow = (View) ChatsetTestUtil.findText(root, "Cal " + last).getParent();
        assertEquals(settings.getString(R.string.pending),
                ((TextView) calRow.findViewById(ViewIds2.member_subtitle)).getText().toString());
        approve.performClick();
        idle();

        // Clears Olive's session before Cal signs in again to check his list.
        SdkClient.getInstance().clearSession();
        assertNotNull("Cal sees the chat", HomeTestUtil.shown(chatList(cal), name));
    }

    /** The owner opens a chat holding two join requests from the chat list; each shows. */
    @Test
    public void ownerOpensAChatWithTwoJoinRequests() {
        String last = "Waiting" + System.nanoTime();
        signUp("Cal", last);
        signUp("Dee", last);
        String mira = signUp("Mira", "Member" + System.nanoTime());
        String olive = signUp("Olive", "Owner");
        String name = "Requested plans " + System.nanoTime();
        UserBinder chat = createGroupChat(name);
        invite(chat, mira);
        delegateOwner(chat);

        // Mira adds Cal, then Dee: two join requests wait in the chat
        for (String who : new String[]{"Cal ", "Dee "}) {
            OpenChatSetting.ChatSettingActivity miraSettings = ChatsetTestUtil.settingsFromList(mira, name);
            miraSettings.findViewById(ViewIds2.addMember).performClick();
            idle();
            HomeTestUtil.tapRow(miraSettings, who + last);
            miraSettings.findViewById(ViewIds2.btn_invite_confirm).performClick();
            idle();
        }

        SdkClient.getInstance().clearSession();
        MainActivity window = chatList(olive);
        HomeTestUtil.tapRow(window, name);
        // Tapping the chat's row starts the chat; the test builds the chat activity from that
        // started intent.
        android.app.Activity opened = ChatsetTestUtil.start(OpenChat.ChatActivity.class, ChatsetTestUtil.nextStarted());
        View root = ChatsetTestUtil.shot(opened, "i63_join_requests");
        for (String who : new String[]{"Cal ", "Dee "}) {
            // the request's row names the member who asked and the one waiting
            TextView request = ChatsetTestUtil.startingWith(root, "").stream()
                    .filter(v -> v.getText().toString().contains(who + last)).findFirst().orElse(null);
            assertNotNull(who + "'s request shows", request);
            // The same text must also name Mira, the member who asked.
            assertTrue(request.getText().toString().contains("Mira"));
            assertTrue(request.getGlobalVisibleRect(new android.graphics.Rect()));
        }
    }

    /** The approve button of the pending row that shows name, or null. */
    private static View approveButtonOf(View root, String name) {
        View button = root.findViewById(ViewIds2.APPROVE_BUTTON);
        TextView title = root.findViewById(ViewIds2.TITLE);
        if (button != null && button.isShown() && title != null && name.contentEquals(title.getText())
                && button.getParent() == title.getParent()) {
            return button;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = approveButtonOf(((ViewGroup) root).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Signs in, then selects the bottom navigation item whose id is 1, and idles so the chat list
     * is in place before it is read.
     */
    private MainActivity chatList(String email) {
        MainActivity window = SignInSteps.signInToMainWindow(email, "Secret123!");
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(1);
        idle();
        return window;
    }

    /** The owner delegation of the chat is the org admin's switch (no control in the app). */
    private static void delegateOwner(UserBinder chat) {
        // A fixed request id and a null callback: the change is sent without awaiting or checking
        // its result.
        Request delegation = new Request("UPDATE_BOARD");
        delegation.setRequestId("owner-delegation");
        delegation.setObjectId(chat.getBoardId());
        delegation.addParam("is_owner_delegate_enabled", true);
        SdkClient.getInstance().sendRequest(delegation, null);
    }
}
