package app.members;

import java.util.List;
import java.util.Map;

import app.model2.BoardUser;
import app.model2.UserBinder;
import app.mvp.Presenter;

import contact.ContactInfo;
import contact.MeetInfo;

/**
 * The member list presenter of a board (a chat or a meet): the board it is attached to, its
 * members and owner, and its settings.
 */
public interface BinderListener extends Presenter<MemberListView, UserBinder> {

    void attachBinder(UserBinder userBinder);

    void bindView(MemberListView view);

    void setPageSize(int pageSize);

    boolean isBinderSecure();

    boolean isBinderArchived();

    String getOwnerName();

    List<BoardUser> getAllMembers();

    List<ContactInfo> getMembersNeedingNotice(List<BoardUser> teamMembers);

    boolean hasMeetInfoChanged(MeetInfo meetInfo);

    void updateBinderProperties(Map<String, String> properties);
}
