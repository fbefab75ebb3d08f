/*
 * View contract for a schedule list screen. The presenter pushes titles, user and invitee lists,
 * meeting and date pages with month values, and the chosen date through it, along with loading,
 * empty-state and refresh-done signals.
 */
package agenda;

import java.util.Date;
import java.util.List;

import app.model2.UserBinder;

import contact.DateSlot;
import contact.MeetSlot;

import app.mvp.BaseView;

import invite.InviteRequest;

public interface ScheduleView extends BaseView {
    void onRefreshDone();

    void showTitle(String text);

    void onNoData();

    void hideEmptyState();

    void showUsers(List<UserBinder> users);

    void showSelectedUsers(List<UserBinder> selectedItems);

    void showInvitees(List<UserBinder> invitees);

    void addInvitee(UserBinder invitees);

    void removeInvitee(UserBinder invitees);

    void showMessage(String msg);

    void showLoading();

    void showInvitee(InviteRequest inviteRequest);

    void showMeetList(List<MeetSlot> meets, int monthStart);

    void showMeetPage(List<MeetSlot> meets, int scheduleMonth);

    void showContactPage(List<DateSlot> meets, int currentMonth);

    void showMemberPage(List<DateSlot> members, int currentMonth);

    void showDate(Date date);
}
