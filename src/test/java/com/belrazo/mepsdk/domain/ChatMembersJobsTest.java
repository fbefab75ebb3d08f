/*
 * Tests a group chat's settings screen as opened from the chat list. It covers the screen's
 * labels, the member list and its See all view, adding and removing members, members' presence
 * dots, archiving, and the member info that a long press brings up. Each test signs up fresh
 * accounts with nanoTime suffixes, creates a chat named by the shared name field and invites
 * others. It then opens the settings as one account through settingsFromList. Views are found by
 * text in shots of the laid-out window, and every click or tap is followed by idling the looper so
 * its result is on screen before the next check. removeOf and dotOf find a member's row as the
 * grandparent of its title text.
 */
package com.belrazo.mepsdk.domain;

import static com.belrazo.mepsdk.ChatsetTestUtil.createGroupChat;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.invite;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.onScreen;
import static com.belrazo.mepsdk.ChatsetTestUtil.settingsFromList;
import static com.belrazo.mepsdk.ChatsetTestUtil.shot;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.interactor.PresenceInteractorImpl;
import app.model2.UserBinder;
import app.res.PluralsRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.workspace.MepCoreManager;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import java.lang.reflect.Field;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A chat's settings and members, opened from the chat list (a long press on the chat's row). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMembersJobsTest {

    /**
     * JUnit applies this rule around each test method.
     */
    @Rule
    public final SignedOut signedOut = new SignedOut();

    /**
     * JUnit makes a new instance for every test method, so each test gets its own chat name.
     */
    private final String name = "Plans " + System.nanoTime();

    @Test
    public void tappingAMemberOpensTheReplaceMemberScreen() {
        // A unique last name, so the text search finds only this run's Bea.
        String last = "Guest" + System.nanoTime();
        String bea = signUp("Bea", last);
        String al = signUp("Al", "Owner");
        invite(createGroupChat(name), bea);

        OpenChatSetting.ChatSettingActivity settings = settingsFromList(al, name);
        View root = shot(settings, "i32_settings");
        // the settings' controls have their words
        assertNotNull(onScreen(root, settings.getString(StringRes.duplicateConversationTitle)));
        // The rename control is checked by its content description, not by shown text.
        assertEquals(settings.getString(StringRes.Rename), settings.findViewById(ViewIds2.rename).getContentDescription());
        HomeTestUtil.tapAround(onScreen(root, "Bea " + last));

        Intent next = nextStarted();
        // A tap on a member's row starts ReassignMemberActivity, which the test then builds from
        // the same intent.
        assertEquals(ReassignMemberActivity.class.getName(), next.getComponent().getClassName());
        Activity replace = start(ReassignMemberActivity.class, next);
        assertNotNull(onScreen(shot(replace, "i32_replace"), bea)); // her row: her name over her address
    }

    @Test
    public void membersBusyOrOutOfOfficeShowTheirPresence() throws Exception {
        String bea = signUp("Bea", "Busy" + System.nanoTime());
        // each sets her status as her own status screen saves it
        new PresenceInteractorImpl().updatePresence(200, "", "", "UTC", null);
        idle();
        String cy = signUp("Cy", "Away" + System.nanoTime());
        // The out-of-office period starts one second in the past, so it is already in effect when
        // the settings are opened.
        MepCoreManager.getInstance().getPresenceManager().updateOutOfOffice(System.currentTimeMillis() - 1000, 0,
                new long[2], "", "", null);
        idle();
        String al = signUp("Al", "Here");
        UserBinder chat = createGroupChat(name);
        // Both members are invited in one call.
        invite(chat, bea, cy);

        View root = shot(settingsFromList(al, name), "i32_presence");
        // Both the busy and the out-of-office member must show the dot.
        assertTrue(dotOf(root, "Bea Busy"));
        assertTrue(dotOf(root, "Cy Away"));
    }

    @Test
    public void addedMembersShowInTheSettings() {
        String last = "Guest" + System.nanoTime();
        // Bea only gets an account here; she joins the chat through the settings' add-member
        // picker below.
        signUp("Bea", last);
        String al = signUp("Al", "Owner");
        createGroupChat(name);
        OpenChatSetting.ChatSettingActivity settings = settingsFromList(al, name);

        settings.findViewById(ViewIds2.addMember).performClick();
        idle();
        HomeTestUtil.tapRow(settings, "Bea " + last);
        settings.findViewById(ViewIds2.btn_invite_confirm).performClick();
        idle();

        View root = shot(settings, "i32_added");
        assertNotNull(onScreen(root, "Bea " + last));
        // Collections.frequency counts the texts in the tree that equal "Al Owner" exactly; it
        // must be 1, with no duplicate row for the owner.
        assertEquals("each member listed once", 1,
                java.util.Collections.frequency(com.belrazo.binder.ui.chat.ChatTestUtil.texts(root), "Al Owner"));
        // members_count is called with quantity and argument 2, for Al and Bea.
        assertNotNull(onScreen(root, settings.getResources().getQuantityString(PluralsRes.members_count, 2, 2)));
    }

    /** Also: seven members; the settings list five and their See all opens the full list. */
    @Test
    public void eachMemberIsListedOnceOnTheFirstOpenAndInViewAll() {
        String tag = "Once" + System.nanoTime();
        // Six invitees plus Al make seven members.
        String[] others = new String[6];
        for (int i = 0; i < others.length; i++) {
            others[i] = signUp("M" + i, tag);
        }
        String al = signUp("Al", tag);
        invite(createGroupChat(name), others);

        OpenChatSetting.ChatSettingActivity settings = settingsFromList(al, name);
        View root = shot(settings, "i42_members_first_open");
        // Counts the texts ending in a space and this run's tag, which are the member rows: five
        // of the seven are listed before See all.
        assertEquals("five rows, the rest under View all", 5, ChatsetTestUtil.startingWith(root, "").stream()
                .filter(v -> v.getText().toString().endsWith(" " + tag)).count());
        assertNotNull(onScreen(root, settings.getResources().getQuantityString(PluralsRes.members_count, 7, 7)));
        TextView seeAll = settings.findViewById(ViewIds2.viewAllMembers);
        assertEquals(settings.getString(StringRes.see_all), seeAll.getText().toString());
        // Asks the parent to scroll the See all link fully into view at once (immediate is true),
        // so the tap that follows lands on a shown view.
        seeAll.requestRectangleOnScreen(new android.graphics.Rect(0, 0, seeAll.getWidth(), seeAll.getHeight()), true);
        idle();
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(seeAll);
        idle();
        root = shot(settings, "i42_members_view_all");
        // After See all, each of the seven members, Al included, must have exactly one text
        // starting with their name and the tag.
        for (String first : new String[]{"Al", "M0", "M1", "M2", "M3", "M4", "M5"}) {
            assertEquals(first + " listed once", 1, ChatsetTestUtil.startingWith(root, first + " " + tag).size());
        }
    }

    /** Two chats archived, then unarchived, from their settings: out of Chats, then back in. */
    @Test
    public void archivedChatsComeBackToChatsWhenUnarchived() {
        String bea = signUp("Bea", "Member" + System.nanoTime());
        String al = signUp("Al", "Archiver");
        String[] chats = {"Old plans " + System.nanoTime(), "Old dates " + System.nanoTime()};
        for (String chat : chats) {
            // Each chat gets one member besides the owner.
            invite(createGroupChat(chat), bea); // a chat of several members: Archive asks for whom
        }
        // Clears the last session so the sign-in runs from signed out as Al.
        app.client.SdkClient.getInstance().clearSession();
        com.belrazo.mepsdk.internal.landing.MainActivity window = SignInSteps.signInToMainWindow(al, "Secret123!");
        ((com.google.android.material.bottomnavigation.BottomNavigationView)
                window.findViewById(com.belrazo.mepwl.R.id.signin_main_tabs)).setSelectedItemId(1);
        idle();
        for (String chat : chats) {
            View row = HomeTestUtil.shown(window, chat);
            // Climbs from the title text to its first long-clickable ancestor, which is the chat's
            // row.
            while (!row.isLongClickable()) {
                row = (View) row.getParent();
            }
            row.performLongClick();
            idle();
            OpenChatSetting.ChatSettingActivity settings = start(OpenChatSetting.ChatSettingActivity.class, nextStarted());
            TextView button = settings.findViewById(ViewIds2.favoriteButton);
            // Archives, then unarchives, on the same settings screen; the button's text must
            // switch between the two labels.
            for (boolean archive : new boolean[]{true, false}) {
                shot(settings, "i63_settings");
                assertEquals(settings.getString(archive ? StringRes.Archive_conversation : StringRes.Unarchive_conversation),
                        button.getText().toString());
                com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(button);
                idle();
                // ShadowDialog.getLatestDialog returns the most recently shown dialog, here the
                // archive or unarchive choice.
                AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
                SignInSteps.screenshot(choice.getWindow().getDecorView(), archive ? "i63_archive_dialog" : "i63_unarchive_dialog");
                android.widget.Button ok = choice.getButton(DialogInterface.BUTTON_POSITIVE);
                assertEquals(settings.getString(archive ? StringRes.archive : StringRes.unarchive), ok.getText().toString());
                com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(ok); // its first choice (all) is checked
                idle();
                // After archiving, the chat's row is gone from the chats tab; after unarchiving it
                // is back.
                assertEquals(archive ? "archived: out of Chats" : "unarchived: back in Chats", archive,
                        HomeTestUtil.shown(window, chat) == null);
            }
            // Closes the settings before the next chat's row is long-pressed on the main window.
            settings.finish();
            idle();
        }
        // A final shot of the chats tab checks that both chats are back together.
        View chatsTab = shot(window, "i63_unarchived_in_chats");
        for (String chat : chats) {
            assertNotNull(chat + " in Chats", onScreen(chatsTab, chat));
        }
    }

    @Test
    public void theOwnerRemovesAMemberAfterConfirming() {
        String gone = "Gone" + System.nanoTime();
        String stays = "Stays" + System.nanoTime();
        String bea = signUp("Bea", gone);
        String cy = signUp("Cy", stays);
        String al = signUp("Al", "Owner");
        invite(createGroupChat(name), bea, cy);

        OpenChatSetting.ChatSettingActivity settings = settingsFromList(al, name);
        TextView remove = removeOf(shot(settings, "i42_remove_member"), "Bea " + gone);
        assertTrue(remove.isShown());
        assertEquals(settings.getString(StringRes.Remove), remove.getText().toString());
        // Al's own row carries a remove control too, but it must be hidden; it is looked up in the
        // whole decor view.
        assertFalse("the owner is not removed", removeOf(settings.getWindow().getDecorView(), "Al Owner").isShown());
        remove.performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        SignInSteps.screenshot(confirm.getWindow().getDecorView(), "i42_remove_member_confirm");
        // The positive button confirms the removal.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        View root = shot(settings, "i42_member_removed");
        // An empty list means no text starting with Bea's name is left.
        assertTrue(ChatsetTestUtil.startingWith(root, "Bea " + gone).isEmpty());
        assertNotNull(onScreen(root, "Cy " + stays));
        // members_count with 2 counts Al and Cy, the members left.
        assertNotNull(onScreen(root, settings.getResources().getQuantityString(PluralsRes.members_count, 2, 2)));
    }

    @Test
    public void aMemberWhoIsNotTheOwnerRemovesNoOne() {
        String bea = signUp("Bea", "Member" + System.nanoTime());
        String cy = signUp("Cy", "Other" + System.nanoTime());
        String al = signUp("Al", "Owner");
        invite(createGroupChat(name), bea, cy);

        // The settings are opened as Bea, a plain member, so no remove control may be shown on the
        // other rows.
        View root = shot(settingsFromList(bea, name), "i42_member_no_remove");
        assertFalse(removeOf(root, "Cy Other").isShown());
        assertFalse(removeOf(root, "Al Owner").isShown());
    }

    @Test
    public void aLongPressOnAMemberOpensTheirInfoOverTheSettings() {
        String last = "Info" + System.nanoTime();
        String bea = signUp("Bea", last);
        String cy = signUp("Cy", last);
        String al = signUp("Al", "Owner");
        invite(createGroupChat(name), bea, cy);
        OpenChatSetting.ChatSettingActivity settings = settingsFromList(al, name);

        for (String member : new String[]{"Bea " + last, "Cy " + last}) {
            View row = onScreen(shot(settings, "i52_settings"), member);
            while (!row.isLongClickable()) {
                row = (View) row.getParent();
            }
            // The row's window position is taken before the long press, because the info screen
            // then covers that spot.
            int[] at = new int[2];
            row.getLocationInWindow(at);
            row.performLongClick();
            idle();
            View root = shot(settings, "i52_member_info_" + member.substring(0, 2).trim());
            // a tap where the settings' member row lies is the info screen's (no replace-member screen)
            long now = android.os.SystemClock.uptimeMillis();
            for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                // A down and an up event 10 pixels inside the row's former position are dispatched
                // to the settings' window. Whatever now lies on top there gets the tap, and a
                // started replace-member screen would show up in nextStarted.
                root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, at[0] + 10, at[1] + 10, 0));
            }
            idle();
            assertNull("the tap stays on the info screen", nextStarted());
            // The info screen's buttons are found in the same window root, since it shows over the
            // settings.
            android.widget.Button resend = root.findViewById(app.res.R.id.btn_resend_invitation);
            android.widget.Button copy = root.findViewById(app.res.R.id.btn_copy_link);
            assertEquals(settings.getString(StringRes.resend_invite), resend.getText().toString());
            assertEquals(settings.getString(app.res.R.string.copy_link), copy.getText().toString());
            com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(resend);
            idle();
            com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(copy);
            idle();
            root = shot(settings, "i52_member_info_used_" + member.substring(0, 2).trim());
            assertNotNull(onScreen(root, settings.getString(app.res.R.string.resend_invitation_success)));
            // The copy button is disabled after one use.
            assertFalse("copied once", copy.isEnabled());
            // Back closes the info screen, leaving the settings for the next member.
            settings.onBackPressed();
            idle();
        }
    }

    /** The remove control of the member row whose title starts with name. */
    private static TextView removeOf(View root, String name) {
        // Takes the first text starting with name; its grandparent is the member row. get(0)
        // throws if there is no such text.
        TextView title = ChatsetTestUtil.startingWith(root, name).get(0);
        return ((View) title.getParent().getParent()).findViewById(ViewIds2.btn_remove);
    }

    /** Whether the member row whose title starts with name shows the presence dot on its picture. */
    private static boolean dotOf(View root, String name) throws Exception {
        // Returns on the first matching title. It reads MXCoverView's private presenceVisible
        // field through reflection and is true only when the title is on screen and that flag is
        // set on the row's cover. With no matching title it throws an AssertionError.
        for (View title : ChatsetTestUtil.startingWith(root, name)) {
            View row = (View) title.getParent().getParent();
            Field visible = MXCoverView.class.getDeclaredField("presenceVisible");
            visible.setAccessible(true);
            return title.getGlobalVisibleRect(new android.graphics.Rect())
                    && visible.getBoolean(row.findViewById(ViewIds2.member_cover));
        }
        throw new AssertionError("no member row " + name);
    }
}
