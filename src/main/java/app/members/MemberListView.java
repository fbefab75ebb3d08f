/*
 * The screen contract for the member list: the presenter gives it member rows and meeting info and
 * closes it through finish.
 */
package app.members;

import java.util.List;

import app.model2.BoardUser;
import app.model2.UserBinder;

import contact.MeetInfo;

import app.mvp.BaseView;

public interface MemberListView extends BaseView {
    void showMeetNoticeDialog();

    void showMembers(List<BoardUser> users);

    void finish();

    void updateMeetInfo(UserBinder meet, MeetInfo meetInfo);

    void setEditable(boolean editable);
}
