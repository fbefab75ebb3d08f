/*
 * A Robolectric test that makes a board and marks it as scheduled one hour from now with an
 * UPDATE_BOARD request. It then opens the calendar tab and clicks the row whose texts include the
 * board's name. It checks that the click started ScheduledWorkspaceDetailsActivity, builds that
 * activity from the captured intent, and expects both the name and DateFormatter's rendering of
 * the start time on the page.
 */
package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.protocol.Request;
import app.util2.DateFormatter;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.freemium.WorkspaceJobs;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A scheduled workspace in my calendar, and its details page. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledWorkspaceDetailsActivityTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void scheduledWorkspaceOpensFromTheCalendar() {
        String email = SignInSteps.account("Sched", "secret-1");
        FragmentActivity main = SignInSteps.signInToMainWindow(email, "secret-1");
        String name = "Quarterly review " + System.nanoTime();
        // One hour ahead is 60 * 60 * 1000 = 3,600,000 ms; the L suffix makes the final
        // multiplication long, so the sum with currentTimeMillis stays in long arithmetic.
        long start = System.currentTimeMillis() + 60 * 60 * 1000L;
        schedule(WorkspaceJobs.newBoard(name), start);

        ((BottomNavigationView) main.findViewById(R.id.signin_main_tabs)).setSelectedItemId(2);
        SignInSteps.idle();
        Fragment calendar = main.getSupportFragmentManager().findFragmentByTag(CalendarFragment.class.getName());
        RecyclerView list = calendar.requireView().findViewById(R.id.recyclerView);
        // Unlike a search through the adapter, the loop below sees only rows attached as children,
        // so the tall 1080 by 4000 layout gives room for the board's row to be among them.
        list.measure(1080, 4000);
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ChatTestUtil.texts(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).performClick();
                // Robolectric records started activities rather than launching them, so the intent
                // is taken from the shadow and the details page is built by hand from it.
                Intent details = shadowOf(main).getNextStartedActivity();
                assertEquals(ScheduledWorkspaceDetailsActivity.class.getName(), details.getComponent().getClassName());
                ScheduledWorkspaceDetailsActivity page = Robolectric.buildActivity(ScheduledWorkspaceDetailsActivity.class, details)
                        .setup().get();
                SignInSteps.idle();
                List<String> shown = ChatTestUtil.texts(page.getWindow().getDecorView());
                assertTrue(shown.toString(), shown.contains(name));
                // The expected date is formatted from the same start value by
                // DateFormatter.formatDate, so the check holds whatever pattern the formatter
                // uses.
                assertTrue(shown.toString(), shown.contains(DateFormatter.formatDate(start)));
                return;
            }
        }
        throw new AssertionError("not in the calendar");
    }

    /**
     * The service's portal schedules a workspace (type 500, its start time); the app has no
     * request that does, so the stand-in is told so directly (as WorkspaceJobs.newWorkspace marks a project).
     */
    private static void schedule(UserBinder board, long start) {
        // The request is built by hand with the board's id as its object id and sent with a null
        // callback; the idle call that follows is what lets the update land before the calendar is
        // opened.
        Request scheduled = new Request("UPDATE_BOARD");
        scheduled.setObjectId(board.getBoardId());
        scheduled.put("type", 500);
        scheduled.put("scheduled_start_time", start);
        // The end is set one hour after the start.
        scheduled.put("scheduled_end_time", start + 60 * 60 * 1000L);
        SdkClient.getInstance().sendRequest(scheduled, null);
        SignInSteps.idle();
    }
}
