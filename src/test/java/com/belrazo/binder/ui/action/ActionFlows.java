package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.model2.UserBinder;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import contact.ContactInfo;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Steps of the action tests: a workspace, an action made in it from the launcher (its add-step screen), its row and details. */
public final class ActionFlows {
    private ActionFlows() {
    }

    static Fragment current(NewActionActivity a) {
        ActionJobs.idle();
        return a.getSupportFragmentManager().findFragmentById(binder.R.id.fragment_container);
    }

    /** The kinds the add-step screen's rows open (AddStepFragment, no content library), in their order; 78 is Jumio's. */
    private static final java.util.List<Integer> ROW_KINDS = java.util.Arrays.asList(10, 20, 30, 40, 200, 79, 78);

    /** A workspace (flow) of the signed-in user, made from the org's first flow template, with these members invited. */
    public static UserBinder workspace(String name, String... members) {
        UserBinder flow = com.belrazo.binder.ui.flowlibrary.FlowJobs.newFlowFromTemplate(name);
        for (String member : members) {
            com.belrazo.binder.ui.freemium.WorkspaceJobs.invite(flow, member);
        }
        return flow;
    }

    /**
     * The signed-in user makes an action in the workspace from the launcher: its Chats row, Edit, the kind's add-step row, then
     * the screens (a due date picked). The only 78 the screen offers is Jumio's (service).
     */
    public static void create(UserBinder flow, int type, Class<?> service, String title, String... assignees) {
        createFrom(newAction(flow, type), flow, type, title, true, null, assignees);
    }

    /** As create, with onFirstScreen (may be null) run on the first screen once its name and due date are in. */
    static void create(UserBinder flow, int type, String title, java.util.function.Consumer<NewActionActivity> onFirstScreen,
                       String... assignees) {
        createFrom(newAction(flow, type), flow, type, title, true, onFirstScreen, assignees);
    }

    /** Runs the screens of NewActionActivity started with this intent (the app's own): name, due date, assignees, send. */
    public static void createFrom(Intent intent, UserBinder chat, int type, String title, String... assignees) {
        createFrom(intent, chat, type, title, true, null, assignees);
    }

    /** As createFrom; onFirstScreen (may be null) runs on the first screen once its name and due date are in. */
    static void createFrom(Intent intent, UserBinder chat, int type, String title,
                           java.util.function.Consumer<NewActionActivity> onFirstScreen, String... assignees) {
        createFrom(intent, chat, type, title, true, onFirstScreen, assignees);
    }

    /** An action of the workspace with no due date picked (the first screen allows that). */
    static void createWithoutDueDate(UserBinder flow, int type, String title, String... assignees) {
        createFrom(newAction(flow, type), flow, type, title, false, null, assignees);
    }

    /** The add-step row of this kind tapped (tapAddStepRow): what it starts. */
    static Intent newAction(UserBinder flow, int type) {
        Activity[] open = tapAddStepRow(flow, ROW_KINDS.indexOf(type));
        Intent started = com.belrazo.mepwl.SignInSteps.nextStarted();
        for (Activity a : open) {
            a.finish();
        }
        ActionJobs.idle();
        return started;
    }

    /** The app opened from the launcher by the signed-in user (the tests' password), the workspace's row on Chats (past its welcome page), Edit, the add-step row at this index: the screens left open (add-step, workspace, main window). */
    private static Activity[] tapAddStepRow(UserBinder flow, int row) {
        String me = app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail();
        app.client.SdkClient.getInstance().clearSession();
        Activity window = com.belrazo.mepwl.SignInSteps.signInToMainWindow(me, "Secret123!");
        Activity project = pastWelcome(com.belrazo.binder.ui.workflow.FlowStepJobs.openFromChats(window, flow.getName()));
        shadowOf(project).clickMenuItem(app.res.ViewIds2.menu_edit);
        androidx.fragment.app.FragmentActivity add = (androidx.fragment.app.FragmentActivity)
                com.belrazo.binder.ui.workflow.FlowStepJobs.showStarted(com.belrazo.mepwl.SignInSteps.nextStarted());
        ViewGroup rows = (ViewGroup) add.getSupportFragmentManager().findFragmentById(app.res.ViewIds2.fragment_container).requireView();
        rows.getChildAt(row).performClick();
        ActionJobs.idle();
        return new Activity[]{add, project, window};
    }

    /** The add-step screen's step types with the content library on (an internal user of an org that has it), in their order. */
    private static final java.util.List<Integer> LIBRARY_ROW_TYPES = java.util.Arrays.asList(40, 41, 30, 31, 20, 50, 60, 74, 73, 70, 1000);

