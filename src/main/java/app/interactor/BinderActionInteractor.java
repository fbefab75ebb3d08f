/*
 * Declares the operations on one binder transaction. These cover loading and updating members,
 * creating, updating, moving and removing steps, due and reminder times, and completion.
 * subscribeBinder pushes step and member changes to a BinderActionListener. Results come back
 * asynchronously through ResultCallback. It is typed Void where only success matters, and Boolean
 * for updateDueTime and the create and update variants. cleanup is a default alias that forwards
 * to dispose.
 */
package app.interactor;

import java.util.List;

import org.json.JSONArray;

import app.callbacks.DueConfig;
import app.model2.BinderReference;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Folder;
import app.model2.Transaction;
import app.model2.BaseEntity;
import app.model2.WorkflowStep;
import app.data.BoardTemplate;

/**
 * Interface of all binder actions
 * <p>
 */
public interface BinderActionInteractor {

    /**
     * Strategy passed to createItem, updateItem and createBinderWithOptions as their steps or
     * mergeSteps argument. It receives the transaction together with a local and a remote item
     * array and returns a boolean.
     */
    interface ItemMerger {
        boolean merge(Transaction feed, JSONArray localItems, JSONArray remoteItems);
    }
    /**
     * Receives the changes pushed after subscribeBinder. Step changes arrive as TransactionStep
     * lists and member changes as BinderReference lists.
     */
    interface BinderActionListener {
        void onItemsAdded(List<Transaction.TransactionStep> addedItems);

        void onItemsUpdated(List<Transaction.TransactionStep> updatedItems);

        void onMembersLoaded(List<BinderReference> members);

        void onMembersUpdated2(List<BinderReference> members);

        void onMembersRemoved2(List<BinderReference> members);

        void onItemsRemoved(List<Transaction.TransactionStep> removals);
    }

    void refresh(ResultCallback<Void> callback);

    void loadMembers(ResultCallback<List<BinderReference>> callback);

    /**
     * fetchAll is the only thing that separates this from loadMembers.
     */
    void loadMembersFiltered(boolean fetchAll, ResultCallback<List<BinderReference>> callback);

    /**
     * toUserId and toTeamId name the new assignee. suppressFeed is a boxed Boolean, so callers may
     * pass null as well as true or false.
     */
    void updateItemDetail(Transaction.TransactionStep step, String toUserId, String toTeamId, Boolean suppressFeed, ResultCallback<Void> callback);

    /**
     * Same shape as updateItemDetail, applied to a board member instead of a step.
     */
    void updateMember(BoardUser member, String toUserId, String toTeamId, Boolean supressFeed, ResultCallback<Void> callback);

    void updateOwner(Document2 file, boolean isReply, ResultCallback<Void> callback);

    void setPublic(boolean isGenerateReopenEvent, ResultCallback<Void> callback);
    void deleteReferences(List<BinderReference> references, ResultCallback<Void> callback);

    void removeItem(Folder folder, ResultCallback<Void> callback);

    void removeItemsByIds(List<String> itemIds, ResultCallback<Void> callback);

    /**
     * Only dueTime is set, and the answer comes back as a Boolean.
     */
    void updateDueTime(long dueTime, ResultCallback<Boolean> callback);

    void setReminderTime(long alarmTime, ResultCallback<Void> callback);

    /**
     * Takes the due time as a long, where updateItem takes a DueConfig plus excludeWeekends.
     * Several of its flags are boxed Booleans and may be null.
     */
    void createItem(String title, String subTitle, long dueSec, int status, Boolean hasCustomFolder, String customFolderName, boolean createAttachmentFolder, String customData, ItemMerger steps, boolean forceGeneratingFeed, boolean forceGeneratingReopenFeed, boolean enableBoardPreparation, Boolean isEnablePreparation, BaseEntity editor, Boolean isEnableDecline, ResultCallback<Boolean> callback);
    /**
     * The source transaction is identified by its board id together with its sequence number.
     */
    void replaceTransaction(String fromBoardId, long fromSequence, String title, String subTitle, DueConfig dueConfig, Boolean excludeWeekends, final ResultCallback<Void> callback);

    /**
     * setItemStatus and updateItemStatus both take a step, an action and a status.
     * updateItemStatus also takes custom action, data and result strings and a feed-suppression
     * flag.
     */
    void setItemStatus(Transaction.TransactionStep step, Transaction.Action action, int status, ResultCallback<Void> callback);

    void updateItemStatus(Transaction.TransactionStep step, Transaction.Action action, int status, String customAction, String customData, String customResult, boolean supressFeed, ResultCallback<Void> callback);

    void createFolder(WorkflowStep step, String name, String description, DueConfig dueConfig, Boolean excludeWeekends, Boolean hasCustomFolder, String customFolderName, Boolean parallelWithPreviousFolder, BoardTemplate template, boolean suppressFeed, boolean enableBoardPreparation, boolean isEnableDecline, ResultCallback<Void> callback);

    void release();

    void updateItem(String title, String subTitle, DueConfig dueConfig, Boolean excludeWeekends, int status, Boolean hasCustomFolder, String customFolderName, boolean createAttachmentFolder, String customData, ItemMerger steps, boolean forceGeneratingFeed, boolean forceGeneratingReopenFeed, boolean enableBoardPreparation, Boolean isEnablePreparation, BaseEntity editor, Boolean isEnableDecline, ResultCallback<Boolean> callback);

    /**
     * Carries the same option set as createItem, except that its due time is named dueTime and the
     * preparation flag isPrepared.
     */
    void createBinderWithOptions(String title, String subTitle, long dueTime, Boolean hasCustomFolder, String customFolderName, boolean createAttachmentFolder, String customData, ItemMerger mergeSteps, boolean forceGenerateFeed, boolean forceGenerateReopenFeed, boolean isPrepared, Boolean isEnablePreparation, BaseEntity editor, Boolean isEnableDecline, ResultCallback<Boolean> callback);

    void subscribeBinder(Transaction binder, BinderActionListener listener);

    void moveItem(Transaction.TransactionStep step, Transaction.Action action, String customData, ResultCallback<Void> callback);

    /**
     * Marks the transaction completed; a non-empty customResult is sent as its custom_result.
     */
    void markAsCompleted(String customResult, ResultCallback<Void> callback);

    void updateViewTime(String stepId, ResultCallback<Void> callback);

    void dispose();

    // The names callers use beside the declared ones.

    default void cleanup() {
        dispose(); // a closing page drops its subscriptions (release subscribes to the steps)
    }
}
