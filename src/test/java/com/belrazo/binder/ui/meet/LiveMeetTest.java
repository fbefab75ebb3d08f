package com.belrazo.binder.ui.meet;

import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static org.junit.Assert.assertEquals;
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

/** Issue 12, job 8: in a meeting, the roster shows who is in it; from my row I join the audio and mute. */
@RunWith(RobolectricTestRunner.class)
public class LiveMeetTest {

    @Rule
    public final LeavesMeeting leavesMeeting = new LeavesMeeting();

    @Test
    public void rosterShowsTheHostWhoJoinsAudioAndMutes() {
        Activity meeting = startMeetNow(SignInSteps.signInToMainWindow(SignInSteps.account("Rae", "secret-1"), "secret-1"));
        RecyclerView list = meeting.findViewById(R.id.PARTICIPANT_LIST);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> roster = texts(list);
        assertTrue(roster.toString(), roster.get(1).contains("Pat Rae"));
        assertEquals("Host", roster.get(2));

        choose(meeting, rowMenu(meeting, list, 1), "Call using voip");
        assertTrue("in the audio", MeetManager.getInstance().isAudioJoined());
        choose(meeting, rowMenu(meeting, list, 1), "Mute");
        assertTrue("muted", MeetManager.getInstance().isMuted());
        assertTrue("unmute offered", titles(rowMenu(meeting, list, 1)).contains("Unmute"));
    }

    static List<String> titles(android.view.ContextMenu menu) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            out.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return out;
    }

    /** Picks the menu's item with that title, as a tap on it does. */
    static void choose(Activity meeting, android.view.ContextMenu menu, String title) {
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
        View row = list.getLayoutManager().findViewByPosition(position);
        assertTrue("row long-pressed", row.performLongClick());
        try {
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
        while (nextStarted() != null) { }
        MXStackActivity stack = agenda.MeetTestUtil.tapCallNow(
                agenda.MeetTestUtil.openWorkspaceMeetings(main, "Standup " + System.nanoTime(), invitees));
        stack.findViewById(R.id.btn_create).performClick();
        return agenda.MeetTestUtil.liveStarted();
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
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
