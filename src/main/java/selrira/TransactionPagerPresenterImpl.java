/*
 * Loads transactions from the shared transaction manager, splits them into three lists and shows
 * the one chosen by mode. mode comes from the transaction given to initialize, which must run
 * before reload can do anything, because it also fetches the store and registers this presenter as
 * a store listener. Deletions reported by the store either close the view, when they hit the
 * selected transaction, or trigger a reload; created and updated events are ignored.
 */
package selrira;

import app.workspace.ChangeListener;
import app.workspace.MepCoreManager;
import app.workspace.TransactionManager;

import app.call.util.BinderTransactionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.model2.FormWidget;
import app.model2.Transaction;

public class TransactionPagerPresenterImpl implements TransactionPagerPresenter, ChangeListener<FormWidget> {

    private Transaction binderTransaction;
    private FormWidget selectedTransaction;
    private TransactionPagerView view;
    /**
     * Set only in initialize; while it is null, reload shows progress and returns.
     */
    private TransactionManager transactionStore;
    // 1, 2 and 3 pick the first, second or third list filled by classify()
    private int mode = 1;

    @Override
    public void initialize(Transaction binderTransaction) {
        this.binderTransaction = binderTransaction;
        this.updateMode();

        transactionStore = MepCoreManager.getInstance().getTransactionManager();
        // Registers this presenter for store changes; cleanup removes it again.
        transactionStore.addOrgListener(this);
    }

    @Override
    public void cleanup() {
        if (transactionStore != null) {
            transactionStore.removeOrgListener(this);
        }
    }

    /**
     * Completed gives 3; active with type 10 gives 1; anything else gives 2. With a null
     * transaction the default of 1 stays. Example: an active, not completed transaction of type 10
     * selects the first list.
     */
    private void updateMode() {
        if (binderTransaction != null) {
            if (binderTransaction.isCompleted()) {
                mode = 3;
            } else if (binderTransaction.isActive() && binderTransaction.getType() == 10) {
                mode = 1;
            } else {
                mode = 2;
            }
        }
    }

    @Override
    public void reload() {

        if (view != null) {
            // Progress is shown first and hidden either after the list is handed over or when the
            // store has no cached list.
            view.showProgress();
        }

        if (transactionStore != null) {

            List<FormWidget> cachedList = transactionStore.getTransactions();
            if (cachedList == null) {
                if (view != null) {
                    view.hideProgress();
                }
                return;
            }

            // A copy is partitioned so the store's cached list is left unchanged.
            List<FormWidget> tempList = new ArrayList<>(cachedList);
            List<FormWidget> allActions = new ArrayList<>();
            List<FormWidget> commonActions = new ArrayList<>();
            List<FormWidget> activeActions = new ArrayList<>();

            BinderTransactionUtil.partitionTransactions(
                    tempList,
                    allActions,
                    commonActions,
                    activeActions
            );

            if (view != null) {
                // A mode other than 1, 2 or 3 shows nothing, but progress is still hidden.
                switch (mode) {
                    case 1:
                        view.showTransactions(allActions);
                        break;
                    case 2:
                        view.showTransactions(commonActions);
                        break;
                    case 3:
                        view.showTransactions(activeActions);
                        break;
                }
                view.hideProgress();
            }
        }
    }

    @Override
    public void setSelectedTransaction(FormWidget transaction) {
        this.selectedTransaction = transaction;
    }

    // Store 相关
    @Override
    public void onItemsUpdated(Collection<FormWidget> models) {
        // nothing
    }

    @Override
    public void onItemsDeleted(Collection<FormWidget> models) {
        // Only the first deleted item is checked. If it equals the selection and a view is
        // attached, the screen closes without reloading; in every other case, including a null or
        // empty collection, the list is reloaded.
        if (models != null) {
            Iterator<FormWidget> it = models.iterator();
            if (it.hasNext()) {
                FormWidget obj = it.next();
                if (selectedTransaction != null && selectedTransaction.equals(obj)) {
                    if (view != null) {
                        view.onClose();
                        return;
                    }
                }
            }
        }

        reload();
    }

    @Override
    public void onItemsCreated(Collection<FormWidget> models) {
        // nothing
    }

    @Override
    public void attachView(TransactionPagerView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

}
