package utils;

import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;
import app.model2.UserBinder;

/**
 * Loads a binder of this user by its board id.
 */
public final class BinderLoader {

    private BinderLoader() {
    }

    public static void load(String boardId, ResultCallback<UserBinder> callback) {
        new UserBinderInteractorImpl().queryUserBinder(boardId, callback);
    }
}
