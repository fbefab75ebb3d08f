/*
 * Contract the presenter drives: signee list, edit and notification toggles, auth state, save
 * errors, and opening or closing a binder.
 */
package app.attachment;

import app.model2.Binder2;
import app.model2.User;

import app.mvp.BaseView;

import java.util.List;

public interface BinderView extends BaseView {

    void openBinder(String paletteId, Binder2 binder);

    void finishView();

    void setNotificationsEnabled(boolean enable);

    void setAuthRequired(boolean enable);

    void refreshContent();

    void setCanEdit(boolean enable);

    void showItems(List<User> users);

    void showSaveError();

}