    /**
     * As newAction, for an internal user (the content library on): Edit, the step type's row, then on the library's page
     * (ContentLibraryListFragment2) the template row of this title, and a form template's preview Next: what it starts.
     */
    static Intent fromLibrary(UserBinder flow, int stepType, String template) {
        Activity[] open = tapAddStepRow(flow, LIBRARY_ROW_TYPES.indexOf(stepType));
        Activity library = com.belrazo.binder.ui.workflow.FlowStepJobs.showStarted(com.belrazo.mepwl.SignInSteps.nextStarted());
        ActionJobs.shot(library, "library-" + stepType);
        com.belrazo.binder.ui.workflow.FlowStepJobs.row((RecyclerView) library.findViewById(app.res.ViewIds2.recyclerView), template).performClick();
        ActionJobs.idle();
        Intent started = com.belrazo.mepwl.SignInSteps.nextStarted();
        if (com.belrazo.binder.ui.form.FormActivity.class.getName().equals(started.getComponent().getClassName())) {
            Activity preview = com.belrazo.binder.ui.workflow.FlowStepJobs.showStarted(started);
            ActionJobs.shot(preview, "library-form-preview");
            button(preview.getWindow().getDecorView(), "Next").performClick();
            ActionJobs.idle();
            started = com.belrazo.mepwl.SignInSteps.nextStarted();
        }
        library.finish();
        for (Activity a : open) {
            a.finish();
        }
        ActionJobs.idle();
        return started;
    }

    /** The workspace screen: past the flow's welcome page (Continue), which an internal member sees while it has no messages. */
    static Activity pastWelcome(Activity screen) {
        if (!(screen instanceof com.belrazo.mepsdk.chat.FlowWelcomeActivity)) {
            return screen;
        }
        button(screen.getWindow().getDecorView(), "Continue").performClick();
        ActionJobs.idle();
        return com.belrazo.binder.ui.workflow.FlowStepJobs.showStarted(com.belrazo.mepwl.SignInSteps.nextStarted());
    }

    private static void createFrom(Intent intent, UserBinder chat, int type, String title, boolean dueDate,
                                   java.util.function.Consumer<NewActionActivity> onFirstScreen, String... assignees) {
        send(preview(intent, chat, title, dueDate, onFirstScreen, assignees), type);
    }

