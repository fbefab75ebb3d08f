/*
 * View contract for invite selection: toggles editing, and shows selected, added, removed and
 * pending users as binder collections.
 */
package invite;

import app.mvp.BaseView;

import app.model2.UserBinder;

import java.util.Collection;

public interface InviteSelectionView extends BaseView {

    void setEditable(boolean editable);

    void showSelectedUsers(Collection<UserBinder> properties);
    void showAddedUsers(Collection<UserBinder> properties);
    void showRemovedUsers(Collection<UserBinder> properties);
    void showPendingUsers(Collection<UserBinder> properties);
}
