/*
 * Callbacks the meeting detail presenter uses, beyond FlowDetailsView, to draw members, the binder
 * owner, teleconference references, progress, join status and edit or upload results, and to
 * report a deleted meeting.
 */
package app.members;

import app.actionobject.FlowDetailsView;
import app.model2.BoardUser;
import app.model2.Document3;
import app.model2.Reference;
import app.model2.User;

import java.util.List;

public interface MeetDetailView extends FlowDetailsView {

    void showMeetMembers(List<User> members);

    void onMeetDeleted();

    void showTelConfList(List<Reference> references);

    void showEditError(int errorCode, String errorMsg);

    void showEditSuccess();

    void showMemberError();

    void showMemberProfile(String contactBinderId);

    void showUploading();

    void showBinderInfo(BoardUser user);

    void clearMembers();

    /**
     * The flag comes from the inner board's isAcd in one path and from canManageMembers() in
     * others.
     */
    void showMembers(List<Document3> binderMemberList, boolean isACD);

    void showJoinStatus(boolean isMeetJoined);
}
