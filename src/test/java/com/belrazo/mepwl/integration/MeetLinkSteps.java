package com.belrazo.mepwl.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import app.client.SdkClient;
import app.interactor.ResultCallback;
import app.interactor.UserMeetsInteractor;
import app.model2.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import java.util.List;
import meet.MeetLinkBuilder;
import org.robolectric.Robolectric;

/** A meeting with a password or a waiting room, and its link opened signed out. */
public final class MeetLinkSteps {
    private MeetLinkSteps() {
    }

    /**
     * The host (password secret-1) signs in from the launcher, schedules a meeting from a workspace's meetings page (with a
     * password or a guests' waiting room picked in its Security options) and starts it from the calendar; its meet.
     */
    public static UserBinder startedMeeting(List<Activity> shown, String host, String topic, boolean password, boolean waitingRoom) {
        androidx.fragment.app.FragmentActivity main = SignInSteps.signInToMainWindow(host, "secret-1");
        shown.add(main);
        shown.add(agenda.MeetTestUtil.startScheduled(main, topic, password ? com.belrazo.mepwl.R.id.security_password
                : waitingRoom ? com.belrazo.mepwl.R.id.security_waiting_room_guests : 0));
        return agenda.MeetTestUtil.meet(topic);
    }

    /** The signed-in user schedules a 30-minute meeting from start (with a password or a guests' waiting room) as the scheduling screen does; the server's meet. */
    public static UserBinder scheduledMeeting(String topic, long start, boolean password, boolean waitingRoom) {
        UserBinder[] meet = new UserBinder[1];
        new UserMeetsInteractor().scheduleMeeting(topic, start, start + 30 * 60 * 1000L,
                java.util.TimeZone.getDefault().getID(), null, null, false, null, 0, false, password, waitingRoom,
                waitingRoom ? app.callbacks.WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUESTS.getValue() : 0, null, false, null, null,
                new ResultCallback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder result) {
                        meet[0] = result;
                    }

                    @Override
                    public void onError(int code, String message) {
                        throw new AssertionError(message);
                    }
                });
        SignInSteps.idle();
        return meet[0];
    }

    /** The host taps the meeting's row in their main window's calendar (the main window shown first): its details' host row. */
    static String hostRowOfDetails(List<Activity> shown, UserBinder meet) {
        while (SignInSteps.nextStarted() != null) { }
        Activity page = agenda.MeetTestUtil.openFromCalendar((androidx.fragment.app.FragmentActivity) shown.get(0), meet.getTopic());
        shown.add(page);
        SignInSteps.screenshot(page, "meet-password-host-details");
        return ((android.widget.TextView) page.findViewById(com.belrazo.mepwl.R.id.host_text)).getText().toString();
    }

    /** The host steps out of the meeting on this phone and signs out (a guest then uses it). */
    static void hostStepsAway() {
        MeetManager.getInstance().leaveMeet();
        SignInSteps.idle();
        SdkClient.getInstance().clearSession();
        while (SignInSteps.nextStarted() != null) { }
    }

    /** Signed out, the meeting's link opened: the join screen it shows. */
    static Activity openLinkSignedOut(List<Activity> shown, String key) {
        LinkSteps.open(MeetLinkBuilder.buildMeetUrl("localhost", key, MeetLinkBuilder.getDefaultPath()));
        Intent join = awaitScreen();
        assertNotNull("a screen opened", join);
        assertEquals(PreJoinMeetingActivity.class.getName(), join.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(PreJoinMeetingActivity.class, join).setup().get();
        shown.add(page);
        SignInSteps.idle();
        return page;
    }

    /** The next screen started, waiting (at most 5 s) for work the app does off the main thread. */
    static Intent awaitScreen() {
        long until = System.currentTimeMillis() + 30000;
        Intent next = LinkSteps.nextScreen();
        while (next == null && System.currentTimeMillis() < until) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            SignInSteps.idle();
            next = LinkSteps.nextScreen();
        }
        return next;
    }

    /** The meeting's screen opens next, and this phone is in the meeting under the name. */
    static void assertInMeeting(List<Activity> shown, String key, String name) {
        Intent live = awaitScreen();
        assertNotNull("the meeting opened", live);
        assertEquals(LiveMeetActivity.class.getName(), live.getComponent().getClassName());
        shown.add(Robolectric.buildActivity(LiveMeetActivity.class, live).setup().get());
        SignInSteps.idle();
        assertTrue("in that meeting", MeetManager.isInMeet(key));
        assertEquals(name, MeetManager.getInstance().getMyRoster().getName());
    }
}
