/*
 * A process-wide singleton that passes each call on: both sign-outs to the MyProfileInteractorImpl
 * singleton, and binder lookups to a new UserBinderInteractorImpl made for each call.
 */
package app.interactor;

import app.model2.UserBinder;

/**
 * unlink sends LOGOUT, unlinkLocal LOGOUT_WITH_NOFITICATION (both through MyProfileInteractor);
 * queryBinder reads the user's binder with QUERY_USERBOARDS.
 */
public class SessionInteractorImpl implements SessionInteractor {

    private static final SessionInteractorImpl INSTANCE = new SessionInteractorImpl();

    public static SessionInteractorImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Private, so INSTANCE, created when the class loads, is the only object.
     */
    private SessionInteractorImpl() {
    }

    @Override
    public void unlink(ResultCallback<Void> callback) {
        MyProfileInteractorImpl.getInstance().logout(callback);
    }

    @Override
    public void unlinkLocal(ResultCallback<Void> callback) {
        MyProfileInteractorImpl.getInstance().logoutWithNotification(callback);
    }

    @Override
    public void queryBinder(String binderId, ResultCallback<UserBinder> callback) {
        new UserBinderInteractorImpl().queryUserBinder(binderId, callback);
    }
}
