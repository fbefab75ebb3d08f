package app.interactor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.model2.Board;
import app.model2.UserBinder;
import model.InviteRequest;

/**
 * Binder-level operations keyed by UserBinder objects or by ids. Every method returns void, and
 * outcomes come back through ResultCallback.
 */
public interface BinderTransactionService {

    void updateCurrentstate(UserBinder transaction, ResultCallback<Void> callback);

    void fetchBinderById(String boardId, String elementId, ResultCallback<UserBinder> callback);

    void updateBinderStatus(UserBinder binder, int status, ResultCallback<Void> callback);

    void stopListening();

    void setDueDate(UserBinder transaction, ResultCallback<Void> callback);

    void findById(String id, ResultCallback<UserBinder> callback);

    void createBinder(String title, String description, String extra, boolean flag, ResultCallback<UserBinder> callback);

    void searchBoards(String keyword, String boardId, boolean includeArchived, boolean includeShared, boolean includeHidden, ResultCallback<List<Board>> callback);

    void fetchBinders(boolean loadRemote, ResultCallback<Collection<UserBinder>> callback);

    void createActivity(String activityId, String loginId, long timestamp, boolean syncBothLists, boolean loadRemote, String title, String description, Map<String, String> extras, List<ContentPart> parts, ResultCallback<UserBinder> callback);

    void changeCurrentstate(UserBinder transaction, ResultCallback<Void> callback);

    void refreshBinders(ResultCallback<Void> callback);

    void checkBinderIds(List<String> binderIds, boolean includeArchived, boolean includeShared, boolean includeHidden, ResultCallback<List<String>> callback);

    void updateBinder(UserBinder transaction, String field, ResultCallback<UserBinder> callback);

    void updateBinderFlag(UserBinder binder, boolean enabled, ResultCallback<Void> callback);

    void fetchBindersForInvite(InviteRequest request, ResultCallback<List<UserBinder>> callback);

    void createBinderFromInvite(InviteRequest request, boolean loadRemote, ResultCallback<UserBinder> callback);

    void setBinderTime(UserBinder binder, long time, ResultCallback<Void> callback);

    void lookupBinder(String boardId, String name, String token, ResultCallback<UserBinder> callback);

    void getTransaction(String loginId, ResultCallback<UserBinder> callback);

    void createBinderWithDetails(String templateId, String title, String description, String extra, boolean flag, ResultCallback<UserBinder> callback);

    void fetchDefaultBinder(ResultCallback<UserBinder> callback);

    void deleteBinder(UserBinder binder, ResultCallback<Void> callback);

    void inviteMembers(UserBinder binder, InviteRequest request, int role, String message, boolean notify, boolean includeTeams, ResultCallback<Void> callback);

    void findBinderById(String binderId, ResultCallback<UserBinder> callback);

    void fetchCurrentBinder(ResultCallback<UserBinder> callback);

    void updateBinderSetting(UserBinder binder, boolean enabled, ResultCallback<Void> callback);

    void deleteBinderById(String binderId, ResultCallback<Void> callback);

    /**
     * Takes a single TransactionListener. It is a setter, not an add, so setting a new listener
     * replaces the previous one.
     */
    void setTransactionListener(TransactionListener listener);

    /**
     * Delivers batches of binders for the loaded, changed and removed events. Each callback
     * receives the whole affected list at once, not one binder at a time.
     */
    public interface TransactionListener {

        void onTransactionsLoaded(List<UserBinder> list);

        void onTransactionsChanged(List<UserBinder> list);

        void onTransactionsRemoved(List<UserBinder> list);
    }
}
