/*
 * Tests that a signed-in member joins another account's meeting from its link, and that the
 * meeting's participant check tells apart two accounts with the same name. Each test schedules a
 * meeting under one account, clears the session, and signs in a second account. In the first test
 * the second account opens the meeting's link, and the test checks the intent started next, builds
 * the live meeting screen from it, and checks that this device is in the meeting. Every test
 * starts signed out, and afterwards any meeting is left so the next test does not start inside
 * one.
 */
package com.belrazo.mepwl.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import app.call.util.MeetUtil;
import app.client.SdkClient;
import app.model2.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepwl.SignInSteps;
import meet.MeetLinkBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Member: someone signed in opens another user's meeting link and is in that meeting. */
@RunWith(RobolectricTestRunner.class)
public class JoinMeetByLinkTest {

    @Before
    public void signOut() {
        // Clearing the session first means the first sign-in of each test starts signed out.
        SdkClient.getInstance().clearSession();
    }

    @After
    public void leaveMeeting() {
        // Leaving the meeting here keeps one test's meeting from carrying into the next; idling
        // lets the leave finish before the session is reused.
        MeetManager.getInstance().leaveMeet();
        SignInSteps.idle();
    }

    @Test
    public void memberJoinsByTheMeetingLink() {
        SignInSteps.signInToMainWindow(SignInSteps.account("Ann", "secret-1"), "secret-1");
        // The start is one minute ahead, 60 * 1000L = 60000 ms; the L keeps the product in long
        // arithmetic.
        long start = System.currentTimeMillis() + 60 * 1000L;
        UserBinder meet = MeetLinkSteps.scheduledMeeting("Open house", start, false, false);
        String key = meet.getMeetSessionKey();
        // Signing out between the two sign-ins makes Ben a separate session from the host Ann.
        SdkClient.getInstance().clearSession();

        SignInSteps.signInToMainWindow(SignInSteps.account("Ben", "secret-1"), "secret-1");
        // This drains every screen started so far, such as Ben's main window, so that nextScreen
        // below returns only what the link opened.
        while (SignInSteps.nextStarted() != null) { }
        LinkSteps.open(MeetLinkBuilder.buildMeetUrl("localhost", key, MeetLinkBuilder.getDefaultPath()));

        Intent live = LinkSteps.nextScreen();
        assertNotNull("a screen opened", live);
        assertEquals(LiveMeetActivity.class.getName(), live.getComponent().getClassName());
        // Building the activity from the started intent runs its lifecycle; the idle after it lets
        // posted work run before checking that it did not finish.
        Activity meeting = Robolectric.buildActivity(LiveMeetActivity.class, live).setup().get();
        SignInSteps.idle();
        assertFalse("meeting screen stays", meeting.isFinishing());
        assertTrue("in that meeting", MeetManager.isInMeet(key));
        // Merging participants with the board's rosters must give no more entries than the
        // participants alone, so anyone in both lists is counted once.
        assertEquals("the meeting's members list each once, attendees too", meet.getParticipants().size(),
                MeetUtil.mergeMembers(meet.getParticipants(), meet.getInnerBoard().getRosters()).size());
    }

    @Test
    public void memberNamedLikeTheHostIsNotTakenForAnInvitee() {
        SignInSteps.signInToMainWindow(SignInSteps.account("Ann", "secret-1"), "secret-1");
        UserBinder meet = MeetLinkSteps.scheduledMeeting("Open house", System.currentTimeMillis() + 60 * 1000L, false, false);
        // The account that scheduled the meeting counts as one of its participants.
        assertTrue("the host takes part", MeetUtil.isCurrentUserParticipant(meet));
        SdkClient.getInstance().clearSession();

        // This is a second account call with the same name; the assertion requires that the
        // meeting does not count this signed-in user as a participant.
        SignInSteps.signInToMainWindow(SignInSteps.account("Ann", "secret-1"), "secret-1");
        assertFalse("the other Ann was not invited", MeetUtil.isCurrentUserParticipant(meet));
    }
}
