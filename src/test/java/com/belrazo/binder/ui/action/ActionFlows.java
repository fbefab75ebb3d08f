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
import app.model2.WorkflowStep;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import contact.ContactInfo;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Steps of the issue 10 action tests: make an action through NewActionActivity; find the chat's list. */
public final class ActionFlows {
    private ActionFlows() {
    }

    static Fragment current(NewActionActivity a) {
        ActionJobs.idle();
        return a.getSupportFragmentManager().findFragmentById(binder.R.id.fragment_container);
    }

    /** Makes an action the way BinderActionUtil.openNewTransaction starts it: fills the first screen (name, due date), picks the assignee and sends; the activity closes. */
    public static void create(UserBinder chat, int type, Class<?> service, String title, String... assignees) {
        Intent intent = NewActionActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), chat.getBoardId(), type,
                new WorkflowStep(chat.getBoardId(), ""), 0, (Class) service);
        createFrom(intent, chat, type, title, assignees);
    }

    /** Runs the screens of NewActionActivity started with this intent: name, due date, assignees, send. */
    public static void createFrom(Intent intent, UserBinder chat, int type, String title, String... assignees) {
        createFrom(intent, chat, type, title, null, assignees);
    }

    /** As createFrom; onFirstScreen (may be null) runs on the first screen once its name and due date are in. */
    static void createFrom(Intent intent, UserBinder chat, int type, String title,
                           java.util.function.Consumer<NewActionActivity> onFirstScreen, String... assignees) {
        createFrom(intent, chat, type, title, true, onFirstScreen, assignees);
    }

    /** An action of the chat with no due date picked (the first screen allows that). */
    static void createWithoutDueDate(UserBinder chat, int type, String title, String... assignees) {
        createFrom(NewActionActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), chat.getBoardId(), type,
                new WorkflowStep(chat.getBoardId(), ""), 0, null), chat, type, title, false, null, assignees);
    }

    private static void createFrom(Intent intent, UserBinder chat, int type, String title, boolean dueDate,
                                   java.util.function.Consumer<NewActionActivity> onFirstScreen, String... assignees) {
        NewActionActivity a = Robolectric.buildActivity(NewActionActivity.class, intent).setup().get();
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
            roles.getChildAt(i).findViewById(binder.R.id.layout_select).performClick();
            Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
            Intent picked = new Intent().putExtra("contact", ContactInfo.fromUserObject(ActionJobs.member(chat.getBoardId(), assignees[i])))
                    .putExtra("is_board_member", true);
            shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, picked);
            ActionJobs.idle();
        }
        shadowOf(a).clickMenuItem(831);
        ActionJobs.idle();
        if (current(a) instanceof app.scheduler.SchedulerFragment) {
            schedulerNext(a, title); // a meet request's inputs page comes before the preview
        }
        shadowOf(a).clickMenuItem(binder.R.id.menu_send);
        ActionJobs.idle();
        assertTrue("kind " + type + " not sent", a.isFinishing());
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

    /** The shown row of the chat screen's list whose subtitle is this action title. */
    static View row(Activity chat, String title) {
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
    static View button(View v, String text) {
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

    /** The chat's last action, as its row in the chat holds it. */
    static app.model2.Transaction chatTransaction(UserBinder chat) {
        Activity chatScreen = com.belrazo.binder.ui.chat.ChatTestUtil.openChat(chat);
        ListView list = findList(chatScreen.getWindow().getDecorView());
        app.model2.Transaction found = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof contact.FeedRecord && ((contact.FeedRecord) item).getFeed().getTransaction() != null) {
                found = ((contact.FeedRecord) item).getFeed().getTransaction();
            }
        }
        chatScreen.finish();
        assertTrue("no action in the chat", found != null);
        return found;
    }

    /** The signed-in user opens the chat and taps the action's row: its details (ActionDetailsFragment) show. */
    public static Activity openFromChat(UserBinder chat, String title) {
        Activity chatScreen = com.belrazo.binder.ui.chat.ChatTestUtil.openChat(chat);
        row(chatScreen, title).findViewById(app.res.ViewIds2.rootView).performClick();
        ActionJobs.idle();
        Activity details = Robolectric.buildActivity(com.belrazo.binder.ui.common.MXStackActivity.class,
                com.belrazo.binder.ui.chat.ChatTestUtil.nextStarted()).setup().get();
        chatScreen.finish();
        ActionJobs.idle();
        return details;
    }

    /** On a chat screen (BinderFragment's tabs), taps the Actions tab, then the row of this title: its details show. */
    public static Activity openFromActionsTab(androidx.fragment.app.FragmentActivity screen, String title) {
        com.google.android.material.tabs.TabLayout tabs = screen.findViewById(app.res.ViewIds2.tabs);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        ActionJobs.idle();
        ListView actions = (ListView) actionsTab(screen.getSupportFragmentManager()).requireView();
        ActionJobs.shot(screen, "i28-actions-tab");
        View row = com.belrazo.mepsdk.ChatsetTestUtil.findText(actions, title); // the action's row, shown in the tab
        actions.performItemClick(row, actions.getPositionForView(row), 0);
        ActionJobs.idle();
        Activity details = Robolectric.buildActivity(com.belrazo.binder.ui.common.MXStackActivity.class,
                com.belrazo.binder.ui.chat.ChatTestUtil.nextStarted()).setup().get();
        ActionJobs.idle();
        return details;
    }

    private static androidx.fragment.app.Fragment actionsTab(androidx.fragment.app.FragmentManager fm) {
        for (androidx.fragment.app.Fragment f : fm.getFragments()) {
            androidx.fragment.app.Fragment found = f instanceof com.belrazo.mepsdk.actions.ActionsFragment ? f
                    : actionsTab(f.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** What the chat's flow entry opens: ActionDetailsFragment in MXStackActivity. */
    static Intent details(UserBinder chat, app.model2.Transaction t) {
        com.belrazo.binder.ui.vo.BinderTransactionVO vo = new com.belrazo.binder.ui.vo.BinderTransactionVO();
        vo.copyFrom(t);
        android.os.Bundle args = new android.os.Bundle();
        args.putParcelable("BinderTransactionVO", parcel.ParcelUtil.wrap(vo));
        args.putString("binderId", chat.getBoardId());
        return com.belrazo.binder.ui.common.MXStackActivity.createIntent(RuntimeEnvironment.getApplication(),
                com.belrazo.binder.ui.common.MXStackActivity.class, ActionDetailsFragment.class.getName(), args, "ActionDetailsFragment");
    }
}
