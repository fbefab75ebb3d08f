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

/** Issue 12 job 5: Tina asks Bob for a meeting (a meet request step: its inputs page, then send); Bob taps one of the offered times and confirms; the meeting is booked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MeetRequestBookingTest {
    @Rule
    public final LocalIntegration integration = new LocalIntegration();
    private Activity details;
    private Activity main;

    @After
    public void stopServer() {
        for (Activity a : new Activity[]{details, main}) {
            if (a != null) {
                a.finish();
            }
        }
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void assigneePicksATimeAndTheMeetingIsBooked() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        SdkClient.getInstance().clearSession();
        main = SignInSteps.signInToMainWindow(tina, "Secret123!"); // Tina opens the app and signs in
        UserBinder chat = ChatTestUtil.createChat("Intro call", bob);
        ActionFlows.create(chat, 40, null, "Pick a meeting time", bob);

        ChatTestUtil.signIn(bob);
        String bobId = ActionJobs.member(chat.getBoardId(), bob).getUserId();
        Activity chatScreen = ChatTestUtil.openChat(chat);
        ActionFlows.row(chatScreen, "Pick a meeting time").findViewById(app.res.ViewIds2.rootView).performClick();
        ActionJobs.idle();
        details = Robolectric.buildActivity(MXStackActivity.class, ChatTestUtil.nextStarted()).setup().get();
        chatScreen.finish();
        RecyclerView[] times = new RecyclerView[1];
        ActionJobs.await(() -> {
            ChatTestUtil.layout(details);
            MrDatePickerView picker = find(details.getWindow().getDecorView(), MrDatePickerView.class);
            times[0] = picker == null || !picker.isShown() ? null : find(picker, RecyclerView.class, 1);
            return times[0] != null && times[0].getChildCount() > 0;
        });

        View confirm = ActionFlows.button(details.getWindow().getDecorView(), "Confirm");
        assertNotNull(ChatTestUtil.texts(details.getWindow().getDecorView()).toString(), confirm);
        assertFalse("Confirm off while no time is picked", confirm.isEnabled());
        tap(times[0], times[0].getChildAt(0)); // Bob taps the first offered time
        ActionJobs.idle();
        assertTrue("Confirm enabled once a time is picked", confirm.isEnabled());
        long slot = (Long) confirm.getTag();
        assertTrue(isFree(bobId, slot));
        confirm.performClick();
        ActionJobs.await(() -> !isFree(bobId, slot)); // the meeting-request service now has Bob's meeting at that time
        assertFalse(isFree(bobId, slot));
    }

    /** Whether the meeting-request service offers this 30-minute start to the user (asked as the app asks it). */
    private boolean isFree(String userId, long start) {
        try {
            JSONObject body = new JSONObject().put("duration", 30 * 60 * 1000L).put("start_time", start)
                    .put("days", 30 * 60 * 1000L).put("participants", new JSONArray().put(new JSONObject().put("userId", userId)));
            HttpURLConnection c = (HttpURLConnection) new URL(integration.server().baseUrl() + "integration/meeting-request/query-timeslots")
                    .openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Authorization", "Integration access_token=" + SdkClient.getInstance().getAccessToken());
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            String text = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            return text.contains(String.valueOf(start));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A finger's tap on a row of the list (down and up at its middle). */
    private static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ActionJobs.idle();
    }


    private static <T extends View> T find(View v, Class<T> type) {
        return find(v, type, 0);
    }

    /** The (skip+1)-th view of this type under v, depth first. */
    private static <T extends View> T find(View v, Class<T> type, int skip) {
        int[] left = {skip};
        return find(v, type, left);
    }

    private static <T extends View> T find(View v, Class<T> type, int[] left) {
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
