package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import app.interactor.ResultCallback;
import app.interactor.TransactionListInteractor;
import app.model2.Board;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.step.ActionStep;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import model.ActionData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 10 job 4 (pick a choice): the assignee of a decision picks one of its choices; the requester sees the choice made. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class DecisionChoiceTest {
    @Rule
    public final ShownActivities shown = new ShownActivities();

    @Test
    public void assigneePicksAChoice() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        UserBinder chat = ChatTestUtil.createChat("Plans", bob);
        decision(chat, bob, "Pick a plan", "Plan A", "Plan B");

        ChatTestUtil.signIn(bob);
        Transaction decision = ActionFlows.chatTransaction(chat);
        Intent intent = ActionFlows.details(chat, decision);
        Activity bobs = show(intent);
        ActionFlows.button(bobs.getWindow().getDecorView(), "Plan B").performClick();
        ActionJobs.idle();
        ActionFlows.confirm();
        assertEquals("B", decision.getSelectedActionId());

        ChatTestUtil.signIn(tina);
        Activity tinas = show(intent);
        assertTrue(ChatTestUtil.texts(tinas.getWindow().getDecorView()).contains("Plan B"));
    }

    /** A decision (type 80) for the assignee with one button per choice, as the flow's decision step saves it. */
    private static void decision(UserBinder chat, String assignee, String title, String... choices) {
        ActionData data = new ActionData();
        data.type = 80;
        data.title = title;
        data.subTitle = "";
        ActionStep step = new ActionStep();
        step.assignee = ActionJobs.member(chat.getBoardId(), assignee);
        step.orderNumber = 1;
        for (String choice : choices) {
            String id = choice.substring(choice.length() - 1);
            step.actions.add(new Transaction.Action(id, "", choice, "", choice, false, false, false, "ACTION_TYPE_DECISION"));
        }
        data.getSteps().add(step);
        TransactionListInteractor actions = new TransactionListInteractor();
        actions.setBinder(new Board(chat.getBoardId()));
        Transaction[] made = new Transaction[1];
        actions.createTransaction(data, new ResultCallback<Transaction>() {
            @Override
            public void onSuccess(Transaction t) {
                made[0] = t;
            }
        });
        ActionJobs.idle();
        assertTrue(made[0] != null);
    }

    private Activity show(Intent intent) {
        Activity a = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        shown.add(a);
        ChatTestUtil.layout(a);
        return a;
    }
}
