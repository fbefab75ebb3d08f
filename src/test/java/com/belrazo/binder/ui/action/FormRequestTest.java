package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import app.client.SdkClient;
import app.interactor.ResultCallback;
import app.interactor.TransactionListInteractor;
import app.model2.Board;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.model2.WorkflowStep;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import contact.FeedRecord;
import model.ActionData;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Issue 10 job 1, the form request: made from a form template, with an assignee and a due date; it shows in the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class FormRequestTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void formRequestFromATemplateShowsInTheChat() {
        String bob = ChatTestUtil.signUp("Bob");
        ChatTestUtil.signUp("Tina");
        UserBinder chat = ChatTestUtil.createChat("Intake", bob);
        Transaction template = formTemplate(ChatTestUtil.createChat("Form library"), "Client intake form");

        // what the content library starts for a picked template (createTransactionTemplateIntent)
        Intent intent = NewActionActivity.Companion.createTransactionTemplateIntent(RuntimeEnvironment.getApplication(),
                chat.getBoardId(), 50, new WorkflowStep(chat.getBoardId(), ""), template, 0);
        ActionFlows.createFrom(intent, chat, 50, "Intake", bob);

        Activity screen = ChatTestUtil.openChat(chat);
        ActionFlows.row(screen, "Client intake form");
        ListView list = ActionFlows.findList(screen.getWindow().getDecorView());
        Transaction form = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FeedRecord && ((FeedRecord) item).getFeed().getTransaction() != null) {
                form = ((FeedRecord) item).getFeed().getTransaction();
            }
        }
        assertNotNull(form);
        assertEquals(50, form.getType());
        assertTrue(form.getExpirationDate() > 0);
        assertEquals(ActionJobs.member(chat.getBoardId(), bob).getUserId(), form.getSteps().get(0).getAssigneeId());
    }

    /** A form template (type 50) saved in the board, through the interactor the new-action screens save templates with. */
    private static Transaction formTemplate(UserBinder board, String title) {
        ActionData data = new ActionData();
        data.type = 50;
        data.title = title;
        data.subTitle = "";
        TransactionListInteractor templates = new TransactionListInteractor();
        templates.setBinder(new Board(board.getBoardId()));
        Transaction[] made = new Transaction[1];
        templates.createTemplateOrTransaction(data, true, new ResultCallback<Transaction>() {
            @Override
            public void onSuccess(Transaction t) {
                made[0] = t;
            }

            @Override
            public void onError(int code, String message) {
                throw new AssertionError("no template: " + code + " " + message);
            }
        });
        ActionJobs.idle();
        return made[0];
    }
}
