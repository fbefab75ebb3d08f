/*
 * View contract for the presence list, adding user display, error text, progress and closing.
 */
package app.ooo;

import app.clientgroup.GroupListView;

import app.model2.User;

public interface PresenceListView extends GroupListView {
    void showUser(User user);

    void showError(int textID);

    void close();

    void showProgress();
}
