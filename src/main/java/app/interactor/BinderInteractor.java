/*
 * Declares the member and team operations an implementation must provide. Each query reports its
 * outcome through a ResultCallback instead of returning a value. setListener supplies the receiver
 * for team changes. The default methods are plain aliases that forward to the abstract ones, so an
 * implementation needs only destroy and the other abstract methods for the whole interface to
 * work.
 */
package app.interactor;

import java.util.Collection;
import java.util.List;

import app.model2.Binder2;
import app.model2.GroupMember;
import app.model2.OrgGroup;
import app.model2.UserTeam;
import app.model2.UserBinder;

/**
 * The org's members and public teams: member lookups by email, phone number or QR token, team
 * members and the binders shared with a team.
 */
public interface BinderInteractor {

    void destroy();

    /**
     * The listener set here is the one told of team creations, updates and deletions.
     */
    void setListener(InteractorListener listener);

    void updateGroupMember2(String userId, String name, String firstName, String lastName, ResultCallback<Void> callback);

    void updateGroupMemberCDLs(List<Integer> cdlIndices, String memberId, ResultCallback<Void> callback);

    /**
     * The member is looked up by the domain together with the QR token, not by user id.
     */
    void retrieveGroupMember2(String domain, String qrToken, ResultCallback<GroupMember> callback);

    void checkEmailRegistered3(String email, ResultCallback<GroupMember> callback);

    void checkPhoneNumberRegistered3(String phoneNumber, ResultCallback<GroupMember> callback);

    void subscribePublicTeams(ResultCallback<Collection<UserTeam>> callback);

    void fetchTeamMembers2(UserTeam userTeam, ResultCallback<List<GroupMember>> callback);

    void fetchSharedBinders2(UserTeam userTeam, ResultCallback<List<UserBinder>> callback);

    void searchGroupMembers2(List<String> userIds, ResultCallback<List<GroupMember>> callback);

    /**
     * The search is scoped to one org group; start and limit are passed through with the keyword.
     */
    void searchGroupMembersByKeyword(OrgGroup bizGroup, String keyword, int start, int limit,
                                     ResultCallback<List<GroupMember>> callback);

    void queryBizGroupMemberByUserId2(String userId, ResultCallback<GroupMember> callback);

    /**
     * release and close both only call destroy, so calling more than one of them runs destroy more
     * than once.
     */
    default void release() {
        destroy();
    }

    default void close() {
        destroy();
    }

    /**
     * queryMemberByEmail forwards unchanged to checkEmailRegistered3, and queryMemberByPhoneNumber
     * does the same with the phone variant.
     */
    default void queryMemberByEmail(String email, ResultCallback<GroupMember> callback) {
        checkEmailRegistered3(email, callback);
    }

    default void queryMemberByPhoneNumber(String phoneNumber, ResultCallback<GroupMember> callback) {
        checkPhoneNumberRegistered3(phoneNumber, callback);
    }

    /**
     * Forwards to fetchTeamMembers2 with the same team and callback.
     */
    default void fetchTeamMembers(UserTeam userTeam, ResultCallback<List<GroupMember>> callback) {
        fetchTeamMembers2(userTeam, callback);
    }

    /**
     * Told of the org's public teams as they are added, changed or removed.
     */
    interface InteractorListener {
        /**
         * Each change arrives as a collection of teams, so one call may cover several teams.
         */
        void onTeamsCreated(Collection<UserTeam> teams);

        void onTeamsUpdated(Collection<UserTeam> teams);

        void onTeamsDeleted(Collection<UserTeam> teams);
    }
}
