package com.belrazo.mepwl.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import app.client.SdkClient;
import app.interactor.ResultCallback;
import app.interactor.UserMeetsInteractor;
import app.model2.UserBinder;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import java.util.ArrayList;
import java.util.List;
import meet.MeetLinkBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 12, job 7 (guest): someone not signed in opens a meeting's link, types a name on the join screen and is in the meeting under it; without a name the screen asks for one. */
@RunWith(RobolectricTestRunner.class)
public class JoinMeetAsGuestTest {
    private final List<Activity> shown = new ArrayList<>();

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @After
    public void leaveMeeting() {
        MeetManager.getInstance().leaveMeet();
        SignInSteps.idle();
        for (Activity a : shown) {
            a.finish();
        }
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void guestJoinsByLinkUnderTheTypedName() {
        String key = startedMeeting();
        Activity page = openLinkSignedOut(key);
        ((EditText) page.findViewById(R.id.name_input)).setText("Gil Guest");
        page.findViewById(R.id.btn_ok).performClick();
        SignInSteps.idle();

        Intent live = awaitScreen();
        assertNotNull("the meeting opened", live);
        assertEquals(LiveMeetActivity.class.getName(), live.getComponent().getClassName());
        shown.add(Robolectric.buildActivity(LiveMeetActivity.class, live).setup().get());
        SignInSteps.idle();
        assertTrue("in that meeting", MeetManager.isInMeet(key));
        assertEquals("Gil Guest", MeetManager.getInstance().getMyRoster().getName());
    }

    @Test
    public void guestWithoutANameIsAskedForOne() {
        String key = startedMeeting();
        Activity page = openLinkSignedOut(key);
        page.findViewById(R.id.btn_ok).performClick();
        SignInSteps.idle();

        TextInputLayout name = page.findViewById(R.id.meeting_user_name_input);
        assertNotNull("the name is asked for", name.getError());
        assertNull("no meeting opened", LinkSteps.nextScreen());
        assertFalse(MeetManager.isInMeet(key));
    }

    /** Ann schedules "Town hall", starts it and steps out of it on this phone, then signs out; its key. */
    private String startedMeeting() {
        shown.add(SignInSteps.signInToMainWindow(SignInSteps.account("Ann", "secret-1"), "secret-1"));
        long start = System.currentTimeMillis() + 60 * 1000L;
        UserBinder[] meet = new UserBinder[1];
        new UserMeetsInteractor().scheduleMeeting("Town hall", start, start + 30 * 60 * 1000L,
                java.util.TimeZone.getDefault().getID(), null, null, false, null, 0, false, false, false, 0, null,
                false, null, null, new ResultCallback<UserBinder>() {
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
        String key = meet[0].getMeetSessionKey();
        MeetManager.getInstance().startMeet(meet[0], null, null); // Ann starts it, then steps out of it on this phone
        SignInSteps.idle();
        MeetManager.getInstance().leaveMeet();
        SignInSteps.idle();
        SdkClient.getInstance().clearSession(); // Ann signs out; a guest opens the link on this phone
        while (SignInSteps.nextStarted() != null) { }
        return key;
    }

    /** Signed out, the meeting's link opened: the join screen it shows. */
    private Activity openLinkSignedOut(String key) {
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
    private static Intent awaitScreen() {
        long until = System.currentTimeMillis() + 5000;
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
}
