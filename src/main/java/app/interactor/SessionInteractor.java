package app.interactor;

import app.model2.UserBinder;

/**
 * The signed-in session: sign out (on the server, or only here) and binder lookups for links.
 */
public interface SessionInteractor {

    void unlink(ResultCallback<Void> callback);

    void unlinkLocal(ResultCallback<Void> callback);

    void queryBinder(String binderId, ResultCallback<UserBinder> callback);
}
