package helper

import app.model2.Transaction
import core.AppContext

/** Board members kept for the screens. */
object BoardUserHelper {
    /**
     * The members of the transaction's board changed (a meeting invited users): its cached board
     * is dropped so the next read loads it again.
     */
    @JvmStatic
    fun refresh(transaction: Transaction) {
        AppContext.getInstance().getCache().remove(transaction.binderId)
    }
}
