package app.feed.decision

import app.model2.Transaction

/** Context-aware copy configuration for a to-do template. */
interface TodoTemplate {
    val typeName: String
    val title: String
    val subtitle: String
    val labelRes: Int
    val details : String
    val addDetailsHint: String
    val newItemLabel: String
    fun setTxn(txn: Transaction)

    /**
     * Calls setTxn and returns this same instance, so a call can be chained after binding.
     */
    fun bind(txn: Transaction) : TodoTemplate {
        setTxn(txn)
        return this
    }

    /** bind for a transaction that may be missing: without one, this instance stays unbound. */
    fun withTxn(txn: Transaction?) : TodoTemplate {
        if (txn != null) setTxn(txn)
        return this
    }

    /** withTxn under the name the integration holder calls. */
    fun formatFor(txn: Transaction?) : TodoTemplate = withTxn(txn)
}
