/*
 * View contract receiving the sorted binders, or null after a failed load.
 */
package app.ooo;

import androidx.annotation.Nullable;

import app.mvp.BaseView;

import java.util.List;

import app.model2.UserBinder;

public interface UserListView extends BaseView {

    void showUsers(@Nullable List<UserBinder> users);
}
