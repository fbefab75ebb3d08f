/*
 * Turns the core manager's action-item list into the displayed list. Each item is filtered by type
 * (signature, transaction, anything else as an event), the survivors are sorted newest-enabled
 * first, and the result is posted to displayItems. badgeCount counts the displayed items enabled
 * after the organization's sync time. A refresh runs on action-item changes, on ACL changes and
 * once a minute through a main-looper handler; each change cancels the pending tick and restarts
 * the minute. Filtering also stamps enabled times back through UserActions.updateContact.
 * loadBoard fetches a transaction's flow and posts it to boardLiveData. Listeners added in the
 * constructor are removed in onCleared.
 */
package app.actionitems;

import app.workspace.AclManager;
import app.workspace.ChangeListener;
import app.workspace.MepCoreManager;

import app.core.UserActions;

import app.model2.Binder2;
import app.model2.BoardUser;
import app.model2.FlowItem;
import app.model2.TodoItem;
import app.model2.Transaction;
import app.model2.UserBinder;

import app.interactor.BinderController;
import app.interactor.BinderRepository;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import app.res.FeatureFlags;

import app.util2.DateFormatter;

import files.FileUtil;

import feature.FeatureToggles;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.databinding.ObservableInt;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HomeViewModel extends AndroidViewModel implements ChangeListener<UserBinder>, AclManager.ChangeListener {

    /**
     * Working copy of the core action-item list. onItemsCreated and onItemsDeleted change it in
     * place, and refreshDisplay needs it non-null, which loadInitialItems ensures in the
     * constructor.
     */
    private MutableLiveData<List<UserBinder>> allItems = new MutableLiveData<>();
    private MutableLiveData<List<UserBinder>> displayItems = new MutableLiveData<>();
    /**
     * Recomputed on every refresh from the sorted display list.
     */
    private ObservableInt badgeCount = new ObservableInt();
    /**
     * Set only from loadBoard's fetch callback; the fragment observes it to open the flow.
     */
    public MutableLiveData<FlowItem> boardLiveData = new MutableLiveData<>();

    // Re-evaluates the displayed items once a minute
    private Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refreshDisplay(true);
            // Each tick schedules the next one, so the chain runs until removeCallbacksAndMessages
            // cancels it.
            refreshHandler.sendEmptyMessageDelayed(0, 60 * 1000);
        }
    };

    private Comparator<UserBinder> itemComparator = (o1, o2) -> compareItems(o1, o2);

    public HomeViewModel(Application application) {
        super(application);

        MepCoreManager.getInstance().getActionItemList().addChangeListener(this);
        MepCoreManager.getInstance().getAclManager().addRefreshListener(this);

        loadInitialItems();
        // The first tick comes one minute after construction; until then only change events
        // refresh.
        refreshHandler.sendEmptyMessageDelayed(0, 60 * 1000);
    }

    private boolean isVisibleSignature(Binder2 item) {
        // Visible only when the signee passes FileUtil's check and the status equals 20.
        return FileUtil.isValidSignee(item.getSignee()) && item.getStatus() == 20;
    }

    private boolean isVisibleEvent(TodoItem item) {
        long startTime = item.getStartTime();
        long endTime = item.getEndTime();
        // Events show only for users who can manage teams with the event flag on. Then an event is
        // visible if it has no start, its start has passed, or its end is past. A start of 0 shows
        // it whatever the end; a future start with end 0 hides it.
        if (MepCoreManager.getInstance().getAclManager().canManageTeams() && FeatureToggles.getInstance().isEnabled(FeatureFlags.eventActionItems)) {
            return ((startTime != 0 && startTime <= System.currentTimeMillis()) || (endTime != 0 && DateFormatter.isPast(endTime)))
                    || startTime == 0;
        } else {
            return false;
        }
    }

    // Most recently enabled first; equal times are ordered by name
    private static int compareItems(UserBinder o1, UserBinder o2) {
        if (o2.getEnabledTime() == o1.getEnabledTime()) {
            TodoItem item1 = new TodoItem();
            item1.setInnerBoardId(o1.getInnerBoardId());
            item1.setItemId(o1.getItemId());
            TodoItem item2 = new TodoItem();
            item2.setInnerBoardId(o2.getInnerBoardId());
            item2.setItemId(o2.getItemId());
            return item1.getName().toLowerCase().compareTo(item2.getName().toLowerCase());
        }
        return Long.compare(o2.getEnabledTime(), o1.getEnabledTime());
    }

    private void loadInitialItems() {
        List<UserBinder> items = MepCoreManager.getInstance().getActionItemList().getBinders();
        allItems.setValue(items);
        refreshDisplay(false);
    }

    private void refreshDisplay(boolean fromTimer) {
        List<UserBinder> list = allItems.getValue();
        List<UserBinder> mList = new ArrayList<>();
        for (UserBinder item : list) {
            // Items that are both Sr and board type 100 are never displayed.
            if (item.isSr() && item.isBoardType100()) {
                continue;
            }
            // Any type other than signature or transaction is handled as an event; the type must
            // not be null.
            if (item.getItemType().equals("signature")) {
                addSignature(mList, item);
            } else if (item.getItemType().equals("transaction")) {
                addTransaction(mList, item);
            } else {
                addEventItem(fromTimer, mList, item);
            }
        }
        Collections.sort(mList, itemComparator);
        int count = 0;
        for (UserBinder item : mList) {
            // Example: a sync time of 1000 with enabled times 1500, 800 and 0 gives a count of 1.
            if (item.getEnabledTime() > MyProfileInteractorImpl.getInstance().getOrganization().getSyncTime()) {
                count++;
            }
        }
        badgeCount.set(count);
        // setValue must be called on the main thread; the timer ticks run on the main looper.
        displayItems.setValue(mList);
    }

    private void addSignature(List<UserBinder> mList, UserBinder item) {
        Binder2 signature = new Binder2();
        signature.setInnerBoardId(item.getInnerBoardId());
        signature.setItemId(item.getItemId());

        if (isVisibleSignature(signature)) {
            mList.add(item);
            // A visible signature that was never stamped (enabled time 0) is stamped with the
            // signature's updated time. It is listed in this refresh regardless.
            if (item.getEnabledTime() == 0) {
                UserActions.updateContact(item, signature.getUpdatedTime(), null);
            }
        }
    }

    private void addEventItem(boolean fromTimer, List<UserBinder> mList, UserBinder item) {
        TodoItem todoItem = new TodoItem();
        todoItem.setInnerBoardId(item.getInnerBoardId());
        todoItem.setItemId(item.getItemId());
        if (!isVisibleEvent(todoItem)) {
            return;
        }
        long startTime = todoItem.getStartTime();
        long endTime = DateFormatter.toStartOfDay(todoItem.getEndTime());
        long itemEnabledTime = item.getEnabledTime();
        long itemCreatedTime = todoItem.getCreatedTime();
        // Stamping happens only while the enabled time is 0. On a timer tick, a started event
        // takes its start time; otherwise an event past its end takes the end when end < start,
        // else its created time. Example: start 0 with the end reached gives end < 0 false, so the
        // created time is used. Outside the timer, the created time is used at once.
        if (fromTimer) {
            if (startTime != 0 && startTime <= System.currentTimeMillis()) {
                if (itemEnabledTime == 0) {
                    UserActions.updateContact(item, todoItem.getStartTime(), null);
                }
            } else if (endTime != 0 && endTime <= System.currentTimeMillis()) {
                if (itemEnabledTime == 0 && endTime < startTime) {
                    UserActions.updateContact(item, endTime, null);
                } else if (itemEnabledTime == 0) {
                    UserActions.updateContact(item, itemCreatedTime, null);
                }
            }
        } else {
            if (itemEnabledTime == 0) {
                UserActions.updateContact(item, itemCreatedTime, null);
            }
        }
        // Every visible event is listed, whether or not it was stamped.
        mList.add(item);
    }

    private static void addTransaction(List<UserBinder> mList, UserBinder item) {
        Transaction transaction = new Transaction();
        transaction.setInnerBoardId(item.getInnerBoardId());
        transaction.setItemId(item.getItemId());
        // An inactive transaction is dropped and its enabled time reset to 0. If it becomes active
        // again, it is stamped anew with its due date (one with no due date keeps 0: saving 0
        // again would only bring another update and another refresh).
        if (transaction.isActive()) {
            mList.add(item);
            if (item.getEnabledTime() == 0 && transaction.getDueDate() != 0) {
                UserActions.updateContact(item, transaction.getDueDate(), null);
            }
        } else {
            if (item.getEnabledTime() != 0) {
                UserActions.updateContact(item, 0L, null);
            }
        }
    }

    @Override
    public void onItemsCreated(Collection<UserBinder> items) {
        // Cancels the pending tick before refreshing and restarts a full minute afterwards, so
        // ticks stay a minute after the last change. The other change callbacks follow the same
        // pattern.
        refreshHandler.removeCallbacksAndMessages(null);
        allItems.getValue().addAll(items);
        refreshDisplay(false);
        refreshHandler.sendEmptyMessageDelayed(0, 60 * 1000);
    }

    @Override
    public void onItemsUpdated(Collection<UserBinder> items) {
        refreshHandler.removeCallbacksAndMessages(null);
        // The updated items aren't merged; the refresh re-reads allItems as it stands.
        refreshDisplay(false);
        refreshHandler.sendEmptyMessageDelayed(0, 60 * 1000);
    }

    @Override
    public void onChanged() {
        refreshHandler.removeCallbacksAndMessages(null);
        refreshDisplay(false);
        refreshHandler.sendEmptyMessageDelayed(0, 60 * 1000);
    }

    public MutableLiveData<FlowItem> getBoardLiveData() {
        return this.boardLiveData;
    }

    public MutableLiveData<List<UserBinder>> getDisplayItems() {
        return displayItems;
    }

    public ObservableInt getBadgeCount() {
        return badgeCount;
    }

    @Override
    public void onItemsDeleted(Collection<UserBinder> items) {
        refreshHandler.removeCallbacksAndMessages(null);
        // Removes entries equal to any deleted item.
        allItems.getValue().removeAll(items);
        refreshDisplay(false);
        refreshHandler.sendEmptyMessageDelayed(0, 60 * 1000);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        MepCoreManager.getInstance().getActionItemList().removeChangeListener(this);
        MepCoreManager.getInstance().getAclManager().removeRefreshListener(this);
        // Stops the minute timer so no refresh runs after the view model is cleared.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Each call creates its own BinderController. Only onUpToDateChanged acts, whatever its
     * argument: it fetches the transaction's FlowItem and posts it to boardLiveData. Every other
     * event, and a fetch error, is ignored and leaves the LiveData unchanged. Each later
     * up-to-date change fetches and posts again.
     */
    public void loadBoard(Transaction transaction) {
        BinderRepository repository = new BinderController();
        repository.addBinderListener(new BinderRepository.BinderEventListener() {
            @Override
            public void onCleared() {

            }

            @Override
            public void onDeleted() {

            }

            @Override
            public void onFailed(int code, String errorMsg) {

            }

            @Override
            public void onUpdateFailed(int code, String errorMsg) {

            }

            @Override
            public void onRsvpUpdated() {

            }

            @Override
            public void onMemberChanged(BinderRepository.BinderMember item) {

            }

            @Override
            public void onMembersAdded(List<BoardUser> users) {

            }

            @Override
            public void onMembersRemoved(List<BoardUser> users) {

            }

            @Override
            public void onMembersUpdated(List<BoardUser> users) {

            }

            @Override
            public void onErrorReceived(int code, String errorMsg) {

            }

            @Override
            public void onUpToDateChanged(boolean upToDate) {
                repository.fetchItem(transaction, new ResultCallback<FlowItem>() {
                    @Override
                    public void onSuccess(FlowItem flowItem) {
                        boardLiveData.setValue(flowItem);
                    }

                    @Override
                    public void onError(int code, String errorMsg) {

                    }
                });
            }

            @Override
            public void onUpToDate() {

            }

            @Override
            public void onThumbnailUpdated() {

            }

            @Override
            public void onStatusChanged(int statusCode) {

            }

            @Override
            public void onSessionsUpdated() {

            }

            @Override
            public void onTyping(BoardUser user, long time) {

            }

            @Override
            public void onRoutingUpdated() {

            }
        });
        // The listener is added before this fetch, so events raised by the fetch reach it.
        repository.fetchBinderSummary(transaction.getBoardId(), null);
    }
}
