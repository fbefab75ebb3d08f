/*
 * Chains a string lookup into a transaction lookup. The string delivered on completion goes to
 * findTransaction together with the stored id and key, and the resulting UserBinder goes to the
 * caller. Errors from either stage reach the caller unchanged.
 */
package app.res;

import app.interactor.BinderTransactionService;
import app.interactor.Callback;
import app.interactor.ResultCallback;
import app.model2.UserBinder;

/**
 * 通用回调适配器：将 Callback<String> 转为 Callback<UserBinder>，
 * 并串起 findTransaction 调用。
 */
final class StringCallbackAdapter implements Callback<String> {
    final BinderTransactionService transactionService;
    final String id;
    final String key;
    final ResultCallback callback;

    StringCallbackAdapter(BinderTransactionService transactionService, String id, String key, ResultCallback callback) {
        this.transactionService = transactionService;
        this.id = id;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public void onCompleted(String binderId) {
        // The received string is the second argument of findTransaction, between id and key.
        transactionService.findTransaction(id, binderId, key, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder result) {
                // With no caller callback, results and errors from both stages are dropped.
                if (callback != null) {
                    callback.onCompleted(result);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (callback != null) {
            callback.onError(errorCode, errorMsg);
        }
    }
}
