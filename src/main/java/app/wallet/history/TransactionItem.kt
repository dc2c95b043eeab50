package app.wallet.history

/**
 * status and user are plain constructor parameters, so they are not kept as properties.
 */
class TransactionItem(
    val txn: String,
    val amount: String,
    val user_prev: String,
    val user_after: String,
    status: String,
    val date: String,
    val desc: String,
    val received_from: String,
    user: String,
    val transfer: Boolean
)
