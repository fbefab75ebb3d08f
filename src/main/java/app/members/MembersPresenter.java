/*
 * Presenter contract for the members screen, adding a restart flag and presence lookup for given
 * items.
 */
package app.members;

import java.util.List;

import app.model2.UserBinder;

import app.mvp.Presenter;

public interface MembersPresenter extends Presenter<MembersView, UserBinder> {
    void setRestartFlag(boolean restart);
    void queryPresence(List<MemberItem> members);
}
