/*
 * Starts a live meeting as a freshly signed-in host and drives the host's own roster row through
 * its context menu to join the voice, mute, unmute and leave the voice, checking the outcome
 * through MeetManager. It also sends phone-state broadcasts to check that a call mutes the meeting
 * and that the end of the call unmutes it. Another test checks that microphone and camera
 * permissions granted beforehand join the audio as the meeting opens. The static helpers are
 * shared with the other meeting tests: meetNow builds the launch intent, startMeetNow builds the
 * activity, rowMenu opens a row's menu, choose selects an item by title, and texts flattens a
 * view's strings.
 */
package com.belrazo.binder.ui.meet;

import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * In a meeting, the roster shows who is in it; from my row I join the audio, mute and leave the audio.
 * A phone call pauses the meeting's voice while it lasts.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveMeetTest {

    @Rule
    public final LeavesMeeting leavesMeeting = new LeavesMeeting();

    @Test
    public void rosterShowsTheHostWhoJoinsAudioAndMutes() {
        Activity meeting = startMeetNow(SignInSteps.signInToMainWindow(SignInSteps.account("Rae", "secret-1"), "secret-1"));
        RecyclerView list = meeting.findViewById(R.id.PARTICIPANT_LIST);
        // Measured and laid out by hand so the RecyclerView creates its row views. texts lists the
        // strings in depth-first order, so Rae's name is expected second and the Host label third.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> roster = texts(list);
        assertTrue(roster.toString(), roster.get(1).contains("Pat Rae"));
        assertEquals("Host", roster.get(2));

        // Adapter position 1 is the row this test treats as the host's own. Each use builds a
        // fresh context menu, so the titles checked after a change come from a menu built after
        // that change.
        choose(meeting, rowMenu(meeting, list, 1), "Call using voip");
        assertTrue("in the audio", MeetManager.getInstance().isAudioJoined());
        choose(meeting, rowMenu(meeting, list, 1), "Mute");
        assertTrue("muted", MeetManager.getInstance().isMuted());
        assertTrue("unmute offered", titles(rowMenu(meeting, list, 1)).contains("Unmute"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void leaveVoipOnMyRowLeavesTheAudio() {
        Activity meeting = startMeetNow(SignInSteps.signInToMainWindow(SignInSteps.account("Lev", "secret-1"), "secret-1"));
        RecyclerView list = meeting.findViewById(R.id.PARTICIPANT_LIST);
        choose(meeting, rowMenu(meeting, list, 1), "Call using voip");
        assertTrue("in the audio", MeetManager.getInstance().isAudioJoined());
        choose(meeting, rowMenu(meeting, list, 1), "Leave voip");
        SignInSteps.screenshot(meeting, "meet-left-voip");
        assertFalse("out of the audio", MeetManager.getInstance().isAudioJoined());
        assertTrue(titles(rowMenu(meeting, list, 1)).contains("Call using voip"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void phoneCallsPauseTheVoiceWhileTheyLast() {
        Activity meeting = startMeetNow(SignInSteps.signInToMainWindow(SignInSteps.account("Cal", "secret-1"), "secret-1"));
        RecyclerView list = meeting.findViewById(R.id.PARTICIPANT_LIST);
        choose(meeting, rowMenu(meeting, list, 1), "Call using voip");
        assertTrue("voice on", MeetManager.getInstance().isAudioJoined() && !MeetManager.getInstance().isMuted());
        // an incoming call (ringing, answered, hung up), then an outgoing one (off-hook, hung up)
        String[][] calls = {{android.telephony.TelephonyManager.EXTRA_STATE_RINGING, android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK},
                {android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK}};
        for (int call = 0; call < calls.length; call++) {
            for (String state : calls[call]) {
                phoneState(meeting, state);
                assertTrue("voice paused during call " + call, MeetManager.getInstance().isMuted());
            }
            // The menu is read mid-call, while still muted, so it must offer Unmute; after idle it
            // must offer Mute again.
            SignInSteps.screenshot(meeting, "i70_phone_call_" + call);
            assertTrue(titles(rowMenu(meeting, list, 1)).contains("Unmute"));
            phoneState(meeting, android.telephony.TelephonyManager.EXTRA_STATE_IDLE);
            assertTrue("voice back after call " + call, !MeetManager.getInstance().isMuted());
            assertTrue(titles(rowMenu(meeting, list, 1)).contains("Mute"));
        }
        SignInSteps.screenshot(meeting, "i70_phone_call_over");
    }

    /** With the microphone and camera already allowed, the meeting's audio is joined as it opens. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void allowedMicrophoneJoinsTheAudioAsTheMeetingOpens() {
        Activity main = SignInSteps.signInToMainWindow(SignInSteps.account("Ola", "secret-1"), "secret-1");
        org.robolectric.Shadows.shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.CAMERA);
        Activity meeting = startMeetNow(main);
        SignInSteps.screenshot(meeting, "i93_meeting_opens_with_audio");
        List<String> menu = titles(rowMenu(meeting, meeting.findViewById(R.id.PARTICIPANT_LIST), 1));
        assertTrue(menu.toString(), menu.contains("Mute") && !menu.contains("Call using voip"));
        assertTrue("in the audio", MeetManager.getInstance().isAudioJoined());
    }

    /** The system's PHONE_STATE broadcast (sent to apps that hold READ_PHONE_STATE) with that call state. */
    private static void phoneState(Activity meeting, String state) {
        // The permission is granted before each send because a broadcast sent with a receiver
        // permission reaches only receivers whose app holds READ_PHONE_STATE.
        org.robolectric.Shadows.shadowOf(meeting.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        meeting.getApplication().sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(android.telephony.TelephonyManager.EXTRA_STATE, state), android.Manifest.permission.READ_PHONE_STATE);
        // Lets the receiver run and the meeting react before the caller checks isMuted.
        idle();
    }

    static List<String> titles(android.view.ContextMenu menu) {
        List<String> out = new ArrayList<>();
        // Titles go through String.valueOf, so a null title becomes the text null instead of
        // throwing.
        for (int i = 0; i < menu.size(); i++) {
            out.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return out;
    }

    /** Picks the menu's item with that title, as a tap on it does. */
    static void choose(Activity meeting, android.view.ContextMenu menu, String title) {
        // Selects only the first item whose title is exactly equal, through the activity's
        // onMenuItemSelected with the context-menu feature id, which is the path a tap on a
        // context menu item takes; idle then lets the result settle. A missing title fails and
        // lists the menu's titles.
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                meeting.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError(title + " not in " + titles(menu));
    }

    /** Long-presses the roster row at that position; returns the context menu it opens. */
    static android.view.ContextMenu rowMenu(Activity meeting, RecyclerView list, int position) {
        // findViewByPosition returns null for a position that is not laid out, so callers must
        // make sure the row is attached. The long press must report that it was handled.
        View row = list.getLayoutManager().findViewByPosition(position);
        assertTrue("row long-pressed", row.performLongClick());
        try {
            // ContextMenuBuilder is a hidden platform class, so it is created by reflection with
            // the activity as its context. createContextMenu then lets the row and its parents
            // fill it through their context-menu listeners.
            android.view.ContextMenu menu = (android.view.ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                    .getConstructor(android.content.Context.class).newInstance(meeting);
            row.createContextMenu(menu);
            return menu;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** From the main window: meet now on a new chat; returns the live meeting screen. */
    static Activity startMeetNow(Activity main) {
        Activity meeting = Robolectric.buildActivity(LiveMeetActivity.class, meetNow(main)).setup().get();
        idle();
        return meeting;
    }

    /**
     * From the main window: meet now on a new workspace of the invitees' accounts (its meetings page: add -> Call now ->
     * Start); returns the started live meeting screen's intent.
     */
    static Intent meetNow(Activity main, String... invitees) {
        // Drains every started intent already recorded, so the next started intent read comes from
        // this call.
        while (nextStarted() != null) { }
        // The workspace name gets a nanosecond suffix, so each call creates a distinct workspace.
        MXStackActivity stack = agenda.MeetTestUtil.tapCallNow(
                agenda.MeetTestUtil.openWorkspaceMeetings(main, "Standup " + System.nanoTime(), invitees));
        stack.findViewById(R.id.btn_create).performClick();
        return agenda.MeetTestUtil.liveStarted();
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Empty texts are skipped, so an index into the returned list counts only views that show
        // some text.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
