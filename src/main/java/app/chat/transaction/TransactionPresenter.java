/*
 * Finds one transaction for the chat screen and hands it to the attached TransactionView.
 * findTransaction calls queryTransaction, which loads the user binder and searches the
 * transactions it already holds by id. If none matches, openTransaction creates a
 * BinderController, listens for binder events, fetches templates when the binder reports an
 * up-to-date change, and then searches that list. A Transaction2 result goes straight to the view,
 * while a plain Transaction is turned into a FlowItem through fetchItem. The transactionApi field
 * is one controller shared by openTransaction and showTransactionDetail, and destroy releases it.
 */
package app.chat.transaction;

import app.mvp.Presenter;

import com.belrazo.util.Log;

import java.util.List;

import app.interactor.BinderCallbackLogger;
import app.interactor.BinderController;
import app.interactor.BinderRepository;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;

import app.model2.Binder2;
import app.model2.UserBinder;
import app.model2.BoardUser;
import app.model2.FlowItem;
import app.model2.Transaction;
import app.model2.Transaction2;

public class TransactionPresenter implements Presenter<TransactionView, Void> {

    /**
     * Null until setView and again after detachView; results arrive asynchronously, so each
     * callback that reaches the view checks it first.
     */
    private TransactionView view;
    /**
     * Controller owned by this presenter: replaced on each openTransaction, created lazily by
     * showTransactionDetail, released and cleared in destroy.
     */
    private BinderRepository transactionApi;

    public void setView(TransactionView view) {
        this.view = view;
    }

