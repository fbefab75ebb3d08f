package agenda;

import java.util.List;

import app.mvp.BaseView;

import contact.ContactInfo;
import contact.MeetInfo;

/**
 * The meeting scheduler's view, driven by MeetSchedulePresenter: the meet to edit, its invitees,
 * the outcome of scheduling and inviting.
 */
public interface ScheduleView2 extends BaseView {

    void showMeetInfo(MeetInfo meetInfo, String defaultTopic);

    void updateInvitees(List<ContactInfo<?>> result);

    void showError(int code, String error);

    void onInvited();

    void closeView();
}
