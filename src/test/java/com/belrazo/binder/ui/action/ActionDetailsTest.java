package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.view.ViewGroup;
import app.client.SdkClient;
import app.model2.Transaction;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import contact.FeedRecord;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import parcel.ParcelUtil;

/** Issue 10 job 3: open an action as its assignee (ActionDetailsFragment) and complete it; the other account sees it done. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ActionDetailsTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void assigneeApprovesAndTheRequesterSeesItDone() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        UserBinder chat = ChatTestUtil.createChat("Deals", bob);
        ActionFlows.create(chat, 10, null, "Approve budget", bob);

        ChatTestUtil.signIn(bob);
        Transaction approval = null;
        Activity chatScreen = ChatTestUtil.openChat(chat);
        ListView list = ActionFlows.findList(chatScreen.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FeedRecord && ((FeedRecord) item).getFeed().getTransaction() != null) {
                approval = ((FeedRecord) item).getFeed().getTransaction();
            }
        }
        assertNotNull(approval);
        // what the chat's flow entry (Navigator.navigateToFlow, type 80) opens
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(approval);
        Bundle args = new Bundle();
        args.putParcelable("BinderTransactionVO", ParcelUtil.wrap(vo));
        args.putString("binderId", chat.getBoardId());
        Intent intent = MXStackActivity.createIntent(RuntimeEnvironment.getApplication(), MXStackActivity.class,
                ActionDetailsFragment.class.getName(), args, "ActionDetailsFragment");
        Activity details = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        ChatTestUtil.layout(details);
        button(details.getWindow().getDecorView(), "Approve").performClick();
        ActionJobs.idle();
        details.finish();
        chatScreen.finish();

        ChatTestUtil.signIn(tina);
        Activity tinasView = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        ChatTestUtil.layout(tinasView);
        List<String> texts = ChatTestUtil.texts(tinasView.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Completed"));
        assertTrue(texts.toString(), texts.contains("Approved"));
        assertEquals(30, approval.getStatus());
    }

    /** The shown button with this text under v. */
    private static View button(View v, String text) {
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
}
