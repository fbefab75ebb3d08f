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
     * merge receives the transaction together with local and remote JSON arrays, and reports its
     * outcome as a boolean.
     */
    interface ItemMerger {
        boolean merge(Transaction feed, JSONArray localItems, JSONArray remoteItems);
    }
    /**
     * Item changes arrive as lists of TransactionStep, and member changes as lists of
     * BinderReference.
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
     * memberOfBinder is the only thing that separates this from loadMembers.
     */
    void loadMembersFiltered(boolean memberOfBinder, ResultCallback<List<BinderReference>> callback);

    void updateItemDetail(Transaction.TransactionStep item, String comment, String description, Boolean completed, ResultCallback<Void> callback);

    void updateMember(BoardUser user, String property, String value, Boolean isAdd, ResultCallback<Void> callback);

    void updateOwner(Document2 owner, boolean notify, ResultCallback<Void> callback);

    void setPublic(boolean pub, ResultCallback<Void> callback);
    void addMembers(List<BinderReference> members, ResultCallback<Void> callback);

    void removeItem(Folder item, ResultCallback<Void> callback);

    void removeItemsByIds(List<String> itemIds, ResultCallback<Void> callback);

    /**
     * The item is addressed by its sequence number, and the answer comes back as a Boolean.
     */
    void checkItemExists(long sequence, ResultCallback<Boolean> callback);

    void setReminderTime(long orderNo, ResultCallback<Void> callback);

    /**
     * Many parameters share a type, including several boolean and Boolean flags, so a misordered
     * argument still compiles.
     */
    void createItem(String item, String iteration, long time, int schedule, Boolean permit, String dueDate, boolean remind, String contact, ItemMerger merger, boolean create, boolean move, boolean isTemplate, Boolean blocks, BaseEntity assignees, Boolean addToTodo, ResultCallback<Boolean> callback);
    void replaceTransaction(String orderNo, long actionType, String ownerId, String targetId, DueConfig dueConfig, Boolean emailOnly, final ResultCallback<Void> callback);

    void setItemStatus(Transaction.TransactionStep status, Transaction.Action item, int ssostatus, ResultCallback<Void> callback);

    void updateItemStatus(Transaction.TransactionStep status, Transaction.Action item, int ssostatus, String dueDate, String move, String comment, boolean notify, ResultCallback<Void> callback);

    void createFolder(WorkflowStep transactionId, String workflowId, String comment, DueConfig in, Boolean reminder, Boolean insights, String duration, Boolean draft, BoardTemplate dueDate, boolean email, boolean onSubmitted, boolean importance, ResultCallback<Void> callback);

    void release();

    void updateItem(String transactionId, String comment, DueConfig workflowId, Boolean address, int detail, Boolean due, String isWeekday, boolean isTemplate, String isSsoAuth, ItemMerger startDate, boolean endDate, boolean burnAfterReading, boolean isLastLogin, Boolean createdAt, BaseEntity createdBy, Boolean notify, ResultCallback<Boolean> callback);

    void createBinderWithOptions(String name, String comment, long customerId, Boolean isInt, String frequency, boolean state, String type, ItemMerger value, boolean workflowId, boolean properties, boolean readonly, Boolean previousStatus, BaseEntity pinnedBy, Boolean pinnedAt, ResultCallback<Boolean> callback);

    /**
     * The listener receives item and member changes for the given transaction.
     */
    void subscribeBinder(Transaction binder, BinderActionListener listener);

    void moveItem(Transaction.TransactionStep step, Transaction.Action action, String comment, ResultCallback<Void> callback);

    /**
     * The subscription is addressed by the id passed in.
     */
    void unsubscribe(String localeId, ResultCallback<Void> callback);

    void updateViewTime(String itemId, ResultCallback<Void> callback);

    /**
     * Both release and dispose exist, each with no arguments and no callback.
     */
    void dispose();

    // The names callers use beside the declared ones.

    default void cleanup() {
        dispose(); // a closing page drops its subscriptions (release subscribes to the steps)
    }

    default void markDeleted(long orderNo, ResultCallback<Void> callback) {
        setReminderTime(orderNo, callback);
    }

    default void deleteItem(String itemId, ResultCallback<Void> callback) {
        updateViewTime(itemId, callback);
    }
}