    /**
     * The screens of NewActionActivity started with this intent (the app's own) up to its preview page: name, due date (if
     * dueDate), onFirstScreen (may be null), Next, the assignees, Next (a meet request's inputs page, Next). The preview shows.
     */
    static org.robolectric.android.controller.ActivityController<NewActionActivity> preview(Intent intent, UserBinder chat,
            String title, boolean dueDate, java.util.function.Consumer<NewActionActivity> onFirstScreen, String... assignees) {
        org.robolectric.android.controller.ActivityController<NewActionActivity> screen =
                Robolectric.buildActivity(NewActionActivity.class, intent).setup();
        NewActionActivity a = screen.get();
        View first = current(a).getView();
        ((EditText) first.findViewById(mep.R.id.action_name)).setText(title);
        if (dueDate) {
            pickDueDate(a, first);
        }
        if (onFirstScreen != null) {
            onFirstScreen.accept(a);
        }
        shadowOf(a).clickMenuItem(mep.R.id.action_menu_next);

        RecyclerView roles = current(a).getView().findViewById(binder.R.id.action_assignees_role_list);
        for (int i = 0; i < assignees.length; i++) {
            roles.measure(0, 0);
            roles.layout(0, 0, 1000, 1000);
            com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(roles.getChildAt(i).findViewById(binder.R.id.layout_select));
            Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
            Intent picked = new Intent().putExtra("contact", ContactInfo.fromUserObject(ActionJobs.member(chat.getBoardId(), assignees[i])))
                    .putExtra("is_board_member", true);
            shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, picked);
            ActionJobs.idle();
        }
        roles.requestLayout(); // at the screen's width again
        com.belrazo.mepwl.SignInSteps.screenshot(a, "assignees-" + title.replaceAll("\\W+", "_"));
        tapToolbarAction(a, 831); // the assignees page's Next
        if (current(a) instanceof app.scheduler.SchedulerFragment) {
            schedulerNext(a, title); // a meet request's inputs page comes before the preview
        }
        View page = current(a).requireView();
        assertTrue("the preview page is not on the screen", current(a) instanceof ActionPreviewFragment && page.isShown()
                && page.getLeft() == 0 && page.getWidth() == a.getWindow().getDecorView().getWidth());
        return screen;
    }

    /** The preview page's Send (its toolbar's action): the action is sent and the screen closes. */
    static void send(org.robolectric.android.controller.ActivityController<NewActionActivity> screen, int type) {
        NewActionActivity a = screen.get();
        tapToolbarAction(a, binder.R.id.menu_send);
        assertTrue("kind " + type + " not sent", a.isFinishing());
        screen.pause().stop().destroy(); // closed, as Android does once it finishes (its temporary board goes)
        ActionJobs.idle();
    }

    /** Taps the shown action view of the screen's toolbar item with this id (Next, Send). */
    public static void tapToolbarAction(NewActionActivity a, int id) {
        ActionJobs.idle();
        android.view.MenuItem item = ((androidx.appcompat.widget.Toolbar) a.findViewById(binder.R.id.toolbar)).getMenu().findItem(id);
        View action = item == null ? null : item.getActionView();
        assertTrue("no toolbar action " + item + " shown", action != null && action.isShown() && action.getWidth() > 0);
        action.performClick();
        ActionJobs.idle();
    }

    /** Taps the first screen's due date and takes the date and time the pickers offer. */
    public static void pickDueDate(androidx.fragment.app.FragmentActivity a, View first) {
        first.findViewById(mep.R.id.action_due_date).performClick();
        ActionJobs.idle();
        ((DatePickerDialog) a.getSupportFragmentManager().findFragmentByTag("DUE_DATE_PICKER")).getView()
                .findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        ActionJobs.idle();
        ((TimePickerDialog) a.getSupportFragmentManager().findFragmentByTag("REMIND_TIME_PICKER_DLG")).getView()
                .findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        ActionJobs.idle();
    }

    /** A new meet request's inputs page (SchedulerFragment): the topic typed, then its Next (the toolbar's action view). */
    static void schedulerNext(NewActionActivity a, String topic) {
        ((EditText) current(a).getView().findViewById(app.res.ViewIds2.pz)).setText(topic);
        ActionJobs.idle();
        View next = find(a.getWindow().getDecorView(), com.belrazo.binder.ui.widget.ActionTextView.class);
        if (next == null) {
            throw new AssertionError("no Next on the meet request's inputs page");
        }
        next.performClick();
        ActionJobs.idle();
    }

    private static View find(View v, Class<?> type) {
        if (type.isInstance(v) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown row of this action title: on a workspace screen, in its steps pane; else in the chat's list (its subtitle). */
    public static View row(Activity chat, String title) {
        androidx.fragment.app.Fragment steps = ((androidx.fragment.app.FragmentActivity) chat).getSupportFragmentManager()
                .findFragmentById(app.res.ViewIds2.ws_container);
        if (steps != null) {
            return com.belrazo.binder.ui.workflow.FlowStepJobs.row((RecyclerView) steps.requireView(), title);
        }
        ListView list = findList(chat.getWindow().getDecorView());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView subtitle = list.getChildAt(i).findViewById(app.res.ViewIds2.subtitleText);
            if (subtitle != null && title.contentEquals(subtitle.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The shown button with this text under v, or null. */
    public static View button(View v, String text) {
        if (v instanceof Button && v.isShown() && text.contentEquals(((Button) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Taps the positive button of the dialog shown last. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActionJobs.idle();
    }

    /** The shown list under v (the chat's messages). */
    static ListView findList(View v) {
        if (v instanceof ListView && v.isShown()) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /** The workspace's last action step, as the server holds it. */
    static app.model2.Transaction chatTransaction(UserBinder flow) {
        return transaction(flow, null);
    }

    /** The workspace's action step of this title (null: its last), as the server holds it. */
    static app.model2.Transaction transaction(UserBinder flow, String title) {
        app.model2.WorkflowStep last = null;
        for (app.model2.WorkflowStep step : com.belrazo.binder.ui.workflow.FlowStepJobs.load(flow).getWorkflow().getFilteredSteps()) {
            if (step.getBaseObject() instanceof app.model2.Transaction && (title == null || title.equals(step.getBaseObjectTitle()))
                    && (last == null || step.getOrderNumber() > last.getOrderNumber())) {
                last = step;
            }
        }
        assertTrue("no action " + title + " in the workspace", last != null);
        return (app.model2.Transaction) last.getBaseObject();
    }

    /**
     * The signed-in user opens the app from the launcher (the tests' password), the workspace (or chat) from Chats, and taps
     * the action's row: its details (ActionDetailsFragment) show.
     */
    public static Activity openFromChat(UserBinder chat, String title) {
        String me = app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail();
        app.client.SdkClient.getInstance().clearSession();
        Activity window = com.belrazo.mepwl.SignInSteps.signInToMainWindow(me, "Secret123!");
        Activity screen = com.belrazo.binder.ui.workflow.FlowStepJobs.openFromChats(window, chat.getName());
        window.finish();
        View row = row(screen, title);
        View tap = row.findViewById(app.res.ViewIds2.rootView); // a chat row's tap target
        (tap != null ? tap : row).performClick();
        ActionJobs.idle();
        Intent next = com.belrazo.binder.ui.chat.ChatTestUtil.nextStarted();
        if (!com.belrazo.binder.ui.common.MXStackActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(com.belrazo.binder.ui.workflow.FlowStepJobs.showStarted(next)).getNextStartedActivity(); // a step's TransactionDetailActivity opens them
        }
        Activity details = Robolectric.buildActivity(com.belrazo.binder.ui.common.MXStackActivity.class, next).setup().get();
        screen.finish();
        ActionJobs.idle();
        return details;
    }
}
