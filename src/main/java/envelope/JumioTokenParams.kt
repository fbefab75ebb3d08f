package envelope

/**
 * The body of a Jumio verification request: the inputs of the step's custom data (JSON text) and
 * the board, transaction, step and action it belongs to.
 */
class JumioTokenParams(
    val inputs: String,
    val boardId: String?,
    val transactionSequence: Long,
    val stepSequence: Int,
    val actionId: String?
)
