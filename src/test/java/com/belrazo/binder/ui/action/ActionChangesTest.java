/*
 * Robolectric tests of changing actions through the ActionFlows helpers: editing an action and a
 * file request from its details page, reopening and approving an approval again, removing an
 * action, and keeping a to-do's reminder. Every test signs accounts up with ChatTestUtil, and most
 * then build a workspace and create actions in it. Details pages are opened from the chat, and
 * their menu items are triggered by id. Edits go through the editor Intent the details page
 * starts, which ActionFlows previews and sends. Results are checked on screen through collected
 * view texts, and in the flow's steps loaded back with FlowStepJobs.load. Opened activities are
 * added to the ShownActivities rule.
 */
package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.workflow.FlowStepJobs;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * An action edited from its details (its own values shown, the same action changed); a reopened approval
 * approved again; Remove action takes a step out of the workspace (and from its assignees); a to-do's reminder is kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionChangesTest {
    @Rule
    public final ShownActivities shown = new ShownActivities();

    @Test
    public void anActionEditedTwiceShowsItsNewNameAndAssignee() {
        String bob = ChatTestUtil.signUp("Bob");
        String cleo = ChatTestUtil.signUp("Cleo");
        ChatTestUtil.signUp("Tina");
        // Both Bob and Cleo are members, so either can be the assignee in the edits below.
        UserBinder flow = ActionFlows.workspace("Deals", bob, cleo);
        ActionFlows.create(flow, 10, null, "Approve budget", bob);
        // Each row holds the current name, the new name, the new assignee's account and the name
        // the details page must show; the second row starts from the first row's result, so their
        // order matters.
        String[][] edits = {{"Approve budget", "Approve the new budget", cleo, "Cleo Tester"},
                {"Approve the new budget", "Approve the last budget", bob, "Bob Tester"}};
        for (String[] edit : edits) {
            Activity details = ActionFlows.openFromChat(flow, edit[0]);
            // clickMenuItem triggers the item by id without opening the menu.
            shadowOf(details).clickMenuItem(1037); // Edit
            ActionFlows.confirm(); // "The action must be reopened": Next
            // The editor is only a started Intent; the details page is finished so the next
            // openFromChat builds a fresh one.
            Intent editor = shadowOf(details).getNextStartedActivity();
            details.finish();
            // The lambda checks the editor's first page before anything is sent, edit[2] is passed
            // through as the assignee, and send is given the same 10 that create used.
            ActionFlows.send(ActionFlows.preview(editor, flow, edit[1], false, a -> {
                View first = ActionFlows.current(a).requireView(); // the action's own due date shows (its name is typed over)
                assertFalse(((TextView) first.findViewById(mep.R.id.action_due_date)).getText().toString().isEmpty());
            }, edit[2]), 10);
            // Opening by the new name only works if the rename reached the chat.
            Activity changed = ActionFlows.openFromChat(flow, edit[1]);
            shown.add(changed);
            ActionJobs.shot(changed, "i65-edited-" + edit[2].substring(0, 3));
            List<String> texts = ChatTestUtil.texts(changed.getWindow().getDecorView());
            // The new name must be a whole text, while the assignee's display name may appear
            // inside any text.
            assertTrue(texts.toString(), texts.contains(edit[1]) && texts.toString().contains(edit[3]));
        }
        // The server's steps hold only the last name, so each edit replaced the action instead of
        // adding one.
        List<String> steps = actionTitles(flow);
        assertTrue(steps.toString(), steps.contains("Approve the last budget") && !steps.contains("Approve budget")
                && !steps.contains("Approve the new budget"));
    }

    /** A file request edited (a new name, then a new uploader) keeps its uploader and reviewer and opens from the steps list. */
    @Test
    public void aFileRequestEditedKeepsItsUploaderAndReviewer() {
        String bob = ChatTestUtil.signUp("Bob");
        String cleo = ChatTestUtil.signUp("Cleo");
        String dan = ChatTestUtil.signUp("Dan");
        ChatTestUtil.signUp("Tina");
        UserBinder flow = ActionFlows.workspace("Taxes", bob, cleo, dan);
        ActionFlows.create(flow, 30, null, "Send tax forms", bob, cleo); // an uploader and a reviewer
        // The first row has three entries and the second four, so the optional fourth entry is the
        // new uploader's account.
        String[][] edits = {{"Send tax forms", "Send the tax forms", "Bob Tester"}, {"Send the tax forms", "Send the last forms", "Dan Tester", dan}};
        for (String[] edit : edits) {
            Activity details = ActionFlows.openFromChat(flow, edit[0]);
            shadowOf(details).clickMenuItem(1037); // Edit
            ActionFlows.confirm();
            Intent editor = shadowOf(details).getNextStartedActivity();
            details.finish();
            ActionFlows.send(ActionFlows.preview(editor, flow, edit[1], false, null,
                    java.util.Arrays.copyOfRange(edit, 3, edit.length)), 30);
            Activity changed = ActionFlows.openFromChat(flow, edit[1]); // its row in the steps list
            shown.add(changed);
            ActionJobs.shot(changed, "i74-file-request-" + edit[2].substring(0, 3));
            String texts = ChatTestUtil.texts(changed.getWindow().getDecorView()).toString();
            // The reviewer must still show after both edits, and no role may be left unassigned.
            assertTrue(texts, texts.contains(edit[1]) && texts.contains(edit[2]) && texts.contains("Cleo Tester") && !texts.contains("Unassigned"));
        }
    }

    @Test
    public void theEditorShowsTheActionsOwnValues() {
        String bob = ChatTestUtil.signUp("Bob");
        ChatTestUtil.signUp("Tina");
        UserBinder flow = ActionFlows.workspace("Deals", bob);
        ActionFlows.create(flow, 10, null, "Approve budget", bob);
        Activity details = ActionFlows.openFromChat(flow, "Approve budget");
        shown.add(details);
        shadowOf(details).clickMenuItem(1037);
        ActionFlows.confirm();
        // The editor is built directly here, not through preview, so its first page can be read
        // before anything is typed.
        NewActionActivity editor = Robolectric.buildActivity(NewActionActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        shown.add(editor);
        View first = ActionFlows.current(editor).requireView();
        ActionJobs.shot(editor, "i65-editor");
        assertEquals("Approve budget", ((EditText) first.findViewById(mep.R.id.action_name)).getText().toString());
        assertFalse(((TextView) first.findViewById(mep.R.id.action_due_date)).getText().toString().isEmpty());
        // Next moves the editor on to its assignee page.
        shadowOf(editor).clickMenuItem(mep.R.id.action_menu_next);
        ActionJobs.idle();
        ActionJobs.shot(editor, "i65-editor-assignee");
        assertTrue(ChatTestUtil.texts(ActionFlows.current(editor).requireView()).toString().contains("Bob Tester"));
    }

    @Test
    public void aReopenedApprovalIsApprovedAgain() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        UserBinder flow = ActionFlows.workspace("Deals", bob);
        ActionFlows.create(flow, 10, null, "Approve budget", bob);
        // Bob, the assignee, approves first so that there is something to reopen.
        ChatTestUtil.signIn(bob);
        approve(flow);

        ChatTestUtil.signIn(tina);
        ChatsetTestUtil.makeInternal(); // in a flow only internal users reopen (canReopen)
        Activity tinas = ActionFlows.openFromChat(flow, "Approve budget");
        shadowOf(tinas).clickMenuItem(1026); // Reopen
        ActionJobs.idle();
        // Tina's page is finished before the account switch.
        tinas.finish();

        ChatTestUtil.signIn(bob);
        Activity again = approve(flow);
        ActionJobs.shot(again, "i65-approved-again");
        // "Completed" must be a whole text on the page after the second approval.
        assertTrue(ChatTestUtil.texts(again.getWindow().getDecorView()).contains("Completed"));
    }

    /** The signed-in assignee opens the approval and taps its Approve (shown, enabled): the page that shows it done. */
    private Activity approve(UserBinder flow) {
        Activity details = ActionFlows.openFromChat(flow, "Approve budget");
        shown.add(details);
        // The button is found by its label within the page's decor view.
        View approve = ActionFlows.button(details.getWindow().getDecorView(), "Approve");
        // The message is shown when the button is disabled.
        assertTrue("Approve is grey", approve.isEnabled());
        FlowJobs.tap(approve);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the page shows the result badge for 3 s
        return details;
    }

    /** Remove action (its details page's menu) takes the action from the steps and from its assignees. */
    @Test
    public void removeActionTakesTheStepsOut() {
        String bob = ChatTestUtil.signUp("Bob");
        String cleo = ChatTestUtil.signUp("Cleo");
        String tina = ChatTestUtil.signUp("Tina");
        // The nanoTime suffix makes the workspace name unique, so opening it by name later finds
        // this one.
        UserBinder flow = ActionFlows.workspace("Deals " + System.nanoTime(), bob, cleo);
        ActionFlows.create(flow, 10, null, "Approve budget", bob);
        ActionFlows.create(flow, 30, null, "Send tax forms", bob, cleo); // an uploader and a reviewer
        Activity details = ActionFlows.openFromChat(flow, "Send tax forms");
        shown.add(details);
        // The item is chosen from the toolbar's overflow menu, not by clickMenuItem.
        HomeTestUtil.chooseOverflowItem(details.findViewById(ViewIds2.toolbar), 1038); // Remove action
        SdkClient.getInstance().clearSession();
        Activity window = SignInSteps.signInToMainWindow(tina, "Secret123!");
        shown.add(window);
        Activity screen = FlowStepJobs.openFromChats(window, flow.getName());
        shown.add(screen);
        ActionJobs.shot(screen, "i85-step-removed");
        String pane = FlowJobs.shown(screen.getWindow().getDecorView());
        // The other action must stay in the pane while the removed one is gone.
        assertTrue(pane, pane.contains("Approve budget") && !pane.contains("Send tax forms"));
        List<String> steps = actionTitles(flow);
        assertTrue(steps.toString(), steps.contains("Approve budget") && !steps.contains("Send tax forms"));

        // Cleo comes before Bob, so the loop ends signed in as Bob, which the approve call after
        // it needs.
        for (String who : new String[]{cleo, bob}) { // each assignee's dashboard count and My actions
            SdkClient.getInstance().clearSession();
            window = SignInSteps.signInToMainWindow(who, "Secret123!");
            shown.add(window);
            // The account text before its first non-word character serves as a short name for the
            // screenshot.
            ActionJobs.shot(window, "i85-dashboard-" + who.split("\\W")[0]);
            View card = window.findViewById(ViewIds2.summary_card);
            // The summary card must show for Bob, who still has Approve budget, and not for Cleo,
            // whose only action was the removed one.
            assertEquals(bob.equals(who), card.isShown());
            if (bob.equals(who)) {
                // replaceAll("\\D", "") strips non-digits, so a label such as "1 action" compares
                // as "1".
                assertEquals("1", ((TextView) window.findViewById(ViewIds2.summary_count)).getText().toString().replaceAll("\\D", ""));
                HomeTestUtil.tapAround(card);
                // Tapping the card starts My actions as an MXStackActivity, built here from the
                // started Intent.
                Activity mine = Robolectric.buildActivity(MXStackActivity.class, ChatTestUtil.nextStarted()).setup().get();
                shown.add(mine);
                SignInSteps.idle();
                ActionJobs.shot(mine, "i85-my-actions");
                List<String> texts = ChatTestUtil.texts(mine.getWindow().getDecorView());
                assertTrue(texts.toString(), texts.contains("Approve budget") && !texts.contains("Send tax forms"));
            }
        }
        Activity approved = approve(flow); // the other action is still Bob's to complete
        ActionJobs.shot(approved, "i85-other-approved");
        assertTrue(ChatTestUtil.texts(approved.getWindow().getDecorView()).contains("Completed"));
    }

    @Test
    public void aToDosReminderIsKept() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        for (int day : new int[]{3, 5}) { // each in a chat of its own, so its row shows
            String todo = "Buy paper in " + day + " days";
            // The nanoTime suffix keeps each loop's chat name unique.
            String name = "Office " + day + " " + System.nanoTime();
            UserBinder chat = ChatTestUtil.createChat(name, bob);
            SdkClient.getInstance().clearSession();
            // openFromChats from ActionFromMessageTest signs Tina in and opens the chat by its
            // name.
            Activity tinas = ActionFromMessageTest.openFromChats(tina, name);
            shown.add(tinas);
            ((EditText) tinas.findViewById(ViewIds2.et_message)).setText("Paper for " + day + " days");
            tinas.findViewById(ViewIds2.btn_send).performClick();
            SignInSteps.idle();
            // A long press on the sent message brings up the popup that offers the new to-do.
            ChatsetTestUtil.findText(tinas.getWindow().getDecorView(), "Paper for " + day + " days").performLongClick();
            SignInSteps.idle();
            HomeTestUtil.choosePopupItem(104); // new to-do
            // createFrom takes the started editor Intent, the chat, 79, the title and a lambda
            // that sets the reminder; Bob is the assignee.
            ActionFlows.createFrom(SignInSteps.nextStarted(), chat, 79, todo, a -> remindMe(a, day, "i65-reminder-" + day), bob);
            SignInSteps.idle();

            // the to-do's reminder in the chat (its row's menu): the picker opens on the reminder's day
            ActionFlows.row(tinas, todo).findViewById(ViewIds2.rootView).performLongClick();
            SignInSteps.idle();
            // The popup item chosen must open the REMIND_DATE_PICKER fragment looked up next.
            HomeTestUtil.choosePopupItem(165);
            // The picker may sit in a child fragment manager of the chat page, so shownFragment
            // searches recursively.
            DatePickerDialog picker = (DatePickerDialog) shownFragment(((androidx.fragment.app.FragmentActivity) tinas)
                    .getSupportFragmentManager(), "REMIND_DATE_PICKER");
            SignInSteps.screenshot(picker.requireDialog().getWindow().getDecorView(), "i65-reminder-kept-" + day);
            // Only the day of month is compared; for example, if today is the 30th of a 31-day
            // month, inDays(3) is the 2nd and only 2 is checked.
            assertEquals(inDays(day).get(Calendar.DAY_OF_MONTH), picker.getSelectedDay().getDay());
        }
    }

    /** Additional options -> Remind me -> a day this many days ahead (tapped in the date picker), OK, then the time's OK. */
    private static void remindMe(NewActionActivity a, int days, String shot) {
        View first = ActionFlows.current(a).requireView();
        // Additional options must be expanded before the remind-me field can be tapped.
        FlowJobs.tap(first.findViewById(mep.R.id.action_additional_options));
        ActionJobs.idle();
        FlowJobs.tap(a.findViewById(ViewIds2.et_remind_me));
        ActionJobs.idle();
        // Tapping the field shows the date picker as a fragment under this tag.
        DatePickerDialog date = (DatePickerDialog) a.getSupportFragmentManager().findFragmentByTag("REMIND_DATE_PICKER");
        Calendar day = inDays(days);
        // The day is selected by calling the picker directly with the year, month and day fields
        // of the Calendar.
        date.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirming the date opens the time picker under a different tag, which the next
        // statement confirms.
        date.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        ActionJobs.idle();
        ((TimePickerDialog) a.getSupportFragmentManager().findFragmentByTag("REMIND_TIME_PICKER_DLG")).getView()
                .findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        ActionJobs.idle();
        ActionJobs.shot(a, shot);
        // A non-empty remind-me field shows that a reminder was set before the to-do is created.
        String shown = ((TextView) a.findViewById(ViewIds2.et_remind_me)).getText().toString();
        assertFalse(shown, shown.isEmpty());
    }

    /** The titles of the workspace's steps' actions, as the server holds them. */
    private static List<String> actionTitles(UserBinder flow) {
        List<String> titles = new java.util.ArrayList<>();
        // Titles come from the filtered steps of the workflow reloaded by FlowStepJobs.load, each
        // step's base object title.
        for (app.model2.WorkflowStep step : FlowStepJobs.load(flow).getWorkflow().getFilteredSteps()) {
            titles.add(step.getBaseObjectTitle());
        }
        return titles;
    }

    /** The fragment of this tag in the manager or a child manager of its fragments (the chat page's pickers), or null. */
    private static androidx.fragment.app.Fragment shownFragment(androidx.fragment.app.FragmentManager manager, String tag) {
        // The manager's own lookup comes first, and the ternary recurses into child managers only
        // while nothing has been found; a match at any depth stops further searching.
        androidx.fragment.app.Fragment found = manager.findFragmentByTag(tag);
        for (androidx.fragment.app.Fragment f : manager.getFragments()) {
            found = found != null ? found : shownFragment(f.getChildFragmentManager(), tag);
        }
        return found;
    }

    /**
     * Built from the current clock, so reminder days are relative to when the test runs.
     */
    private static Calendar inDays(int days) {
        Calendar day = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls the month and year over as needed.
        day.add(Calendar.DAY_OF_YEAR, days);
        return day;
    }
}
