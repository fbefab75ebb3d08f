package app.interactor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.model2.Board;
import app.model2.UserBinder;
import invite.InviteRequest;

/**
 * Binder-level operations keyed by UserBinder objects or by ids. Every method returns void, and
 * outcomes come back through ResultCallback.
 */
public interface BinderTransactionService {

    void acceptBinder2(UserBinder transaction, ResultCallback<Void> callback);

    void createBlankWorkflow2(String boardId, String elementId, ResultCallback<UserBinder> callback);

    /** Creates a blank workspace with that name and description (createBlankWorkflow2). */
    default void fetchTransaction(String name, String description, ResultCallback<UserBinder> callback) {
        createBlankWorkflow2(name, description, callback);
    }

    void setNotificationLevel(UserBinder binder, int status, ResultCallback<Void> callback);

    void unsubscribeBinders();

    void applyDefaultNotificationSettings(UserBinder transaction, ResultCallback<Void> callback);

    void queryMeetById(String id, ResultCallback<UserBinder> callback);

    void queryMeet2(String title, String description, String extra, boolean flag, ResultCallback<UserBinder> callback);

    void retrieveContentLibraryBinders2(String keyword, String boardId, boolean includeArchived, boolean includeShared, boolean includeHidden, ResultCallback<List<Board>> callback);

    void subscribeBinders(boolean loadRemote, ResultCallback<Collection<UserBinder>> callback);

    void createAcdSrBinder(String activityId, String loginId, long timestamp, boolean syncBothLists, boolean loadRemote, String title, String description, Map<String, String> extras, List<FlowField> parts, ResultCallback<UserBinder> callback);

    void markBinderAsRead2(UserBinder transaction, ResultCallback<Void> callback);

    void deleteTempBoard2(ResultCallback<Void> callback);

    void markBindersArchived(List<String> binderIds, boolean includeArchived, boolean includeShared, boolean includeHidden, ResultCallback<List<String>> callback);

    void duplicateBinder2(UserBinder transaction, String field, ResultCallback<UserBinder> callback);

    void activateBinder(UserBinder binder, boolean enabled, ResultCallback<Void> callback);

    void retrieveConversations2(InviteRequest request, ResultCallback<List<UserBinder>> callback);

    void startConversation2(InviteRequest request, boolean loadRemote, ResultCallback<UserBinder> callback);

    void setEnabledTime2(UserBinder binder, long time, ResultCallback<Void> callback);

    void queryMeetWithPassword(String boardId, String name, String token, ResultCallback<UserBinder> callback);

    void queryUserBinder(String loginId, ResultCallback<UserBinder> callback);

    void queryMeetByKey(String templateId, String title, String description, String extra, boolean flag, ResultCallback<UserBinder> callback);

    void createTempBinder(ResultCallback<UserBinder> callback);

    void deleteBinder2(UserBinder binder, ResultCallback<Void> callback);

    void inviteMembers2(UserBinder binder, InviteRequest request, int role, String message, boolean notify, boolean includeTeams, ResultCallback<Void> callback);

    void createBinderByName(String binderId, ResultCallback<UserBinder> callback);

    void createTempBoard2(ResultCallback<UserBinder> callback);

    void markBinderAsFavorite2(UserBinder binder, boolean enabled, ResultCallback<Void> callback);

    void deleteBinderById(String binderId, ResultCallback<Void> callback);

    /**
     * Takes a single TransactionListener. It is a setter, not an add, so setting a new listener
     * replaces the previous one.
     */
    void setListener(TransactionListener listener);

    void close();

    default void release() {
        close();
    }

    // The names callers use beside the declared ones.

    default void addListener(TransactionListener listener) {
        setListener(listener);
    }

    default void listAllTransactions(boolean exceptMeet, ResultCallback<Collection<UserBinder>> callback) {
        subscribeBinders(exceptMeet, callback);
    }

    default void deleteTransactionById(String boardId, ResultCallback<UserBinder> callback) {
        queryUserBinder(boardId, callback);
    }

    default void removeTransaction(UserBinder binder, ResultCallback<Void> callback) {
        applyDefaultNotificationSettings(binder, callback);
    }

    default void findTransaction(String meetId, String accessToken, String password, ResultCallback<UserBinder> callback) {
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
        activateBinder(binder, !status, callback);
    }

    default void setFlag(UserBinder binder, boolean flag, ResultCallback<Void> callback) {
        markBinderAsFavorite2(binder, flag, callback);
    }

    default void updateNotificationLevel(UserBinder binder, int level, ResultCallback<Void> callback) {
        setNotificationLevel(binder, level, callback);
    }

    default void listTransactionIds(List<String> boardIds, boolean isArchived, boolean archiveForAll,
                                    boolean archiveForAllInternal, ResultCallback<List<String>> callback) {
        markBindersArchived(boardIds, isArchived, archiveForAll, archiveForAllInternal, callback);
    }

    /**
     * Delivers batches of binders for the loaded, changed and removed events. Each callback
     * receives the whole affected list at once, not one binder at a time.
     */
    public interface TransactionListener {

        /** Listeners override this or onItemsCreated (the dashboard's name for it). */
        default void onTransactionsLoaded(List<UserBinder> list) {
            onItemsCreated(list);
        }

        default void onItemsCreated(List<UserBinder> list) {
        }

        void onTransactionsChanged(List<UserBinder> list);

        void onTransactionsRemoved(List<UserBinder> list);
    }
}
