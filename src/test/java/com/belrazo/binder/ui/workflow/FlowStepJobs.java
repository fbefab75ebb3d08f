package com.belrazo.binder.ui.workflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.UserBinder;
import app.model2.WorkflowStep;
import app.placeholder.ProjectActivity;
import app.res.ViewIds2;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import contact.ContactInfo;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;

/** Shared steps of the flow-step tests: the flow conversation, the to-do screens, the steps held. */
public final class FlowStepJobs {
    private FlowStepJobs() {
    }

    /** The flow as its user opens it: the app from the launcher, signed in (WorkspaceJobs.signUp's password), a tap on its row in Chats. */
    public static ProjectActivity open(UserBinder flow, String account) {
        app.client.SdkClient.getInstance().clearSession();
        return (ProjectActivity) openFromChats(com.belrazo.mepwl.SignInSteps.signInToMainWindow(account, "secret-1"), flow.getName());
    }

    /** The same for the signed-in user. */
    public static ProjectActivity open(UserBinder flow) {
        return open(flow, app.interactor.MyProfileInteractorImpl.getInstance().getOrganization().getEmail());
    }

    /** The main window's Chats tab: a tap on the flow's row; the screen that tap starts, shown. */
    public static Activity tapChatsRow(Activity window, String name) {
        ((com.google.android.material.bottomnavigation.BottomNavigationView) window.findViewById(
                com.belrazo.mepwl.R.id.signin_main_tabs)).setSelectedItemId(1);
        FlowJobs.idle();
        com.belrazo.mepsdk.timeline.HomeTestUtil.tapRow(window, name);
        return showStarted(com.belrazo.mepwl.SignInSteps.nextStarted());
    }

    /** The same, past a new flow's welcome page (Continue): the workspace screen. */
    public static Activity openFromChats(Activity window, String name) {
        Activity screen = tapChatsRow(window, name);
        if (screen instanceof com.belrazo.mepsdk.chat.FlowWelcomeActivity) {
            screen.findViewById(ViewIds2.btn_continue).performClick();
            FlowJobs.idle();
            screen = showStarted(com.belrazo.mepwl.SignInSteps.nextStarted());
        }
        return screen;
    }

    /** The workspace menu's entry tapped (FlowOpenSteps.tapMenu: offered, on its real menu): the screen it starts, shown. */
    public static Activity tapMenu(Activity project, int id) {
        return showStarted(app.workflow.FlowOpenSteps.tapMenu(project, id));
    }

    /** Shows the screen this intent starts. */
    @SuppressWarnings("unchecked")
    public static Activity showStarted(Intent started) {
        try {
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                    started.getComponent().getClassName()), started).setup().get();
            FlowJobs.idle();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The to-do screens: the name, Next, the assignee (a member picked in the chooser), Next, then Send on the preview. */
    static void fillAndSend(NewActionActivity todo, String name, UserBinder flow, String assignee) {
        ((EditText) current(todo).requireView().findViewById(mep.R.id.action_name)).setText(name);
        shadowOf(todo).clickMenuItem(mep.R.id.action_menu_next);
        FlowJobs.idle();
        RecyclerView roles = current(todo).requireView().findViewById(binder.R.id.action_assignees_role_list);
        FlowJobs.layOut(roles);
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(roles.getChildAt(0).findViewById(binder.R.id.layout_select));
        Intent chooser = shadowOf(todo).getNextStartedActivityForResult().intent;
        shadowOf(todo).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("is_board_member", true)
                .putExtra("contact", ContactInfo.fromUserObject(member(flow, assignee))));
        FlowJobs.idle();
        shadowOf(todo).clickMenuItem(831);
        FlowJobs.idle();
        shadowOf(todo).clickMenuItem(binder.R.id.menu_send);
        FlowJobs.idle();
    }

    static Fragment current(NewActionActivity a) {
        return a.getSupportFragmentManager().findFragmentById(binder.R.id.fragment_container);
    }

    static BoardUser member(UserBinder flow, String email) {
        for (BoardUser m : new Board(flow.getBoardId()).getMembers()) {
            if (email.equals(m.getEmail())) {
                return m;
            }
        }
        throw new AssertionError("no member " + email);
    }

    /** The flow as the server stand-in holds it now. */
    public static UserBinder load(UserBinder flow) {
        final UserBinder[] found = new UserBinder[1];
        new UserBinderInteractorImpl().queryUserBinder(flow.getBoardId(), new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                found[0] = binder;
            }
        });
        FlowJobs.idle();
        return found[0];
    }

    /** The steps the server stand-in holds for the flow, by order number. */
    static List<WorkflowStep> steps(UserBinder flow) {
        List<WorkflowStep> steps = new ArrayList<>(load(flow).getWorkflow().getFilteredSteps());
        steps.sort((a, b) -> Float.compare(a.getOrderNumber(), b.getOrderNumber()));
        return steps;
    }

    static List<String> stepNames(UserBinder flow) {
        List<String> names = new ArrayList<>();
        for (WorkflowStep step : steps(flow)) {
            names.add(step.getName());
        }
        return names;
    }

    /** The step's row as the phone shows it: the list back at its top, swiped up until the row is on the screen. */
    public static View row(RecyclerView list, String name) {
        list.scrollToPosition(0);
        FlowJobs.idle();
        for (int swipe = 0; swipe < 10; swipe++, swipeUp(list)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (FlowJobs.shown(list.getChildAt(i)).startsWith(name + "|") && list.getChildAt(i).getBottom() <= list.getHeight()) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + name + " in " + FlowJobs.shown(list));
    }

    /** A finger's swipe up the list, by half its height (the header folds away first). */
    private static void swipeUp(View list) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() * 3 / 4f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * list.getHeight() / 20f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y - list.getHeight() / 2f, 0));
        FlowJobs.idle();
    }
}
