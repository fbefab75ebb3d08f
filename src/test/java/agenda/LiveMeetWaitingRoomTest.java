package agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.client.LocalSdkClient;
import app.client.SdkClient;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LeavesMeeting;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import java.time.Duration;
import meet.MeetLinkBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Waiting room: the host schedules a meeting from a workspace's meetings page
 * (add -> Schedule) with a guests' waiting room (the scheduler's Security option; meet now has none) and starts it
 * from the calendar; Gus and Wes open its link and wait; the host's roster
 * shows both waiting and the host lets each in; each guest's waiting room moves on to the meeting. One process plays
 * each phone in turn (the host steps out while the guests' phones are in use). A host app joins
 * guests, signed out, without the security check (MepClientInternal.joinMeetAnonymously).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class LiveMeetWaitingRoomTest {
    @Rule
    public final LeavesMeeting leavesMeeting = new LeavesMeeting();

    private final LocalSdkClient server = (LocalSdkClient) SdkClient.getInstance();

    @Test
    public void hostLetsBothWaitingGuestsIn() {
        String hal = MeetTestUtil.signUp("Hal");
        FragmentActivity main = MeetTestUtil.openMainWindow();
        String topic = "Office hours " + System.nanoTime();
        Activity project = MeetTestUtil.openWorkspaceMeetings(main, "Studio " + System.nanoTime()); // Chats -> workspace -> Tab meet
        project.findViewById(R.id.btn_add_meet).performClick(); // add -> Schedule
        MeetTestUtil.idle();
        com.belrazo.mepsdk.timeline.HomeTestUtil.choosePopupItem(0);
        SchedulerFragment page = MeetTestUtil.shown((MXStackActivity) MeetTestUtil.start(MeetTestUtil.nextStarted()), SchedulerFragment.class);
        ((EditText) page.requireView().findViewById(R.id.et_meet_name)).setText(topic);
        page.requireView().findViewById(R.id.security_layout).performClick(); // Security -> Waiting room for guests
        MeetTestUtil.idle();
        Intent security = MeetTestUtil.nextStarted();
        Activity options = MeetTestUtil.start(security);
        SignInSteps.screenshot(options, "waiting-room-security");
        options.findViewById(R.id.security_waiting_room_guests).performClick();
        MeetTestUtil.idle();
        shadowOf(page.requireActivity()).receiveResult(security, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        MeetTestUtil.idle();
        SignInSteps.screenshot(page.requireActivity(), "waiting-room-scheduler");
        MeetTestUtil.tapSchedule(page);
        MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains(topic));
        assertTrue("waiting room on", MeetTestUtil.myMeets().stream().anyMatch(m -> topic.equals(m.getTopic()) && m.isWaitingRoomEnabled()));
        while (MeetTestUtil.nextStarted() != null) { }
        MeetTestUtil.calendarRow(main, topic).findViewById(R.id.actionButton).performClick(); // Start
        MeetTestUtil.start(MeetTestUtil.liveStarted());
        String key = MeetManager.getInstance().getMeetId();
        MeetManager.getInstance().leaveMeet(); // the host steps out: this phone is the guests' in turn
        SdkClient.getInstance().clearSession();
        MeetTestUtil.idle();

        ActivityController<WaitingRoomActivity> gus = waitByLink(key, "Gus Guest");
        String gusPhone = server.sessionUser();
        SdkClient.getInstance().clearSession();
        ActivityController<WaitingRoomActivity> wes = waitByLink(key, "Wes Guest");
        String wesPhone = server.sessionUser();

        MeetTestUtil.signInAs(hal); // the host's phone: back into the meeting from the calendar (Join)
        FragmentActivity halsMain = MeetTestUtil.openMainWindow();
        MeetTestUtil.calendarRow(halsMain, topic).findViewById(R.id.actionButton).performClick();
        Activity meeting = MeetTestUtil.start(MeetTestUtil.liveStarted());
        SignInSteps.screenshot(meeting, "waiting-room-two-guests");
        accept(meeting, "Gus Guest").performClick();
        MeetTestUtil.idle();
        accept(meeting, "Wes Guest").performClick();
        MeetTestUtil.idle();
        MeetManager.getInstance().leaveMeet();
        SdkClient.getInstance().clearSession();
        MeetTestUtil.idle();

        movesOn(gus, gusPhone, key, "Gus Guest");
        movesOn(wes, wesPhone, key, "Wes Guest");
    }

    @Test
    public void guestsJoinAnonymouslyWithoutTheSecurityCheck() {
        MeetTestUtil.signUp("Hana");
        FragmentActivity main = MeetTestUtil.openMainWindow();
        MeetTestUtil.startScheduled(main, "Open house " + System.nanoTime(), 0);
        String key = MeetManager.getInstance().getMeetId();
        MeetManager.getInstance().leaveMeet(); // the host steps out: this phone is the guests' in turn
        SdkClient.getInstance().clearSession();
        MeetTestUtil.idle();

        for (String name : new String[]{"Gia Guest", "Ned Guest"}) {
            String[] outcome = new String[1];
            app.res.MepClientInternal.joinMeetAnonymously(key, null, name, null, false, new app.interactor.Callback2<Void>() {
                @Override
                public void onSuccess(Void result) {
                    outcome[0] = "joined";
                }

                @Override
                public void onError(int code, String message) {
                    outcome[0] = code + " " + message;
                }
            });
            Intent live = screen();
            assertEquals("joined", outcome[0]);
            assertEquals(LiveMeetActivity.class.getName(), live.getComponent().getClassName());
            Activity meeting = MeetTestUtil.start(live);
            assertTrue(name + " in the meeting", MeetManager.isInMeet(key));
            SignInSteps.screenshot(meeting, "i70_anonymous_" + name.split(" ")[0]);
            MeetManager.getInstance().leaveMeet();
            SdkClient.getInstance().clearSession();
            MeetTestUtil.idle();
        }
    }

    /** Signed out, the guest opens the meeting's link (as the system hands it over), types a name, joins: the waiting room (then put away). */
    private static ActivityController<WaitingRoomActivity> waitByLink(String key, String name) {
        Uri link = Uri.parse(MeetLinkBuilder.buildMeetUrl("localhost", key, MeetLinkBuilder.getDefaultPath()));
        Intent view = new Intent(Intent.ACTION_VIEW, link);
        assertEquals("the system hands the link to the app", MoxoSchemeActivity.class.getName(),
                org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(MoxoSchemeActivity.class, view).setup();
        Intent join = screen();
        assertEquals(PreJoinMeetingActivity.class.getName(), join.getComponent().getClassName());
        Activity page = MeetTestUtil.start(join);
        ((EditText) page.findViewById(R.id.name_input)).setText(name);
        page.findViewById(R.id.btn_ok).performClick();
        MeetTestUtil.idle();
        Intent wait = screen();
        assertEquals(WaitingRoomActivity.class.getName(), wait.getComponent().getClassName());
        ActivityController<WaitingRoomActivity> room = Robolectric.buildActivity(WaitingRoomActivity.class, wait).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse("still waiting", room.get().isFinishing());
        SignInSteps.screenshot(room.get(), "waiting-room-" + name.split(" ")[0]);
        room.pause().stop(); // the phone is put away
        return room;
    }

    /** That guest's phone again: its waiting room, back on screen, opens the meeting. */
    private void movesOn(ActivityController<WaitingRoomActivity> room, String phone, String key, String name) {
        server.resumeGuest(phone);
        room.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent live = screen();
        assertEquals(LiveMeetActivity.class.getName(), live.getComponent().getClassName());
        Activity meeting = MeetTestUtil.start(live);
        assertTrue("the waiting room closed", room.get().isFinishing());
        assertTrue(name + " in the meeting", MeetManager.isInMeet(key));
        assertEquals(name, MeetManager.getInstance().getMyRoster().getName());
        SignInSteps.screenshot(meeting, "waiting-room-in-" + name.split(" ")[0]);
        MeetManager.getInstance().leaveMeet();
        MeetTestUtil.idle();
    }

    /** The next screen the app starts (system dialogs skipped), waiting for work done off the main thread. */
    private static Intent screen() {
        Intent[] next = new Intent[1];
        MeetTestUtil.awaitMain(() -> {
            for (Intent i = MeetTestUtil.nextStarted(); i != null && next[0] == null; i = MeetTestUtil.nextStarted()) {
                next[0] = i.getComponent() != null ? i : null;
            }
            return next[0] != null;
        });
        assertNotNull("a screen opened", next[0]);
        return next[0];
    }

    /** The roster row of that waiting guest: its accept button, shown. */
    private static View accept(Activity meeting, String guest) {
        RecyclerView list = meeting.findViewById(R.id.PARTICIPANT_LIST);
        assertEquals(guest + " shown once", 1, java.util.Collections.frequency(ChatTestUtil.texts(list), guest)); // a guest by link: no address under the name
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ChatTestUtil.texts(list.getChildAt(i)).contains(guest)) {
                View accept = list.getChildAt(i).findViewById(R.id.btn_accept);
                assertTrue(guest + " shown waiting", accept != null && accept.isShown());
                return accept;
            }
        }
        throw new AssertionError(guest + " not in the roster: " + ChatTestUtil.texts(list));
    }
}
