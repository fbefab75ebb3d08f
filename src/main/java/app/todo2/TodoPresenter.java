package app.todo2;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.actionobject.AbsFlowDetailsPresenter;

import app.model2.BaseObject;
import app.model2.BinderPage;
import app.model2.BinderReference;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Feed;
import app.model2.MediaItem;
import app.model2.TaskEntity;
import app.model2.TodoItem;
import app.model2.User;
import app.model2.UserBinder;

import app.interactor.BinderInteractor2;
import app.interactor.Callback;
import app.interactor.BinderController;
import app.interactor.BinderInteractorImpl;
import app.interactor.BinderTodoInteractor;
import app.interactor.BinderTodoListInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.TodoListInteractor;
import app.interactor.ViewTokenInteractor;

import app.event.BusEvent;

import app.util2.BinderActionUtil;

import livechat.MepClientDelegate;

import format.ReplacementMap;

/**
 * Implementing BinderFeedListener lets the interactor push the to-do's feeds straight into this
 * presenter, where they are passed on to the activity handlers of the base class.
 */
public class TodoPresenter extends AbsFlowDetailsPresenter<TodoView, TodoItem> implements BinderInteractor2.BinderFeedListener {
    /**
     * Package-private so CopyTodoCallback and DeleteOriginalCallback log under the same tag.
     */
    static final String TAG = TodoPresenter.class.getSimpleName();
    /**
     * This is null until initTodoInteractor runs, which needs a base object. Public actions check
     * it before use.
     */
    BinderInteractor2 todoInteractor;

    /**
     * Set by copyOrMoveTo and read by CopyTodoCallback once the copy finishes. True makes the copy
     * a move by calling the interactor's deleteTodo on the source, as deleteTodo does.
     */
    boolean isMove;

    /**
     * Written only by findTodoObject once readBinder succeeds, and kept even if the later to-do
     * lookup fails; getBinder returns null before that.
     */
    private Board binder;
    /**
     * Holds whatever findTodoObject last received, which may be null when the lookup finds
     * nothing, or the value passed to setTodo.
     */
    private TodoItem todoObject;
    // When the todo is opened from my todo list, the real BinderTodo is looked up after the binder has loaded.
    private boolean mIsFromMytodoList = false;

    /**
     * Reassign the action to myself
     */
    private void reassignActionToMyself(Callback<Void> callback) {
        Log.i(TAG, "reassignActionToMyself");

        if (baseObject.getTeam() != null) {
            reassignTo(MyProfileInteractorImpl.getInstance().getOrganization().getUserId(), "", callback);
        } else {
            assignToUser(MyProfileInteractorImpl.getInstance().getOrganization(), callback);
        }
    }