    @Override
    public void destroy() {
        // Clearing the field after release makes a second destroy call do nothing and makes
        // showTransactionDetail create a new controller if it runs later.
        if (transactionApi != null) {
            transactionApi.release();
            transactionApi = null;
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    public void handleVoidResult(Void result) {

    }

    /**
     * Transaction2 is tested before Transaction, so an object that passes both tests goes to
     * showNewTransaction. A null result or an error is only logged; the view gets nothing in those
     * cases.
     */
    public void findTransaction(String binderId, final String transactionId) {
        queryTransaction(binderId, transactionId, new ResultCallback<Object>() {
            @Override
            public void onCompleted(Object found) {
                if (found == null) {
                    Log.i("ChatContract.Presenter", "Can not find transaction. binderId = {} txId = {}",
                            binderId, transactionId);
                } else if (found instanceof Transaction2) {
                    if (view != null) {
                        view.showNewTransaction((Transaction2) found);
                    }
                } else if (found instanceof Transaction) {
                    showTransactionDetail((Transaction) found);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("ChatContract.Presenter", "findTransaction errorCode={},message={}", errorCode, message);
            }
        });
    }

    /**
     * Completes the callback with null when the binder lookup yields null, with the binder's
     * matching transaction when one is held, and otherwise leaves completion or errors to
     * openTransaction.
     */
    public void queryTransaction(final String binderId, final String transactionId, final ResultCallback<Object> callback) {
        new UserBinderInteractorImpl().queryUserBinder(binderId, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                if (binder == null) {
                    callback.onCompleted(null);
                    return;
                }
                // A transaction the binder already holds is returned from memory. Otherwise the
                // transactions are fetched through openTransaction.
                Transaction found = findTransactionById(transactionId, binder.getTransactions());
                if (found != null) {
                    callback.onCompleted(found);
                    return;
                }
                openTransaction(binderId, transactionId, callback);
            }

            // Errors are logged and passed on to the callback.
            @Override
            public void onError(int errorCode, String message) {
                Log.e("ChatContract.Presenter", "queryBinder errorCode={},message={}", errorCode, message);
                callback.onError(errorCode, message);
            }
        });
    }

    /**
     * The result does not come from fetchBinderSummary itself; it arrives once the controller
     * raises onUpToDateChanged, which starts fetchTemplates. fetchCallback then searches that list
     * and passes null when no id matches.
     */
    private void openTransaction(final String binderId, final String transactionId, final ResultCallback<Object> callback) {
        final ResultCallback<List<Transaction>> fetchCallback = new ResultCallback<List<Transaction>>() {
            @Override
            public void onCompleted(List<Transaction> transactions) {
                Transaction item = findTransactionById(transactionId, transactions);
                callback.onCompleted(item);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        };

        // Only the two failure events and onUpToDateChanged reach the caller's callback; the other
        // events are just handed to BinderCallbackLogger.
        BinderRepository.BinderEventListener binderListener = new BinderRepository.BinderEventListener() {
            @Override
            public void onUpdateFailed(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }

            @Override
            public void onMembersUpdated(List members) {
                BinderCallbackLogger.logMembersCreated(this, members);
            }

            @Override
            public void onMembersAdded(List members) {
                BinderCallbackLogger.logMembersDeleted(this, members);
            }

            @Override
            public void onMembersRemoved(List members) {
                BinderCallbackLogger.logMembersUpdated(this, members);
            }

            @Override
            public void onSessionsUpdated() {
                BinderCallbackLogger.logSessionsUpdated(this);
            }

            @Override
            public void onStatusChanged(int oldState) {
                BinderCallbackLogger.logContentEdited(this, oldState);
            }

            @Override
            public void onThumbnailUpdated() {
                BinderCallbackLogger.logRsvpUpdated(this);
            }

            @Override
            public void onCleared() {
                BinderCallbackLogger.logUpdated(this);
            }

            @Override
            public void onDeleted() {
                BinderCallbackLogger.logBinderDeleted(this);
            }

            @Override
            public void onRsvpUpdated() {
                BinderCallbackLogger.logRoutingStatusUpdated(this);
            }

            @Override
            public void onTyping(BoardUser user, long endTime) {
                BinderCallbackLogger.logMemberTyping(this, user, endTime);
            }

            @Override
            public void onUpToDate() {
                BinderCallbackLogger.logThumbnailUpdated(this);
            }

            @Override
            public void onUpToDateChanged(boolean upToDate) {
                // Reads the field at event time, so if a later openTransaction or destroy has
                // replaced or cleared the controller, the fetch uses the newer one or is skipped.
                // Each such event, whatever the flag value, starts a fetch.
                if (transactionApi != null) {
                    transactionApi.fetchTemplates(fetchCallback);
                }
            }

            @Override
            public void onErrorReceived(int errorCode, String message) {
                BinderCallbackLogger.logUpToDateFailed(this, errorCode, message);
            }

            @Override
            public void onMemberChanged(BinderRepository.BinderMember member) {
                BinderCallbackLogger.logUserEnterBinder(this, member);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }

            @Override
            public void onRoutingUpdated() {
                BinderCallbackLogger.logUpToDate(this);
            }
        };
        // Each call releases any previous controller and registers its own listener on a new one.
        if (transactionApi != null) {
            transactionApi.release();
        }
        // The listener is registered on the new controller before the summary fetch starts, so it
        // is in place for the events that fetch raises.
        transactionApi = new BinderController();
        transactionApi.addBinderListener(binderListener);
        transactionApi.fetchBinderSummary(binderId, null);
    }

    /**
     * Compares String.valueOf(getId()) with the given string, so an id of 42 matches "42"; the
     * first match in list order wins, and a null transactionId matches nothing.
     */
    private Transaction findTransactionById(String transactionId, List<? extends Transaction> items) {
        for (Transaction transaction : items) {
            if (String.valueOf(transaction.getId()).equals(transactionId)) {
                return transaction;
            }
        }
        return null;
    }


    /**
     * Resolves the transaction into a FlowItem for the detail view; a null item or a detached view
     * ends quietly, and errors are only logged.
     */
    private void showTransactionDetail(Transaction transaction) {
        // A controller is created here when openTransaction has not created one yet.
        if (transactionApi == null) {
            transactionApi = new BinderController();
        }
        if (transactionApi != null) {
            transactionApi.fetchItem(transaction, new ResultCallback<FlowItem>() {
                @Override
                public void onCompleted(FlowItem formatItem) {
                    if (view == null || formatItem == null) {
                        return;
                    }
                    view.showTransactionDetail(formatItem);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("ChatContract.Presenter", "transaction errorCode={},message={}", errorCode, message);
                }
            });
        }
    }

}
