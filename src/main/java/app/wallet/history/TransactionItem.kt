/*
 * Holds one transaction row parsed from JSON, including whether it belongs to a transfer list.
 */
package app.wallet.history

class TransactionItem(
    val transactionId: String,
    val amount: String,
    val previousBalance: String,
    val afterBalance: String,
    status: String,
    val createdAt: String,
    val description: String,
    val receivedFrom: String,
    user: String,
    val isTransfer: Boolean
)
