package agenda;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.client.SdkClient;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the meeting tests. */
public final class MeetTestUtil {
    private MeetTestUtil() {
    }

    /**
     * Makes an account through the stand-in server and signs it in; returns its email. The test's frames run only in
     * {@link #idle()}: the main window pulses its join card endlessly while a meeting runs, and Robolectric's own
     * waits (an activity's setup) would run those frames for ever.
     */
    public static String signUp(String first) {
        return signUp(first, "Host");
    }

    public static String signUp(String first, String last) {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        SdkClient.getInstance().clearSession();
        String email = first.toLowerCase() + ".meet." + System.nanoTime() + "@example.com";
        SdkClient.getInstance().register(email, null, first, last, "Secret123!", null);
        idle();
        return email;
    }

    /** Signs in from the launcher (the sign-in screen); returns the main window it opens (no activity left queued). */
    public static FragmentActivity signInAs(String email) {
        SdkClient.getInstance().clearSession();
        FragmentActivity main = com.belrazo.mepwl.SignInSteps.signInToMainWindow(email, "Secret123!");
        while (nextStarted() != null) { }
        return main;
    }

    /** Taps the main window's calendar tab; the row of the meeting with that topic (laid out), or null. */
    public static android.view.View calendarRow(FragmentActivity main, String topic) {
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(com.belrazo.mepwl.R.id.signin_main_tabs))
                .setSelectedItemId(2);
        idle();
        Fragment calendar = main.getSupportFragmentManager().findFragmentByTag(
                com.belrazo.mepsdk.calendar.CalendarFragment.class.getName());
        androidx.recyclerview.widget.RecyclerView list = calendar.requireView().findViewById(com.belrazo.mepwl.R.id.recyclerView);
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (com.belrazo.binder.ui.chat.ChatTestUtil.texts(list.getChildAt(i)).contains(topic)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The user is back on the main window (another screen of the app closed): Android pauses and resumes it. */
    public static void backTo(android.app.Activity main) {
        android.app.Instrumentation android = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        android.callActivityOnPause(main);
        android.callActivityOnResume(main);
        idle();
    }

    public static void idle() {
        com.belrazo.mepwl.SignInSteps.idle();
    }

    /** Runs the main thread's work until the condition holds (work a worker posts back included), at most 2 minutes. */
    public static void awaitMain(java.util.function.BooleanSupplier done) {
        long until = System.currentTimeMillis() + 120000; // other threads answer: a busy machine is waited for too
        idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the app signed in from its launcher; returns the main window it starts (no activity left queued). */
    public static FragmentActivity openMainWindow() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        idle();
        Intent main = nextStarted();
        assertNotNull("main window started", main);
        FragmentActivity activity = (FragmentActivity) start(main);
        while (nextStarted() != null) { }
        return activity;
    }

    /** Starts the activity an intent names, as Android would. */
    public static android.app.Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<android.app.Activity> cls = (Class<android.app.Activity>) Class.forName(intent.getComponent().getClassName());
            android.app.Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The fragment of that class the stack activity shows, or null. */
    static <T extends Fragment> T shown(MXStackActivity stack, Class<T> type) {
        for (Fragment f : stack.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * From the main window: a new workspace (from the flow library), opened from Chats on its meetings page (Tab meet);
     * returns the workspace's window. The members' accounts are invited to it.
     */
    public static android.app.Activity openWorkspaceMeetings(android.app.Activity main, String name, String... members) {
        org.robolectric.shadows.ShadowChoreographer.setPaused(false); // lists lay out on frames; no meeting runs yet
        app.model2.UserBinder flow = com.belrazo.binder.ui.flowlibrary.FlowJobs.createFromLibrary(main, 1, name);
        for (String member : members) {
            com.belrazo.binder.ui.freemium.WorkspaceJobs.invite(flow, member);
        }
        android.app.Activity project = com.belrazo.binder.ui.workflow.FlowStepJobs.openFromChats(main, name);
        ((com.google.android.material.tabs.TabLayout) project.findViewById(com.belrazo.mepwl.R.id.tabs)).getTabAt(2).view.performClick();
        idle();
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        return project;
    }

    /** A new workspace's meetings page (opened from Chats): add -> Schedule; returns the scheduler's page. */
    public static SchedulerFragment openScheduler(android.app.Activity main) {
        android.app.Activity project = openWorkspaceMeetings(main, "Team " + System.nanoTime());
        project.findViewById(com.belrazo.mepwl.R.id.btn_add_meet).performClick();
        idle();
        com.belrazo.mepsdk.timeline.HomeTestUtil.choosePopupItem(0); // Schedule
        Intent[] opened = new Intent[1];
        awaitMain(() -> (opened[0] = nextStarted()) != null);
        MXStackActivity stack = Robolectric.buildActivity(MXStackActivity.class, opened[0]).setup().get();
        idle();
        SchedulerFragment page = shown(stack, SchedulerFragment.class);
        assertNotNull("scheduling screen shown", page);
        return page;
    }

    /** On the scheduler: its invite row, the picker, a tap on each name shown there, Invite. */
    static void pickInvitees(SchedulerFragment page, String... names) {
        page.requireView().findViewById(com.belrazo.mepwl.R.id.btn_invite).performClick();
        idle();
        Intent pick = nextStarted();
        android.app.Activity picker = start(pick);
        for (String name : names) {
            com.belrazo.mepsdk.timeline.HomeTestUtil.tapRow(picker, name);
        }
        picker.findViewById(com.belrazo.mepwl.R.id.btn_invite_confirm).performClick();
        idle();
        shadowOf(page.requireActivity()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /**
     * The host's job: a new workspace's meetings page, add -> Schedule, the typed topic, the invitees (names shown in
     * the picker) picked on the scheduler, Schedule.
     */
    public static void scheduleFromWorkspace(android.app.Activity main, String topic, String... invitees) {
        boolean paused = org.robolectric.shadows.ShadowChoreographer.isPaused(); // only a meeting test holds the frames
        SchedulerFragment page = openScheduler(main);
        ((android.widget.EditText) page.requireView().findViewById(com.belrazo.mepwl.R.id.et_meet_name)).setText(topic);
        if (invitees.length > 0) {
            pickInvitees(page, invitees);
        }
        tapSchedule(page);
        while (nextStarted() != null) { }
        awaitMain(() -> myMeetTopics().contains(topic));
        org.robolectric.shadows.ShadowChoreographer.setPaused(paused);
    }

    /** Taps the meeting's row in the main window's calendar tab; returns the details page it opens. */
    public static android.app.Activity openFromCalendar(FragmentActivity main, String topic) {
        android.view.View row = calendarRow(main, topic);
        assertNotNull("in the calendar: " + topic, row);
        row.performClick();
        idle();
        Intent details = nextStarted();
        assertNotNull("details page started", details);
        return start(details);
    }

    /** On the scheduler: its Security row, then that option (its view id) on the options screen it opens. */
    public static void pickSecurity(SchedulerFragment page, int option) {
        page.requireView().findViewById(com.belrazo.mepwl.R.id.security_layout).performClick();
        idle();
        Intent security = nextStarted();
        assertNotNull("security options started", security);
        android.app.Activity options = start(security);
        options.findViewById(option).performClick();
        idle();
        shadowOf(page.requireActivity()).receiveResult(security, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        idle();
    }

    /**
     * The host's job: a new workspace's meetings page, add -> Schedule, the typed topic, a Security option (its view
     * id; 0: none), Schedule; then Start on its calendar row. Returns the live meeting screen.
     */
    public static android.app.Activity startScheduled(FragmentActivity main, String topic, int securityOption) {
        SchedulerFragment page = openScheduler(main);
        if (securityOption != 0) {
            pickSecurity(page, securityOption);
        }
        ((android.widget.EditText) page.requireView().findViewById(com.belrazo.mepwl.R.id.et_meet_name)).setText(topic);
        tapSchedule(page);
        while (nextStarted() != null) { }
        awaitMain(() -> myMeetTopics().contains(topic));
        return joinFromCalendar(main, topic);
    }

    /** Taps the meeting's Start / Join on its row in the main window's calendar tab; returns the live meeting screen. */
    public static android.app.Activity joinFromCalendar(FragmentActivity main, String topic) {
        while (nextStarted() != null) { }
        android.view.View row = calendarRow(main, topic);
        assertNotNull("in the calendar: " + topic, row);
        row.findViewById(com.belrazo.mepwl.R.id.actionButton).performClick();
        return start(liveStarted());
    }

    /** The live meeting screen the app starts once the server has answered the meeting's start (within 5 s). */
    public static Intent liveStarted() {
        Intent[] live = new Intent[1];
        awaitMain(() -> {
            for (Intent next = nextStarted(); next != null && live[0] == null; next = nextStarted()) {
                if (next.getComponent().getClassName().equals(com.belrazo.binder.ui.meet.LiveMeetActivity.class.getName())) {
                    live[0] = next;
                }
            }
            return live[0] != null;
        });
        assertNotNull("live meeting screen started", live[0]);
        return live[0];
    }

    /** The workspace's meetings page: add -> Call now; returns the meet-now screen's window. */
    public static MXStackActivity tapCallNow(android.app.Activity project) {
        android.view.View add = project.findViewById(com.belrazo.mepwl.R.id.btn_add_meet);
        org.junit.Assert.assertTrue("add shown", add.isShown());
        add.performClick();
        idle();
        com.belrazo.mepsdk.timeline.HomeTestUtil.choosePopupItem(1); // Call now
        Intent callNow = nextStarted();
        assertNotNull("meet-now screen started", callNow);
        MXStackActivity stack = Robolectric.buildActivity(MXStackActivity.class, callNow).setup().get();
        idle();
        return stack;
    }

    /**
     * Taps a date row of a meeting editor and answers its two pickers (date, then time) with the
     * given moment, as the pickers' OK buttons report it.
     */
    static void pickDateTime(Fragment page, int rowId, java.util.Calendar when) {
        page.requireView().findViewById(rowId).performClick();
        idle();
        androidx.fragment.app.FragmentManager fm = page.getParentFragmentManager();
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog date =
                (com.wdullaer.materialdatetimepicker.date.DatePickerDialog) fm.findFragmentByTag("Datepickerdialog");
        assertNotNull("date picker shown", date);
        date.getOnDateSetListener().onDateSet(date, when.get(java.util.Calendar.YEAR),
                when.get(java.util.Calendar.MONTH), when.get(java.util.Calendar.DAY_OF_MONTH));
        date.dismiss();
        idle();
        com.wdullaer.materialdatetimepicker.time.TimePickerDialog time =
                (com.wdullaer.materialdatetimepicker.time.TimePickerDialog) fm.findFragmentByTag("Timepickerdialog");
        assertNotNull("time picker shown", time);
        time.getOnTimeSetListener().onTimeSet(time, when.get(java.util.Calendar.HOUR_OF_DAY),
                when.get(java.util.Calendar.MINUTE), 0);
        time.dismiss();
        idle();
    }

    /** Taps the scheduling screen's toolbar action (Schedule / Save). */
    public static void tapSchedule(Fragment page) {
        androidx.appcompat.widget.Toolbar toolbar = page.requireView().findViewById(com.belrazo.mepwl.R.id.toolbar);
        toolbar.getMenu().findItem(com.belrazo.mepwl.R.id.menu_schedule).getActionView()
                .findViewById(com.belrazo.mepwl.R.id.btn_action).performClick();
        idle();
    }

    /** The meetings the stand-in server lists for the signed-in user. */
    static java.util.List<app.model2.UserBinder> myMeets() {
        java.util.List<app.model2.UserBinder> meets = new java.util.ArrayList<>();
        new app.interactor.UserMeetsInteractor().fetchMeetingList(
                new app.interactor.ResultCallback<java.util.Collection<app.model2.UserBinder>>() {
                    @Override
                    public void onCompleted(java.util.Collection<app.model2.UserBinder> result) {
                        meets.addAll(result);
                    }

                    @Override
                    public void onError(int code, String message) {
                        throw new AssertionError(message);
                    }
                });
        idle();
        return meets;
    }

    /** The signed-in user's meeting with that topic, as the server lists it. */
    public static app.model2.UserBinder meet(String topic) {
        for (app.model2.UserBinder meet : myMeets()) {
            if (topic.equals(meet.getTopic())) {
                return meet;
            }
        }
        throw new AssertionError("not in my meetings: " + topic);
    }

    /** The topics of {@link #myMeets()}. */
    static java.util.List<String> myMeetTopics() {
        java.util.List<String> topics = new java.util.ArrayList<>();
        for (app.model2.UserBinder b : myMeets()) {
            topics.add(b.getTopic());
        }
        return topics;
    }

    /** Taps the details page's edit button (the header's secondary action); returns the editor's window. */
    static android.app.Activity openEditor(android.app.Activity details) {
        android.view.View edit = details.findViewById(com.belrazo.mepwl.R.id.secondary_button);
        org.junit.Assert.assertEquals("edit shown", android.view.View.VISIBLE, edit.getVisibility());
        edit.performClick();
        idle();
        Intent editor = nextStarted();
        assertNotNull("editor started", editor);
        return start(editor);
    }

    /** Taps the meeting editor's toolbar action (save). */
    static void tapSave(android.app.Activity editor) {
        androidx.appcompat.widget.Toolbar toolbar = editor.findViewById(com.belrazo.mepwl.R.id.toolbar);
        toolbar.getMenu().findItem(com.belrazo.mepwl.R.id.menu_done).getActionView()
                .findViewById(com.belrazo.mepwl.R.id.action_button).performClick();
        idle();
    }
}
