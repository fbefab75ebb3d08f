/*
 * Presenter contract for a schedule list that tracks selected users, paged loading of meetings and
 * the chosen meeting date; it is initialized with no value and reports to a ScheduleView.
 */
package agenda;

import app.mvp.Presenter;

import java.util.Date;

import app.model2.UserBinder;

import invite.InviteRequest;

public interface ScheduleListPresenter extends Presenter<ScheduleView, Void> {
    void addUser(UserBinder user);

    void removeUser(UserBinder user);

    void setUserSelected(UserBinder user, boolean selected);

    void updateMeet(UserBinder user, InviteRequest meet);

    void refresh();

    void loadMore();

    boolean isLoading();

    void getTitle();

    long getMeetStartMillis();

    Date getMeetDate();

    void setLoading(boolean isLoading);

    void onSelectionChanged();

    void setMeetDate(Date date);
}
