/*
 * Declares the member operations for a team-based group: asynchronous calls that report through
 * ResultCallback, synchronous lookups that return a User or a UserTeam collection directly, and a
 * listener with three change notifications. Each notification carries a collection of UserTeam.
 */
package app.interactor;

import java.util.Collection;
import java.util.List;

import app.model2.BaseObject;
import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserTeam;

public interface BinderMemberInteractor {

    /**
     * Gets added, removed and updated member batches. It is registered through setListener or
     * handed to subscribeManagedTeams.
     */
    interface BinderMemberListener {
        void onMembersAdded(Collection<UserTeam> collection);

        void onMembersRemoved(Collection<UserTeam> collection);

        void onMembersUpdated(Collection<UserTeam> collection);
    }

    void setListener(BinderMemberListener binderMemberListener);

    void addMembers(List<String> memberIds, UserTeam team, ResultCallback<Void> resultCallback);

    void fetchMyTeams(ResultCallback<Collection<UserTeam>> resultCallback);

    void fetchAllMembers(ResultCallback<Collection<UserTeam>> resultCallback);

    void retrieveClientGroupMembersAndManagers(UserTeam userTeam, ResultCallback<List<GroupMember>> resultCallback, boolean membersOnly);

    Collection<UserTeam> getAllMembers();

    User findMemberByPhoneNumber(String number);

    User getMemberByUserId(String userId);

    /**
     * Takes a listener but returns its collection at once, unlike the fetch and load methods,
     * which answer through a callback.
     */
    Collection<UserTeam> subscribeManagedTeams(BinderMemberListener binderMemberListener);

    void loadAllMembers(ResultCallback<Collection<UserTeam>> resultCallback);

    void release();

    void removeMember(User user, UserTeam team, ResultCallback<Void> resultCallback);

    void downloadGroupAvatar(String groupId, BaseObject.Callback callback);
}
