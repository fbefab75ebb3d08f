/*
 * Declares binder operations: creating, querying, inviting, archiving and deleting binders, plus
 * per-user settings such as favorite, notification level, active state and read state, each
 * reporting through a ResultCallback. setListener registers a TransactionListener for list
 * changes, and close, also reached through release, is the declared teardown. The lower half adds
 * alternate names that forward to declared methods, sometimes under names that do not match the
 * target, so check the target before relying on a name.
 */
package app.interactor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.model2.Board;
import app.model2.UserBinder;
import invite.InviteRequest;

public interface BinderTransactionService {

    void acceptBinder2(UserBinder userBinder, ResultCallback<Void> callback);

    void createBlankWorkflow2(String name, String description, ResultCallback<UserBinder> callback);

    /** Creates a blank workspace with that name and description (createBlankWorkflow2). */
    default void fetchTransaction(String name, String description, ResultCallback<UserBinder> callback) {
        createBlankWorkflow2(name, description, callback);
    }

    void setNotificationLevel(UserBinder userBinder, int level, ResultCallback<Void> callback);

    void unsubscribeBinders();

    void applyDefaultNotificationSettings(UserBinder userBinder, ResultCallback<Void> callback);

    void queryMeetById(String meetId, ResultCallback<UserBinder> callback);

    void queryMeet2(String meetId, String token, String password, boolean fetchLatest, ResultCallback<UserBinder> callback);

    void retrieveContentLibraryBinders2(String orgId, String boardId, boolean retrieveFile, boolean retrieveFolder, boolean filterClientResources, ResultCallback<List<Board>> callback);

    void subscribeBinders(boolean exceptMeet, ResultCallback<Collection<UserBinder>> callback);

    void createAcdSrBinder(String name, String description, long channelId, boolean isACD, boolean isSr, String clientId, String templateId, Map<String, String> customVariable, List<FlowField> flowFields, ResultCallback<UserBinder> callback);

    void markBinderAsRead2(UserBinder userBinder, ResultCallback<Void> callback);

    void deleteTempBoard2(ResultCallback<Void> callback);

    void markBindersArchived(List<String> targetBoardIdList, boolean isArchived, boolean archiveForAll, boolean archiveForAllInternal, ResultCallback<List<String>> callback);

    void duplicateBinder2(UserBinder userBinder, String name, ResultCallback<UserBinder> callback);

    void activateBinder(UserBinder userBinder, boolean isActive, ResultCallback<Void> callback);

    void retrieveConversations2(InviteRequest request, ResultCallback<List<UserBinder>> callback);

    void startConversation2(InviteRequest inviteesVO, boolean manuallyAddMember, ResultCallback<UserBinder> callback);

    void setEnabledTime2(UserBinder userBinder, long time, ResultCallback<Void> callback);

    void queryMeetWithPassword(String meetId, String accessToken, String password, ResultCallback<UserBinder> callback);

    void queryUserBinder(String token, ResultCallback<UserBinder> callback);

    void queryMeetByKey(String meetId, String token, String sessionKey, String password, boolean fetchLatest, ResultCallback<UserBinder> callback);

    void createTempBinder(ResultCallback<UserBinder> callback);

    void deleteBinder2(UserBinder userBinder, ResultCallback<Void> callback);

    void inviteMembers2(UserBinder userBinder, InviteRequest inviteesVO, int memberType, String message, boolean disableEmail, boolean isApply, ResultCallback<Void> callback);

    void createBinderByName(String name, ResultCallback<UserBinder> callback);

    void createTempBoard2(ResultCallback<UserBinder> callback);

    void markBinderAsFavorite2(UserBinder userBinder, boolean fav, ResultCallback<Void> callback);

    void deleteBinderById(String boardId, ResultCallback<Void> callback);

    void setListener(TransactionListener listener);

    void close();

    default void release() {
        close();
    }

    // The names callers use beside the declared ones.

    default void addListener(TransactionListener listener) {
        // addListener is setListener under another name, so it replaces or adds listeners exactly
        // as setListener does. listAllTransactions likewise forwards unchanged to
        // subscribeBinders.
        setListener(listener);
    }

    default void listAllTransactions(boolean exceptMeet, ResultCallback<Collection<UserBinder>> callback) {
        subscribeBinders(exceptMeet, callback);
    }

    default void queryBinderById(String boardId, ResultCallback<UserBinder> callback) {
        // Passes the board id in the token position of queryUserBinder, so that method must accept
        // a board id there.
        queryUserBinder(boardId, callback);
    }

    default void applyDefaultNotificationLevel(UserBinder binder, ResultCallback<Void> callback) {
        applyDefaultNotificationSettings(binder, callback);
    }

    default void findTransaction(String meetId, String accessToken, String password, ResultCallback<UserBinder> callback) {
        // findTransaction, createTransaction and createFromTemplate forward to
        // queryMeetWithPassword, queryMeet2 and queryMeetByKey respectively, with their arguments
        // in the same order.
        queryMeetWithPassword(meetId, accessToken, password, callback);
    }

    default void createTransaction(String meetId, String token, String password, boolean fetchLatest, ResultCallback<UserBinder> callback) {
        queryMeet2(meetId, token, password, fetchLatest, callback);
    }

    default void createFromTemplate(String meetId, String token, String sessionKey, String password, boolean fetchLatest,
                                    ResultCallback<UserBinder> callback) {
        queryMeetByKey(meetId, token, sessionKey, password, fetchLatest, callback);
    }

    default void listByQuery(InviteRequest request, ResultCallback<List<UserBinder>> callback) {
        retrieveConversations2(request, callback);
    }

    default void getByQuery(InviteRequest request, boolean manuallyAddMember, ResultCallback<UserBinder> callback) {
        startConversation2(request, manuallyAddMember, callback);
    }

    default void setHidden(UserBinder binder, boolean status, ResultCallback<Void> callback) {
        // Inverts the flag: setHidden(binder, true) calls activateBinder(binder, false), and
        // setHidden(binder, false) calls activateBinder(binder, true).
        activateBinder(binder, !status, callback);
    }

    default void setFavorite(UserBinder binder, boolean flag, ResultCallback<Void> callback) {
        // setFavorite, updateNotificationLevel and archiveBinders pass their arguments through
        // unchanged.
        markBinderAsFavorite2(binder, flag, callback);
    }

    default void updateNotificationLevel(UserBinder binder, int level, ResultCallback<Void> callback) {
        setNotificationLevel(binder, level, callback);
    }

    default void archiveBinders(List<String> boardIds, boolean isArchived, boolean archiveForAll,
                                boolean archiveForAllInternal, ResultCallback<List<String>> callback) {
        markBindersArchived(boardIds, isArchived, archiveForAll, archiveForAllInternal, callback);
    }

    /**
     * onTransactionsChanged and onTransactionsRemoved have no default, so every implementation
     * must supply them. The other two events are optional.
     */
    public interface TransactionListener {

        /** Listeners override this or onItemsCreated (the dashboard's name for it). */
        default void onTransactionsLoaded(List<UserBinder> list) {
            // An override of this method that does not call onItemsCreated stops onItemsCreated
            // from running when transactions load.
            onItemsCreated(list);
        }

        default void onItemsCreated(List<UserBinder> list) {
        }

        void onTransactionsChanged(List<UserBinder> list);

        void onTransactionsRemoved(List<UserBinder> list);
    }
}
