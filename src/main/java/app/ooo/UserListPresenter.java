/*
 * Presenter contract for the shared binder list, taking a user or team target.
 */
package app.ooo;

import app.model2.BaseObject;

import app.mvp.Presenter;

public interface UserListPresenter extends Presenter<UserListView, Void> {

    void setTarget(BaseObject conversation);
}
