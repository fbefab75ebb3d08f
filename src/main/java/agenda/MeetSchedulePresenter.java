/*
 * Presenter contract for the scheduling screen: initialized with a start time in milliseconds, it
 * schedules a meeting for contacts, optionally with a binder and its members.
 */
package agenda;

import app.mvp.Presenter;

import java.util.List;

import app.model2.BoardUser;
import app.model2.UserBinder;

import contact.ContactInfo;
import contact.MeetInfo;

public interface MeetSchedulePresenter extends Presenter<ScheduleView2, Long> {
    void scheduleMeet(MeetInfo meetInfo, List<ContactInfo<?>> contactsList, UserBinder binder, List<BoardUser> binderMembers);

    boolean isScheduleReady();
}
