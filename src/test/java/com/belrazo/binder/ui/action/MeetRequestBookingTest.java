/*
 * Drives meeting-request steps end to end against a local integration server. A requester creates
 * two requests assigned to another user, and the assignee books each one through the date picker
 * on its details page. A direct HTTP query to the server's timeslot endpoint confirms that each
 * booked time stops being offered. The second booking must skip the first one's time and land
 * later, and the assignee's calendar must show the meeting as hosted by the requester. A second
 * test scrolls each request's attendees row into view, taps it with synthetic touch events and
 * builds the participants page from the intent that tap started. The fields hold the open pages so
 * that both the lambdas and the teardown can reach them.
 */
package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import app.client.SdkClient;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meetingrequest.MrDatePickerView;
import com.belrazo.mepwl.SignInSteps;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Tina asks Bob for two meetings (meet request steps: an inputs page, then send);
 * Bob taps an offered time and confirms: the meeting is booked, the request is done in the chat and, reopened, shows
 * it booked; the meeting is Tina's with Bob in it; the second request no longer offers that time and books another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeetRequestBookingTest {
    /**
     * Signs out and starts the server before each test, and stops it after; isFree talks to this
     * server directly through server().
     */
    @Rule
    public final LocalIntegration integration = new LocalIntegration();
    /**
     * A field rather than a local because it is reassigned (in book and in the loop) and also read
     * inside await lambdas, which only accept effectively final locals.
     */
    private Activity details;
    private Activity main;
    private UserBinder chat;

    /**
     * Runs after each test and finishes whichever pages are still open, then clears the session so
     * the next test starts signed out; the rule stops the server afterwards.
     */
    @After
    public void stopServer() {
        for (Activity a : new Activity[]{details, main}) {
            // Either page may still be unset if a test failed before opening it.
            if (a != null) {
                a.finish();
            }
        }
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void assigneeBooksTheRequestedMeetings() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        // Sign-up leaves a session behind, so it is cleared before the requester signs in through
        // the main window.
        SdkClient.getInstance().clearSession();
        main = SignInSteps.signInToMainWindow(tina, "Secret123!"); // Tina opens the app and signs in
        chat = ActionFlows.workspace("Intro call", bob);
        ActionFlows.create(chat, 40, null, "Pick a meeting time", bob);
        ActionFlows.create(chat, 40, null, "Follow-up", bob);

        // The rest of the booking runs as the assignee; the assignee's member id is what the
        // timeslot query sends as its participant.
        ChatTestUtil.signIn(bob);
        String bobId = ActionJobs.member(chat.getBoardId(), bob).getUserId();
        // With 0 as the excluded time, the first booking accepts any offered start other than 0.
        long first = book("Pick a meeting time", bobId, 0);

        details = ActionFlows.openFromChat(chat, "Pick a meeting time");
        // The page only counts as booked once its laid-out text includes "Booked", so the
        // assertions below see the updated state.
        ActionJobs.await(() -> texts(details).contains("Booked"));
        android.widget.TextView meeting = details.findViewById(com.belrazo.mepwl.R.id.tvTopic);
        assertTrue("the booked meeting shown", meeting != null && meeting.isShown() && "Pick a meeting time".contentEquals(meeting.getText()));
        SignInSteps.screenshot(details, "meet-request-booked");
        details.finish();
        // Passing the first slot makes book fail if the second request still offers that time as
        // its first row.
        long second = book("Follow-up", bobId, first);

        // The requester's window is closed and the session cleared so the assignee can sign in
        // fresh and see their own calendar.
        main.finish();
        SdkClient.getInstance().clearSession();
        main = SignInSteps.signInToMainWindow(bob, "Secret123!");
        View booked = agenda.MeetTestUtil.calendarRow((androidx.fragment.app.FragmentActivity) main, "Pick a meeting time");
        assertNotNull("in Bob's calendar", booked);
        // The row's texts are the failure message, so a failed check shows what the row actually
        // said.
        assertTrue(ChatTestUtil.texts(booked).toString(), ChatTestUtil.texts(booked).contains("Hosted by: Tina Tester"));
        SignInSteps.screenshot(main, "meet-request-calendar");
        // The first time is no longer free, so the second booking has to be a later start.
        assertTrue(second > first);
    }

    @Test
    public void attendeesRowOpensTheParticipantsPage() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        SdkClient.getInstance().clearSession();
        main = SignInSteps.signInToMainWindow(tina, "Secret123!");
        chat = ActionFlows.workspace("Intro call", bob);
        // Each request is created and checked one at a time, so only one request's details page is
        // open at once.
        for (String title : new String[]{"Pick a meeting time", "Follow-up"}) { // each request's row reached on a phone
            ActionFlows.create(chat, 40, null, title, bob);
            details = ActionFlows.openFromChat(chat, title);
            android.widget.TextView attendees = details.findViewById(com.belrazo.mepwl.R.id.tvAttendance);
            ActionJobs.await(() -> texts(details).contains("2 Attendees"));
            // The attendees row sits inside the details list, and its outermost RecyclerView is
            // the one that scrolls the whole page.
            RecyclerView page = ancestor(attendees); // the details page (ActionDetailsFragment's list)
            // Scrolls by the row centre's offset minus half the list height, which brings the
            // centre to mid-list. For example, a centre at 1100 in an 800-tall list scrolls by 700
            // and leaves it at 400.
            page.scrollBy(0, (int) at(attendees, page)[1] - page.getHeight() / 2); // the user swipes the page up to the row
            ActionJobs.idle();
            View row = details.findViewById(com.belrazo.mepwl.R.id.llParticipantContainer);
            // A positive row height and a non-empty visible rect show that the row was really
            // scrolled on screen, not just laid out.
            assertTrue("the attendees row shown", attendees.isShown() && row.getHeight() > 0
                    && attendees.getLocalVisibleRect(new android.graphics.Rect()));
            // The title's first letter ('P' or 'F') keeps the two screenshots apart.
            SignInSteps.screenshot(details, "meet-request-attendees-row-" + title.charAt(0));
            View root = details.getWindow().getDecorView();
            // The touch goes to the decor view, so the point has to be in window coordinates
            // rather than in the row's own coordinates.
            float[] at = at(attendees, root); // a finger on the words, in the window
            long now = android.os.SystemClock.uptimeMillis();
            // A down and an up at the same point 50 ms apart make a tap, not a long press.
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
            ActionJobs.idle();

            // Robolectric records a started activity without launching it, so the participants
            // page is built below from the intent the tap started.
            android.content.Intent opened = SignInSteps.nextStarted();
            assertNotNull("a page opened", opened);
            Activity participants = Robolectric.buildActivity(
                    com.belrazo.binder.ui.meetingrequest.MeetRequestParticipantActivity.class, opened).setup().get();
            // The participants page is only accepted once the count and both display names appear.
            ActionJobs.await(() -> ChatTestUtil.texts(participants.getWindow().getDecorView()).containsAll(
                    java.util.Arrays.asList("Participants (2)", "Bob Tester", "Tina Tester")));
            SignInSteps.screenshot(participants, "meet-request-attendees-" + title.charAt(0));
            participants.finish();
            details.finish();
        }
    }

    /** The middle of the view, in that ancestor's own coordinates. */
    private static float[] at(View v, View ancestor) {
        // Starts at the view's centre in its own coordinates and walks up the parents, adding each
        // one's position and removing its scroll. For example, a 200x40 view at left 10, top 30 in
        // a parent at top 500 gives (110, 550) in the grandparent. The ancestor must be on the
        // view's parent chain; otherwise the walk reaches the non-View root and the cast fails.
        float[] at = {v.getWidth() / 2f, v.getHeight() / 2f};
        for (View p = v; p != ancestor; p = (View) p.getParent()) {
            at[0] += p.getLeft() - p.getScrollX();
            at[1] += p.getTop() - p.getScrollY();
        }
        return at;
    }

    /** The outermost list the view is in. */
    private static RecyclerView ancestor(View v) {
        // Keeps overwriting the match while climbing, so the last RecyclerView found, the
        // outermost one, is returned; the result is null when there is none.
        RecyclerView list = null;
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            list = p instanceof RecyclerView ? (RecyclerView) p : list;
        }
        return list;
    }

    /**
     * Bob taps the request's row in the chat, taps the first time offered (not the one left out) and confirms; the
     * meeting-request service then has his meeting at that time. The time.
     */
    private long book(String title, String bobId, long leftOut) {
        // Opens the request, waits for its time list, checks that Confirm is off until a time is
        // tapped, books the first offered time and waits until the server no longer offers it. It
        // returns that start time.
        details = ActionFlows.openFromChat(chat, title);
        // A one-slot array lets the await lambda hand the found list back out, since a lambda
        // cannot assign a local.
        RecyclerView[] times = new RecyclerView[1];
        ActionJobs.await(() -> {
            ChatTestUtil.layout(details);
            MrDatePickerView picker = find(details.getWindow().getDecorView(), MrDatePickerView.class);
            // The times are the second RecyclerView under the picker (skip 1). The picker must be
            // shown, and the list must have rows before the wait ends.
            times[0] = picker == null || !picker.isShown() ? null : find(picker, RecyclerView.class, 1);
            return times[0] != null && times[0].getChildCount() > 0;
        });
        View confirm = ActionFlows.button(details.getWindow().getDecorView(), "Confirm");
        assertNotNull(ChatTestUtil.texts(details.getWindow().getDecorView()).toString(), confirm);
        assertFalse("Confirm off while no time is picked", confirm.isEnabled());
        tap(times[0], times[0].getChildAt(0));
        assertTrue("Confirm enabled once a time is picked", confirm.isEnabled());
        // The Confirm button's tag carries the picked start time as a Long.
        long slot = (Long) confirm.getTag();
        // Checks before confirming that the picked time is not the excluded one and is still
        // offered by the server.
        assertTrue("a booked time is not offered", slot != leftOut && isFree(bobId, slot));
        confirm.performClick();
        // Waits for the server to stop offering the slot, which is the booking taking effect.
        ActionJobs.await(() -> !isFree(bobId, slot));
        details.finish();
        return slot;
    }

    private static java.util.List<String> texts(Activity page) {
        // Lays the page out first so freshly bound views are included in the text.
        ChatTestUtil.layout(page);
        return ChatTestUtil.texts(page.getWindow().getDecorView());
    }

    /** Whether the meeting-request service offers this 30-minute start to the user (asked as the app asks it). */
    private boolean isFree(String userId, long start) {
        try {
            // The body asks for 30-minute slots (1,800,000 ms) from the given start for a single
            // participant, the user id.
            JSONObject body = new JSONObject().put("duration", 30 * 60 * 1000L).put("start_time", start)
                    .put("days", 30 * 60 * 1000L).put("participants", new JSONArray().put(new JSONObject().put("userId", userId)));
            HttpURLConnection c = (HttpURLConnection) new URL(integration.server().baseUrl() + "integration/meeting-request/query-timeslots")
                    .openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The current user's object id is sent as the integration access token.
            c.setRequestProperty("Authorization", "Integration access_token=" + SdkClient.getInstance().getUserObjectId());
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // A scanner delimited by the start-of-input pattern returns the whole response body as
            // one token.
            String text = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            // The slot counts as offered when the response text contains the start's decimal
            // digits anywhere.
            return text.contains(String.valueOf(start));
        } catch (Exception e) {
            // Any network or JSON failure fails the test instead of being read as "not free".
            throw new AssertionError(e);
        }
    }

    /** A finger's tap on a row of the list (down and up at its middle). */
    private static void tap(RecyclerView list, View row) {
        // A row's left and top are already relative to its list, so the events go to the list
        // itself. For example, a row at top 96 with height 96 and width 720 is tapped at (360,
        // 144).
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ActionJobs.idle();
    }


    private static <T extends View> T find(View v, Class<T> type) {
        // Returns the first match in depth-first order.
        return find(v, type, 0);
    }

    /** The (skip+1)-th view of this type under v, depth first. */
    private static <T extends View> T find(View v, Class<T> type, int skip) {
        // One counter in an array is shared by the whole recursion, so skipped matches are counted
        // across sibling subtrees.
        int[] left = {skip};
        return find(v, type, left);
    }

    private static <T extends View> T find(View v, Class<T> type, int[] left) {
        // Post-decrement: a match is returned only when the counter reads 0, so with skip 1 the
        // first match lowers it to 0 and the second is returned. Each view is tested before its
        // children, and null comes back when there are fewer matches.
        if (type.isInstance(v) && left[0]-- == 0) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, left);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
