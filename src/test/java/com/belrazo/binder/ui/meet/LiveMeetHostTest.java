/*
 * Exercises the live meeting roster from the host's side and from a participant's side, while
 * other accounts join and leave through LocalSdkClient.joinMeetAs and leaveMeetAs on the shared
 * SdkClient instance. Some tests build LiveMeetActivity straight from LiveMeetTest.meetNow; others
 * schedule a meeting with MeetTestUtil and join it from the calendar. Every server change must be
 * followed by idle before the roster is read; rowView idles itself, so row and rowView always see
 * the settled roster. Rows are found by matching their text, and their adapter position is passed
 * to LiveMeetTest.rowMenu and choose to act on their context menus.
 */
package com.belrazo.binder.ui.meet;

import static com.belrazo.mepwl.SignInSteps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import agenda.MeetTestUtil;
import app.client.LocalSdkClient;
import app.client.SdkClient;
import app.model2.SessionRoster;
import com.belrazo.meetsdk.Participant;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's roster shows who joins and drops who leaves; the host makes another
 * participant host from that one's roster row; a host who steps out and comes back hosts again; a participant sees the
 * others come and go. Other phones join and leave through the stand-in server (LocalSdkClient.joinMeetAs / leaveMeetAs).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveMeetHostTest {

    @Rule
    public final LeavesMeeting leavesMeeting = new LeavesMeeting();

    /**
     * The cast holds only while SdkClient.getInstance returns a LocalSdkClient; otherwise creating
     * the test instance fails with a ClassCastException before any test body runs.
     */
    private final LocalSdkClient server = (LocalSdkClient) SdkClient.getInstance();

    @Test
    public void joinersShowOnTheHostsRosterAndOneWhoLeavesGoes() {
        String bo = SignInSteps.account("Bo", "secret-1");
        String cy = SignInSteps.account("Cy", "secret-1");
        Activity main = SignInSteps.signInToMainWindow(SignInSteps.account("Rae", "secret-1"), "secret-1");
        // Bo and Cy are passed as invitees, so the meeting's workspace includes them before their
        // phones join.
        Activity meeting = Robolectric.buildActivity(LiveMeetActivity.class, LiveMeetTest.meetNow(main, bo, cy)).setup().get();
        idle();
        // The meet id held by MeetManager is the key that joinMeetAs and leaveMeetAs need to reach
        // this meeting.
        String key = MeetManager.getInstance().getMeetId();

        server.joinMeetAs(bo, key); // Bo's and Cy's phones join while the host watches
        server.joinMeetAs(cy, key);
        idle();
        assertNotNull("Bo on the roster", row(meeting, "Pat Bo"));
        assertNotNull("Cy on the roster", row(meeting, "Pat Cy"));
        assertFalse("the recording mark is off", meeting.findViewById(R.id.recordIndicator).isShown());
        View controls = meeting.findViewById(R.id.meet_controls);
        // getLocationOnScreen writes x to index 0 and y to index 1, so the check compares the
        // roster's bottom edge, its y plus its height, with the controls' top y. For example, a
        // roster at y 100 that is 400 high ends at 500, so the controls must start at y 500 or
        // lower.
        int[] at = new int[2];
        controls.getLocationOnScreen(at);
        int[] list = new int[2];
        meeting.findViewById(R.id.PARTICIPANT_LIST).getLocationOnScreen(list);
        assertTrue("the controls are below the roster",
                list[1] + meeting.findViewById(R.id.PARTICIPANT_LIST).getHeight() <= at[1]);
        SignInSteps.screenshot(meeting, "meet-roster-two-joined");

        server.leaveMeetAs(cy, key);
        idle();
        assertNull("Cy left the roster", row(meeting, "Pat Cy"));
        assertNotNull("Bo stays", row(meeting, "Pat Bo"));
        SignInSteps.screenshot(meeting, "meet-roster-one-left");
    }

    @Test
    public void hostMakesAnotherParticipantHost() {
        String bo = SignInSteps.account("Bo", "secret-1");
        Activity main = SignInSteps.signInToMainWindow(SignInSteps.account("Rae", "secret-1"), "secret-1");
        Activity meeting = Robolectric.buildActivity(LiveMeetActivity.class, LiveMeetTest.meetNow(main, bo)).setup().get();
        server.joinMeetAs(bo, MeetManager.getInstance().getMeetId()); // Bo's phone joins the meeting
        idle();
        RecyclerView list = meeting.findViewById(R.id.PARTICIPANT_LIST);
        // rowMenu looks a row up through the layout manager by adapter position, so the child view
        // is turned into its adapter position here.
        int boRow = list.getChildAdapterPosition(rowView(meeting, "Pat Bo"));

        LiveMeetTest.choose(meeting, LiveMeetTest.rowMenu(meeting, list, boRow), "Make host");
        assertFalse("I am no longer host", MeetManager.getInstance().getMyRoster().isHost());
        assertTrue("Bo's row says Host", row(meeting, "Pat Bo").contains("Host"));
        assertFalse("my row no longer says Host", row(meeting, "Pat Rae").contains("Host"));
        assertFalse("no more lock", meeting.findViewById(R.id.meet_lock_button).isShown());
        assertFalse("no more end", meeting.findViewById(R.id.meet_end_button).isShown());
        SignInSteps.screenshot(meeting, "meet-made-host");
        // The position is read again after the role change instead of reusing the earlier one, so
        // a list that has been rebound or reordered still leads to Bo's row.
        boRow = list.getChildAdapterPosition(rowView(meeting, "Pat Bo"));
        assertFalse("Bo is host: no more make host", LiveMeetTest.titles(LiveMeetTest.rowMenu(meeting, list, boRow)).contains("Make host"));
    }

    @Test
    public void hostMakesTwoParticipantsPresenterAndTheyStay() {
        String bo = SignInSteps.account("Bo", "secret-1");
        String cy = SignInSteps.account("Cy", "secret-1");
        Activity main = SignInSteps.signInToMainWindow(SignInSteps.account("Rae", "secret-1"), "secret-1");
        Activity meeting = Robolectric.buildActivity(LiveMeetActivity.class, LiveMeetTest.meetNow(main, bo, cy)).setup().get();
        String key = MeetManager.getInstance().getMeetId();
        server.joinMeetAs(bo, key); // Bo's and Cy's phones join the meeting
        server.joinMeetAs(cy, key);
        idle();
        RecyclerView list = meeting.findViewById(R.id.PARTICIPANT_LIST);
        // Each pass promotes one participant, then checks that the row is still shown and now says
        // Presenter before the next name is handled.
        for (String name : new String[]{"Pat Bo", "Pat Cy"}) {
            LiveMeetTest.choose(meeting, LiveMeetTest.rowMenu(meeting, list, list.getChildAdapterPosition(rowView(meeting, name))),
                    "Make presenter");
            assertNotNull(name + " still in the meeting", row(meeting, name));
            assertTrue(name + "'s row says Presenter: " + row(meeting, name), row(meeting, name).contains("Presenter"));
        }
        // The assertions expect Bo to lose Presenter once Cy is made presenter, so only one
        // participant presents at a time, even though both were promoted.
        assertNotNull("Bo still in the meeting", row(meeting, "Pat Bo"));
        assertFalse("Bo presents no more", row(meeting, "Pat Bo").contains("Presenter"));
        SignInSteps.screenshot(meeting, "meet-two-made-presenter");
    }

    @Test
    public void hostWhoStepsOutAndComesBackHostsAgain() {
        String bo = SignInSteps.account("Bo", "secret-1");
        FragmentActivity main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Rae"));
        // The nanosecond suffix makes the topic unique, so joinFromCalendar finds this test's
        // meeting and not another with the same title.
        String topic = "Review " + System.nanoTime();
        MeetTestUtil.scheduleFromWorkspace(main, topic);
        Activity meeting = MeetTestUtil.joinFromCalendar(main, topic); // Start
        server.joinMeetAs(bo, MeetManager.getInstance().getMeetId());
        assertNotNull("Bo on the roster", row(meeting, "Pat Bo"));
        LiveMeetControlsTest.stepOut(meeting);
        assertTrue("stepped out", meeting.isFinishing());

        // The main window is brought back before the second joinFromCalendar, which joins the
        // meeting that is already running.
        MeetTestUtil.backTo(main);
        Activity back = MeetTestUtil.joinFromCalendar(main, topic); // Join
        assertTrue("my row says Host", row(back, "Rae Host").contains("Host"));
        assertNotNull("Bo on the roster", row(back, "Pat Bo"));
        assertTrue("lock shown", back.findViewById(R.id.meet_lock_button).isShown());
        assertTrue("end shown", back.findViewById(R.id.meet_end_button).isShown());
        SignInSteps.screenshot(back, "meet-host-back");
    }

    @Test
    public void participantSeesOthersComeAndGoAndTheHostComingBack() {
        String last = "Inv" + System.nanoTime(); // the invitee picker lists every account the store holds
        String bo = MeetTestUtil.signUp("Bo", last);
        String cy = SignInSteps.account("Cy", "secret-1");
        String rae = MeetTestUtil.signUp("Rae");
        FragmentActivity main = MeetTestUtil.signInAs(rae);
        String topic = "Review " + System.nanoTime();
        // The invitee is named by first name and this run's unique last name, so the scheduler's
        // picker selects this Bo rather than one created by another test.
        MeetTestUtil.scheduleFromWorkspace(main, topic, "Bo " + last);
        LiveMeetControlsTest.stepOut(MeetTestUtil.joinFromCalendar(main, topic)); // the host starts it and steps out
        // The session key is read from the scheduled meeting found by its topic, because the host
        // has already stepped out; the server-side joins below use it.
        String key = MeetTestUtil.meet(topic).getMeetSessionKey();

        Activity meeting = MeetTestUtil.joinFromCalendar(MeetTestUtil.signInAs(bo), topic); // Bo's phone: Join
        server.joinMeetAs(rae, key); // the host's phone comes back, Cy's joins
        server.joinMeetAs(cy, key);
        idle();
        assertTrue("the host is back, as host", row(meeting, "Rae Host").contains("Host"));
        // Ends with the last participant flagged as host; the row check above has already shown
        // that a host is present.
        SessionRoster host = null;
        for (Participant p : MeetManager.getInstance().getParticipants()) {
            if (((SessionRoster) p).isHost()) {
                host = (SessionRoster) p;
            }
        }
        assertEquals("the host, a member of the meet, counts as accepted", 10, host.getRsvpStatus());
        assertNotNull("Cy on the roster", row(meeting, "Pat Cy"));
        assertFalse("I am no host", row(meeting, "Bo " + last).contains("Host"));
        assertFalse("no lock for me", meeting.findViewById(R.id.meet_lock_button).isShown());
        SignInSteps.screenshot(meeting, "meet-guest-roster");

        server.leaveMeetAs(cy, key);
        idle();
        assertNull("Cy left the roster", row(meeting, "Pat Cy"));
        SignInSteps.screenshot(meeting, "meet-guest-roster-one-left");
    }

    /** The texts of the roster row shown for that name, or null when none is. */
    static List<String> row(Activity meeting, String name) {
        // Gives null when no row matches, so callers can check absence with assertNull; otherwise
        // gives the row's non-empty texts in depth-first order.
        View row = rowView(meeting, name);
        return row == null ? null : LiveMeetTest.texts(row);
    }

    /**
     * Idles first so that pending roster updates are applied before the search. Only attached
     * child views are scanned, so a row scrolled out of view counts as missing. A row matches when
     * any of its texts contains the name as a substring; the first such child wins and must be
     * shown with a height above zero.
     */
    private static View rowView(Activity meeting, String name) {
        idle();
        RecyclerView list = meeting.findViewById(R.id.PARTICIPANT_LIST);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (LiveMeetTest.texts(row).stream().anyMatch(t -> t.contains(name))) {
                assertTrue(name + "'s row shown", row.isShown() && row.getHeight() > 0);
                return row;
            }
        }
        return null;
    }
}
