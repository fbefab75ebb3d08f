package app.binder.presenter;

import app.mvp.BaseView;

import com.belrazo.binder.ui.vo.EntityVO;

import java.util.ArrayList;

import app.model2.BinderPage;
import app.model2.Binder2;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Feed;
import app.model2.FlowItem;
import app.model2.TaskEntity;
import app.model2.TodoItem;
import app.model2.UserBinder;

/**
 * Display contract for the member list screen. Errors also reach it through ErrorCallback.
 * Loading, refreshing and the two empty states are separate calls.
 */
public interface MemberListView extends BaseView {

    void setLoading(boolean loading);

    void showTimedMessage(String message, long duration);

    void showEntities(ArrayList<EntityVO> entities);



    void showDetail(TodoItem todoItem);

    void showSummary(BinderPage page);

    void showEmpty();


    void showItem(Binder2 binder);

    void showError(String message);

    void clearSelection();



    void showSheet(TaskEntity taskEntity);

    void finishView();

    void showRetry();

    void showContact(Document2 document2);

    void setVisibleState(boolean visible);

    void showToast(String message);

    void hideKeyboard();


    void showNoNetwork();

    void showTitle(String title);

    void hideLoading();


    void showAction(Feed feed);

    void resetState();

    void setEnabledState(boolean enabled);

    void refresh();






    // The screen's own names (BinderFragment), and the presenter's names that reach them.

    void showDetail(FlowItem flow);

    /** Starts an audio call with the peer. */
    void showSummary(BoardUser user);

    void onInviteSentFailed(int errorCode, String message);

    void openItemWithFlag(TaskEntity entity, boolean anchor);

    /** The title follows the member count. */
    void showGroup(int count);

    void onBinderUpToDate();

    void onBinderLoaded();

    void onFilesChanged();

    void onStateChanged(boolean state);

    void showContent();

    void openTargetBinderAfterCopied(UserBinder conversation);

    void notifyFeedNotFound(long timestamp);

    void showAddButton(String module, boolean show);

    default void showBinder(FlowItem flowItem) {
        showDetail(flowItem);
    }

    /** The call with this member started. */
    default void showMembers(BoardUser boardUser) {
        showSummary(boardUser);
    }

    default void setTitleRes(int count) {
        showGroup(count);
    }

    default void setRefreshing(boolean refreshing) {
        onStateChanged(refreshing);
    }

    default void dismissDialog() {
        hideProgress();
    }

    default void showCodeMessage(int code, String message) {
        onInviteSentFailed(code, message);
    }

    default void showSuccess() {
        onBinderUpToDate();
    }

    /** The feed, file or to-do asked for was not found at that time. */
    default void setTimestamp(long timestamp) {
        notifyFeedNotFound(timestamp);
    }

    default void showEmptyState() {
        onBinderLoaded();
    }

    /** A call started from this binder ended: the screen shows its state again. */
    default void handleCallEnded() {
        refresh();
    }

    /** The badge count of the binder was reset (0) or set: the screen shows its state again. */
    default void setErrorCode(int code) {
        refresh();
    }
}
