/*
 * Turns a viewer page into a to-do in that page's binder. It reads the page's display name, points
 * a new page-view interactor at a board built from the page's object id, and asks it to create the
 * to-do with an empty user list. The outcome is only logged, so a caller learns nothing of success
 * or failure.
 */
package util;

import android.text.TextUtils;

import java.util.ArrayList;

import app.interactor.PageViewInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.TodoItem;
import app.util2.FileRules;
import com.belrazo.util.Log;

/** Tasks made from what the viewer shows. */
public class TaskUtils {
    private static final String TAG = "TaskUtils";

    /** Creates a to-do named after the page in the page's binder (nobody assigned). */
    public static void createTaskFromPage(BinderPage page) {
        if (page == null) {
            return;
        }
        String name = FileRules.getDisplayName(page);
        // A null page or an empty name stops here, so no untitled to-do is ever requested.
        if (TextUtils.isEmpty(name)) {
            Log.w(TAG, "createTaskFromPage: the page has no name");
            return;
        }
        PageViewInteractorImpl interactor = new PageViewInteractorImpl();
        interactor.setup(new Board(page.getObjectId()), null);
        interactor.createTodo2(name, new ArrayList<>(), new ResultCallback<TodoItem>() {
            @Override
            public void onSuccess(TodoItem todo) {
                Log.i(TAG, "createTaskFromPage: created {}", todo);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createTaskFromPage: errorCode={}, message={}", errorCode, message);
            }
        });
    }
}
