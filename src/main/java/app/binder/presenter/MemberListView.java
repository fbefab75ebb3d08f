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

/**
 * Display contract for the member list screen. Errors also reach it through ErrorCallback.
 * Loading, refreshing and the two empty states are separate calls.
 */
public interface MemberListView extends BaseView {

    void setLoading(boolean loading);

    void showTimedMessage(String message, long duration);

    void showEntities(ArrayList<EntityVO> entities);

    void showBinder(FlowItem flowItem);

    void showMembers(BoardUser boardUser);

    void showDetail(TodoItem todoItem);

    void showSummary(BinderPage page);

    void showEmpty();

    void setTitleRes(int resId);

    void showItem(Binder2 binder);

    void showError(String message);

    void clearSelection();

    void setRefreshing(boolean refreshing);

    void dismissDialog();

    void showSheet(TaskEntity taskEntity);

    void finishView();

    void showRetry();

    void showContact(Document2 document2);

    void setVisibleState(boolean visible);

    void showToast(String message);

    void hideKeyboard();

    void showErrorCode(int code);

    void showNoNetwork();

    void showTitle(String title);

    void hideLoading();

    void showCodeMessage(int code, String message);

    void showAction(Feed feed);

    void resetState();

    void setEnabledState(boolean enabled);

    void refresh();

    void showSuccess();

    void setTimestamp(long timestamp);

    void showEmptyState();

    /** A call started from this binder ended: the screen drops its call banner. */
    void handleCallEnded();

    /** The badge count of the binder was reset (0) or set. */
    void setErrorCode(int code);
}
