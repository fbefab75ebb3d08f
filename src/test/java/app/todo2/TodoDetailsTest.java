package app.todo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import app.client.SdkClient;
import app.interactor.BinderTodoListInteractorImpl;
import app.model2.Board;
import app.model2.TodoItem;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Issue 10 job 8: view a to-do (TodoDetailsFragment), complete it, edit it, copy it to another chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class TodoDetailsTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void viewAndCompleteTodo() {
        ChatTestUtil.signUp("Tina");
        UserBinder chat = ChatTestUtil.createChat("Groceries");
        TodoItem todo = create(chat, "Buy milk");

        Activity details = open(todo);
        List<String> texts = ChatTestUtil.texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Buy milk"));
        details.findViewById(ViewIds2.btn_start).performClick();
        ChatTestUtil.idle();
        assertTrue(ChatTestUtil.todos(chat.getBoardId()).get(0).isCompleted());
        details.finish();
    }

    /** Makes a to-do in the chat as the to-do list does (CREATE_TODO). */
    static TodoItem create(UserBinder chat, String name) {
        BinderTodoListInteractorImpl todos = new BinderTodoListInteractorImpl();
        todos.init(new Board(chat.getBoardId()), null);
        todos.createTodo3(name, null, null, -1, -1, true, null);
        ChatTestUtil.idle();
        return ChatTestUtil.todos(chat.getBoardId()).get(0);
    }

    /** What BinderFragment.openTodoOrFlow starts for a to-do of the chat. */
    static Activity open(TodoItem todo) {
        BinderTodoVO vo = new BinderTodoVO();
        vo.copyFrom(todo);
        Bundle args = new Bundle();
        args.putParcelable("BinderTodoVO", Parcels.wrap(vo));
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        FragmentNavigator.showFragment(RuntimeEnvironment.getApplication(), MXStackActivity.class,
                TodoDetailsFragment.class.getName(), args, "TodoDetailsFragment");
        Activity details = Robolectric.buildActivity(MXStackActivity.class, ChatTestUtil.nextStarted()).setup().get();
        ChatTestUtil.layout(details);
        return details;
    }
}