    public void findTodoObject(String viewToken) {
        ViewTokenInteractor viewTokenInteractor = new ViewTokenInteractor();
        viewTokenInteractor.setViewToken(viewToken);
        viewTokenInteractor.readBinder(null, new ResultCallback<Board>() {
            @Override
            public void onCompleted(Board binder) {
                TodoPresenter.this.binder = binder;
                viewTokenInteractor.findTodoObject(baseObject.getSequence(), new ResultCallback<TodoItem>() {
                    @Override
                    public void onCompleted(TodoItem todoItem) {
                        todoObject = todoItem;
                        if (todoItem != null) {
                            List<BinderReference> attachments = todoItem.getAttachments();
                            if (view != null) {
                                view.showAttachments(attachments);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "findTodoObject errorCode={}, message={}", errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "readBinder errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    public Board getBinder() {
        return binder;
    }

    public TodoItem getTodoObject() {
        return todoObject;
    }

    public void setFromMyTodoList(boolean isFromMyTodoList){
        mIsFromMytodoList = isFromMyTodoList;
    }

    /** The binder's up-to-date news (AbsFlowDetailsPresenter overrides it) also reaches onBinderLoadSuccess: the to-do is shown. */
    @Override
    public void onUpToDateChanged(boolean upToDate) {
        super.onUpToDateChanged(upToDate);
        onBinderLoadSuccess(upToDate);
    }

    @Override
    public void onBinderLoadSuccess(boolean sync) {
        super.onBinderLoadSuccess(sync);
        Log.d(TAG, "onBinderLoadSuccess(), mIsFromMytodoList={}", mIsFromMytodoList);
        // Handle the load completion of the current BinderTodo is opened from MyToDoList.
        if (mIsFromMytodoList) {
            // A throwaway list interactor, given a Board that carries only the binder id, fetches
            // every task in the binder.
            TodoListInteractor mTodoListInteractor = new BinderTodoListInteractorImpl();
            Board tmp_binder = new Board();
            tmp_binder.setObjectId(this.baseObject.getBinderId());
            mTodoListInteractor.init(tmp_binder, null);
            mTodoListInteractor.retrieveAllTodos(new ResultCallback<List<TaskEntity>>() {
                @Override
                public void onCompleted(List<TaskEntity> response) {
                    Log.i(TAG, "onCompleted called with: response = {}", response);
                    for (TaskEntity taskEntity : response) {
                        if (taskEntity instanceof TodoItem && taskEntity.getSequence() == baseObject.getSequence()) {
                            baseObject = (TodoItem) taskEntity;
                            initView();
                            if (view != null) {
                                view.refreshRegularObject();
                            }
                            return;
                        }
                    }

                    Log.e(TAG, "Can't find the real BinderTodo");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        } else {
            // Outside my to-do list, baseObject is already the real to-do and is shown as is.
            initView();
        }
    }

    /** The to-do's feeds (its activities) as the feed listener reports them. */
    @Override
    public void onBindersCreated(List<Feed> binders) {
        onActivitiesCreated(binders);
    }

    @Override
    public void onBindersUpdated(List<Feed> binders) {
        onActivitiesUpdated(binders);
    }

    @Override
    public void onBindersRemoved(List<Feed> binders) {
        onActivitiesDeleted(binders);
    }

    /** The to-do shown (null until findTodoObject finds it for a read-only screen). */
    public void setTodo(TodoItem todo) {
        this.todoObject = todo;
        // the page's object: bindView finds its binder from it
        setBaseObject(todo);
    }

    /**
     * Creates the share link (a view token) of the object, or a new one in place of the current
     * when create is false; the view reloads the to-do, which then carries the link.
     */
    public void createShareLink(String type, String objectId, boolean create) {
        Log.i(TAG, "createShareLink: type={}, id={}, create={}", type, objectId, create);
        // Only objectId and type reach shareItem; create appears just in the log line above.
        // Errors are logged, and the view is not told.
        new BinderController(binderObject).shareItem(objectId, type, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.onDataUpdated();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "createShareLink errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    /** A comment on the to-do: a reply to feed when one is selected, else a new comment. */
    public void postComment(Feed feed, String text, List<String> mentions) {
        // With no selected feed the text becomes a new top-level comment; the reply passes null as
        // its third argument.
        if (feed != null) {
            sendCommentReply(feed, text, null, mentions);
        } else {
            createComment(text, mentions);
        }
    }

    public void deleteComment(Feed feed) {
        // A null feed means there is no comment to delete, so nothing is sent.
        if (feed == null) {
            return;
        }
        todoInteractor.deleteComment(feed.getTodoComment(), new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "Todo deleteComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "Todo deleteComment(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void updateComment2(String who, long when, String what) {
        if (todoInteractor != null) {
            // This comment carries only who and when; the text, original text and mentions are all
            // null.
            todoInteractor.createComment(null, null, null, who, when, null, null, new Callback<MediaItem>() {
                @Override
                public void onCompleted(MediaItem response) {
                    Log.i(TAG, "Todo createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "Todo createComment(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
            // The view is notified at once, before the server answers, with no mentions; a failed
            // send only reaches the log.
            if (view != null) {
                view.onCommentSent(null, teamMembers);
            }
        }
    }

    public void updateTodoComment(Feed feed, String text, List<String> subordinates) {
        if (feed == null) {
            return;
        }
        // The text is run through each entry of ReplacementMap in turn, with each key used as a
        // regular expression on the previous result. original keeps the untouched text only when
        // some entry changed it, and is empty otherwise. For example, an entry mapping ab to cd
        // turns abc into cdc and sets original to abc. With null or empty text, nothing is
        // replaced and original equals text.
        String original = text;
        if (!TextUtils.isEmpty(text)) {
            String temp = text;
            for (Map.Entry<String, String> v : ReplacementMap.getReplacements().entrySet()) {
                temp = temp.replaceAll(v.getKey(), v.getValue());
            }
            original = temp.equals(text) ? "" : text;
            text = temp;
        }
        todoInteractor.updateComment(feed.getTodoComment(), text, original, subordinates, null, null, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "Todo updateTodoComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "Todo updateTodoComment(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void sendTextMessage(String text, List<String> subordinates) {
        if (todoInteractor == null) {
            return;
        }
        // Same replacement rule as updateTodoComment: original is non-empty only when a
        // ReplacementMap entry changed the text.
        String original = text;
        if (!TextUtils.isEmpty(text)) {
            String temp = text;
            for (Map.Entry<String, String> v : ReplacementMap.getReplacements().entrySet()) {
                temp = temp.replaceAll(v.getKey(), v.getValue());
            }
            original = temp.equals(text) ? "" : text;
            text = temp;
        }
        // Unlike updateComment2, this sends the text, original and mentions, with a null author
        // and 0L as the time.
        todoInteractor.createComment(text, original, subordinates, null, 0L, null,
                null, new Callback<MediaItem>() {
                    @Override
                    public void onCompleted(MediaItem response) {
                        Log.i(TAG, "Todo createComment(), completed.");
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "Todo createComment(), errorCode={}, message={}", errorCode, errorMessage);
                    }
                });
        // Sent before the comment is confirmed, so the view clears input and shows mentions
        // whether or not createComment later fails.
        if (view != null) {
            view.onCommentSent(subordinates, teamMembers);
        }
    }

    @Override
    public void onRefreshed() {
        if (view != null) {
            view.onDataUpdated();
        }
    }

    @Override
    public void onTimeUpdated(long dueDate) {
        if (todoInteractor != null) {
            // Success hides progress that the caller is expected to have shown; this method does
            // not show it.
            todoInteractor.setDueDate(dueDate, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "setDueDate errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void onError5() {
        if (view != null) {
            // The time shown comes from baseObject, not from an argument, so it is whatever the
            // current base object holds.
            view.showReminder(baseObject.getReminderTime());
        }
    }

    @Override
    public void onMembersRemoved3(List<BinderReference> attachments) {
        // All three attachment callbacks do the same thing: the list argument is only logged, and
        // the view reloads attachments by itself.
        Log.i(TAG, "onAttachmentsUpdated: attachments={}", attachments);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    @Override
    public void onTodoDeleted() {

    }

    @Override
    public void onMembersUpdated3(List<BinderReference> attachments) {
        Log.i(TAG, "onAttachmentsCreated: attachments={}", attachments);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    @Override
    public void onMembersLoaded(List<BinderReference> attachments) {
        Log.i(TAG, "onAttachmentsDeleted: attachments={}", attachments);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    @Override
    public void onUnreadCountChanged(int number) {

    }

    @Override
    public void onDueTimeChanged(long mRemindDate) {
        Log.i(TAG, "setRemindMe: timeInMillis={}", mRemindDate);
        if (todoInteractor != null) {
            // The new reminder time goes to the interactor with true as its flag; the result is
            // only logged, and the view is not updated here.
            todoInteractor.setMyReminderTime(mRemindDate, true, new Callback<Void>() {

                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "setRemindMe: success");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "setRemindMe: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        } else {
            // Reached only when no interactor exists yet, so the date is dropped.
            Log.w(TAG, "setRemindMe: remind date is not changed!");
        }
    }

    @Override
    public void onCleared2() {
        // Redraws both the to-do fields and its attachments.
        if (view != null) {
            view.refreshRegularObject();
            view.refreshAttachments();
        }
    }

    @Override
    protected void onFilesAttached(List<Document2> files, List<BinderPage> contents) {
        Log.d(TAG, "createAttachments()");
        if (todoInteractor == null) {
            return;
        }
        // Document2 and BinderPage items are merged into one BaseObject list, files first, then
        // pages; null or empty inputs add nothing.
        List<BaseObject> newObjs = new ArrayList<>();
        if (files != null && !files.isEmpty()) {
            newObjs.addAll(files);
        }
        if (contents != null && !contents.isEmpty()) {
            newObjs.addAll(contents);
        }

        // When both inputs are null or empty, the interactor is never called.
        if (newObjs.isEmpty()) {
            Log.e(TAG, "Todo createAttachments refs can not be null");
            return;
        }

        todoInteractor.createAttachments(newObjs, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "Todo createAttachments onCompleted called with: response = {}", response);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "Todo createAttachments onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Only records the mode and switches the view; no copy starts here. The copy begins when
     * processEvent receives type 180 with the target binder, and CopyTodoCallback reads isMove
     * when the copy finishes. Calling this again before then changes what that copy does.
     */
    public void copyOrMoveTo(boolean isMove) {
        Log.i(TAG, "copyOrMoveTo: isMove={}", isMove);
        this.isMove = isMove;
        if (view != null) {
            view.showMoveMode(isMove);
        }
    }

    public void deleteTodo() {
        Log.i(TAG, "delete");
        if (todoInteractor != null) {
            // Progress is shown only when a delete is actually sent; createCallback comes from the
            // base class.
            showProgress();
            todoInteractor.deleteTodo(createCallback(Void.class, TAG));
        }
    }

    public void deleteTodoAttachment(BinderReference file) {
        Log.i(TAG, "deleteTodoAttachment: attachment={}", file);
        // Progress is shown through the view itself, not through the presenter's showProgress.
        if (view != null) {
            view.showProgress();
        }
        if (todoInteractor != null) {
            todoInteractor.deleteAttachment(file, createCallback(Void.class, TAG));
        }
    }

    @Override
    public void setTodoCompletion(final boolean isCompleted) {
        Log.i(TAG, "completeTodo: isCompleted={}", isCompleted);

        // Three paths. Completing with a pending assignee shows progress, invites the current user
        // if needed and reassigns to them, then calls this method again with true. Reopening
        // (false) shows progress and goes straight to setCompleted. Completing without a pending
        // assignee skips showProgress but still hides it on success or error.
        BoardUser assignee = baseObject.getAssignee();
        // A pending assignee is replaced by myself before the todo is completed.
        if (isCompleted && assignee != null && assignee.isPending() && todoInteractor != null) {
            showProgress();

            BinderActionUtil.inviteUserIfNeeded(binderObject, MyProfileInteractorImpl.getInstance().getOrganization().getUserId());

            reassignActionToMyself(new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    // The repeat call re-reads baseObject's assignee before choosing a path.
                    setTodoCompletion(true);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // On a failed reassignment the completion is never sent, and the view goes
                    // back to not completed.
                    hideProgress();
                    Log.e(TAG, "reassignActionToMyself: errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.setCompletedState(false);
                    }
                }
            });
            return;
        } else if (!isCompleted) {
            showProgress();
        }

        if (todoInteractor != null) {
            todoInteractor.setCompleted(isCompleted, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.hideProgress();
                        view.setCompletedState(isCompleted);
                    }

                    // Type 188 is posted after completing and 189 after reopening, carrying
                    // baseObject, on the default EventBus.
                    BusEvent busEvent = new BusEvent(isCompleted ? 188 : 189);
                    busEvent.setObject(baseObject);
                    EventBus.getDefault().post(busEvent);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "completeTodo: errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.hideProgress();
                        // After any failure the view shows the to-do as not completed, even when
                        // the request was to reopen it.
                        view.setCompletedState(false);
                    }
                }
            });
        }
    }

    public void assignTo(User assignee) {
        Log.i(TAG, "assignTo: newAssignee={}, mBaseObject={}", assignee, baseObject);
        if (todoInteractor == null || baseObject == null) {
            Log.i(TAG, "assignTo: assignee is not changed!");
            return;
        }

        boolean changed;
        // A null assignee counts as a change only when someone is assigned now. A non-null one
        // counts when equals differs from the current assignee. For example, assigning user A to a
        // to-do already held by A, or null to an unassigned one, sends nothing.
        if (assignee == null && ((TodoItem) baseObject).getAssignee() != null) {
            changed = true;
        } else if (assignee != null && !assignee.equals(baseObject.getAssignee())) {
            changed = true;
        } else {
            changed = false;
        }

        Log.i(TAG, "assignTo: changed={}", changed);
        if (changed) {
            // Errors are only logged; the view hears nothing unless the call succeeds.
            todoInteractor.setAssignee(assignee, false, true, true, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "assignTo: success");
                    if (view != null) {
                        view.onAssignSuccess();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "assignTo: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    private void assignToUser(User assignee, Callback<Void> callback) {
        Log.i(TAG, "assignToUser: newAssignee={}, mBaseObject={}", assignee, baseObject);
        // Silently does nothing, and never calls callback, when there is no interactor or base
        // object.
        if (null != todoInteractor && null != baseObject) {
            todoInteractor.setAssignee(assignee, true, true, false, callback);
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    @Override
    public void attachView(TodoView view) {
        super.attachView(view);
    }

    /**
     * Handles only the listed event types and ignores the rest.
     */
    @Subscribe
    @SuppressWarnings("unused")
    public void processEvent(BusEvent event) {
        int action = event.getType();
        switch (action) {
            case 221:
                view.refreshAttachments();
                break;
            case 180: {
                showProgress();
                // The event object is cast to UserBinder, so a type-180 event must carry the
                // target binder. Progress is shown before the interactor check.
                UserBinder targetBinder = (UserBinder) event.getObject();
                Log.i(TAG, "ACTION_TODO_COPY_MOVE: targetBinder={}", targetBinder);
                if (todoInteractor != null) {
                    // The callback gets this presenter and the target. For a move it deletes the
                    // original through DeleteOriginalCallback; otherwise it records the copy.
                    todoInteractor.copyTodo(targetBinder, new CopyTodoCallback(this, targetBinder));
                }
            }
            break;
            case 229:
                Log.d(TAG, "processEvent: ACTION_REGULAR_OBJECT_EDITED");
                view.refreshRegularObject();
                break;

            case 228:
                Log.d(TAG, "processEvent: ACTION_FLOW_STEP_ADDED");
                view.onFlowStepAdded();
                break;
            case 230:
                Log.d(TAG, "processEvent: ACTION_FLOW_STEP_EDITED");
                view.onFlowStepEdited();
                break;
        }
    }

    /**
     * The order matters: subscribeActivities needs the interactor that initTodoInteractor creates,
     * so calling it first would load nothing. A mocked base object gets no activity feed.
     */
    private void initView() {
        if (view != null) {
            view.showTodo((TodoItem) baseObject);
        }
        initTodoInteractor();
        if (!isMockedBaseObject()) {
            subscribeActivities();
        }
    }

    /**
     * Runs on every initView, so a previous interactor is reset before the new one takes its place
     * and registers this presenter as the listener for baseObject.
     */
    private void initTodoInteractor() {
        if (baseObject != null) {
            if (todoInteractor != null) {
                todoInteractor.reset();
            }
            todoInteractor = createTodoInteractor();
            todoInteractor.addListener(baseObject, this);
            todoInteractor.setUploader(MepClientDelegate.getGeotagListener());
            MepClientDelegate.getCallListener();
            todoInteractor.loadMyTags(null);
            // the first list of its files: the page shows the to-do with them (later changes come as pushes)
            todoInteractor.loadMembers(new Callback<List<BinderReference>>() {
                @Override
                public void onCompleted(List<BinderReference> attachments) {
                    // The first attachment list goes through the same path as a push, which
                    // refreshes the view's attachments; onError is not overridden here.
                    onMembersUpdated3(attachments);
                }
            });
        } else {
            Log.w(TAG, "initTodoInteractor: no base object!");
        }
    }

    /**
     * Loads the current activities once; later changes arrive through onBindersCreated,
     * onBindersUpdated and onBindersRemoved.
     */
    private void subscribeActivities() {
        if (todoInteractor != null) {
            todoInteractor.loadActivities(new Callback<List<Feed>>() {
                @Override
                public void onCompleted(List<Feed> response) {
                    if (view != null) {
                        view.addActivities(response);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "subscribeActivities errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    public void reassignTo(String subBinderId, String orgName, ResultCallback<Void> callback) {
        // Without an interactor it logs and returns, and callback is never called.
        if (todoInteractor == null) {
            Log.w(TAG, "reassignTo: no todo interactor!");
            return;
        }
        todoInteractor.reassignTo(subBinderId, orgName, callback);
    }

    /**
     * A package-private factory, so a subclass in this package can supply another
     * BinderInteractor2 to initTodoInteractor.
     */
    BinderInteractor2 createTodoInteractor() {
        return new BinderTodoInteractor();
    }
}
