/*
 * Declares the to-do and binder operations of one binder. These cover creating, copying and
 * deleting to-dos, comments and attachments, assignee, due date and reminder settings, flags,
 * notifications and archiving. A feed listener is attached through addListener. Operations report
 * asynchronously through Callback, except reassignTo, which uses ResultCallback. setUploader
 * supplies the ContentUploader instance the implementation holds.
 */
package app.interactor;

import app.callbacks.DataListener;
import app.callbacks.DueConfig;
import app.model2.BaseObject;
import app.model2.Board;
import app.model2.BinderReference;
import app.model2.Feed;
import app.model2.MediaItem;
import app.model2.TodoItem;
import app.model2.User;
import app.model2.UserBinder;
import app.upload.ContentUploader;
import app.content.FileContent;

import java.util.List;

/**
 * The service interface for all binders
 * <p>
 */
public interface BinderInteractor2 {

    /**
     * The callback receives no value.
     */
    void deleteTodo(Callback<Void> callback);

    void loadActivities(Callback<List<Feed>> callback);

    /**
     * Seven callbacks are abstract and six have empty default bodies, so an implementer only has
     * to override the abstract ones.
     */
    interface BinderFeedListener {
        void onBindersCreated(List<Feed> binders);

        void onBindersUpdated(List<Feed> binders);

        default void onBindersRemoved(List<Feed> binders) {
        }

        void onMembersLoaded(List<BinderReference> members);

        void onMembersUpdated3(List<BinderReference> members);

        void onMembersRemoved3(List<BinderReference> members);

        void onRefreshed();

        void onCleared2();

        default void onSyncCompleted() {
        }

        /** The listeners' names for the first load, a failed sync, the to-do's deletion and its unread count. */
        default void onBindersLoaded(List<Feed> binders) {
        }

        default void onError5() {
        }

        default void onTodoDeleted() {
        }

        default void onUnreadCountChanged(int count) {
        }
    }

    void setAssignee(User assignee, boolean includeMembers,
                        boolean includeTransactions,
                        boolean includeA, Callback<Void> callback);


    void createTodo(Board parentBinder, String name,
                      String description,
                      boolean member, Callback<TodoItem> callback);

    /** Sets my reminder of the to-do to the given time. */
    void setMyReminderTime(long reminderTime, boolean isOwner, Callback<Void> callback);

    void deleteAttachment(final BinderReference attachment, Callback<Void> callback);

    void loadMembers(Callback<List<BinderReference>> callback);

    /**
     * Identifies the binder by a String id, whereas archiveBinder takes a long.
     */
    void updateBinderFlags(String binderId,
                           boolean isumc, boolean flagA, Callback<Void> callback);


    void copyTodo(UserBinder targetBinder, Callback<TodoItem> callback);

    void setUploader(ContentUploader uploader);

    void loadMyTags(DataListener<ChatMessage> listener);

    void setDueDate(long dueDate, Callback<Void> callback);

    void createAttachments(List<BaseObject> items, Callback<Void> callback);

    void archiveBinder(long binderId, boolean flagA, boolean flagB, final Callback<Void> callback);

    void updateItems(List<BaseObject> items, boolean updateName, Callback<Void> callback);

    void updateBinderX(String binderId, String value,
                       Callback<Void> callback);

    void reset();

    /** Reassigns the to-do to the user (and team, when not empty) by id. */
    void reassignTo(String userId, String teamId, ResultCallback<Void> callback);

    /**
     * text and originalText are passed separately, together with the mentioned user ids, a
     * timestamp, content options and an extra ChatMessage permission. The created comment comes
     * back as a MediaItem.
     */
    void createComment(String text, String originalText,
                    List<String> mentionedUserIds,
                    final String message, long timestamp,
                    FileContent options,
                    ChatMessage extraPermission,
                    Callback<MediaItem> callback);

    /**
     * Takes the MediaItem comment to change, with the same text, mention and option arguments that
     * createComment takes.
     */
    void updateComment(MediaItem comment, String text, String originalText,
                   List<String> mentionedUserIds,
                   FileContent options,
                   ChatMessage chatMessage, Callback<Void>
            callback);

    void deleteComment(MediaItem comment, Callback<Void>
            callback);

    void setCompleted(boolean completed, Callback<Void>
            callback);

    void setPermission(DueConfig dueConfig,
                       Boolean enabled, boolean useItem, boolean permissionId, Callback<Void> callback);

    void addListener(TodoItem binder,
                     BinderFeedListener listener);

    void setNotifications(boolean notify,boolean global, Callback<Void>
            callback);
}
