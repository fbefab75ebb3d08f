/*
 * Declares what the meet edit fragment calls on its presenter: permission and change checks,
 * member queries, invites, property updates, saves split by recurring save type, and deletes.
 */
package app.members;

import java.util.List;
import java.util.Map;

import app.model2.UserBinder;
import app.model2.BoardUser;

import contact.ContactInfo;
import contact.MeetInfo;

import app.mvp.Presenter;

/**
 * Presenter for the meet edit screen. The fragment attaches the UserBinder and binds itself as the
 * MemberListView.
 */
public interface MeetFlowEditView extends BinderListener {

    boolean canInvite();

    String getOwnerName();

    boolean hasMeetInfoChanged(MeetInfo meetInfo);

    void updateBinderProperties(Map<String, String> properties);

    List<ContactInfo> getMembersNeedingNotice(List<BoardUser> selectedUsers);

    void setPageSize(int pageSize);

    /**
     * The fragment calls this for save type 30. It calls the WithTypeThis variant for type 10 on a
     * recurring meet.
     */
    void updateRecurringMeetInfoWithTypeAll(MeetInfo meetInfo, List<ContactInfo<?>> selectedContacts, List<BoardUser> selectedUsers);

    void deleteByType(int recurringSaveType);

    List<BoardUser> getAllMembers();

    boolean isEditable();

    void inviteMembers(List<ContactInfo<?>> selectedContacts);

    void deleteMeet();

    void updateRecurringMeetInfoWithTypeThis(MeetInfo meetInfo, List<ContactInfo<?>> selectedContacts, List<BoardUser> selectedUsers, int recurringSaveType);

    /**
     * allMembers is the shown contact list, captured before the component's endMeet callback runs.
     */
    void updateMeetInfo(MeetInfo meetInfo, List<ContactInfo<?>> allMembers, List<ContactInfo<?>> selectedContacts, List<BoardUser> selectedUsers);
}
