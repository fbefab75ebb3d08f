/*
 * Declares what the conversation member-list screen asks of its presenter: the board and its
 * members, whether members can be added, and member removal, presence lookup and selection, all
 * for the UserBinder given to bindBinder.
 */
package app.workflow;

import java.util.List;
import java.util.Map;

import app.model2.Board;
import app.model2.BoardUser;
import app.model2.User;
import app.model2.UserBinder;
import app.mvp.Presenter;
import app.util2.ParticipantInfo;

/**
 * The member list of a conversation: bindBinder first, then attachView; onStart/onStop follow the
 * screen.
 */
interface ConversationSettingsPresenter2 extends Presenter<ConversationSettingsView, UserBinder> {

    void bindBinder(UserBinder binder);

    void onStart();

    void onStop();

    Board getConversation();

    List<BoardUser> getMembers();

    void setGuest(boolean guest);

    boolean canAddMembers();

    void removeMember(BoardUser boardUser);

    <T extends User> void queryPresence(List<T> users);

    boolean isUpToDate();

    Map<String, ParticipantInfo> getMembersById();

    void selectMember(BoardUser user);
}
