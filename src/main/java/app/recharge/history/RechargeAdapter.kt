/*
 * Binds a list of Transaction records to a RecyclerView as recharge rows or loading rows, and asks
 * for more data when the user scrolls to the last row. The constructor attaches a ScrollListener
 * that calls the registered OnLoadMoreListener and sets isLoading. isLoading stays set until the
 * owner calls clearLoading, so each batch triggers at most one load. getItemViewType picks the row
 * type per item and onCreateViewHolder inflates the matching layout. Recharge rows are then filled
 * by RechargeViewHolder.bind, which resolves operator names from Auth's operator lists.
 */
package app.recharge.history

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.dispute.DisputeActivity
import com.galrelix.pprecharge.olive.R
import org.jetbrains.anko.intentFor

/**
 * recharges is a public var read by ScrollListener as well; changing it changes what getItemCount
 * and the end-of-list check see.
 */
class RechargeAdapter(recyclerView: RecyclerView, var recharges: ArrayList<Transaction>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val rechargeViewType = 0
    private val loadingViewType = 1
    private var loadMoreListener: OnLoadMoreListener? = null
    /**
     * Set by ScrollListener and cleared only through clearLoading.
     */
    private var isLoading = false
    private var recyclerView: RecyclerView
    fun clearLoading() {
        isLoading = false
    }

    fun setOnLoadMoreListener(mOnLoadMoreListener: OnLoadMoreListener) {
        loadMoreListener = mOnLoadMoreListener
    }

    class ScrollListener(private val manager: LinearLayoutManager, private val adapter: RechargeAdapter) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            Log.w("DEBUG", "${manager.findLastVisibleItemPosition()}==${(adapter.recharges.size - 1)}   load=${adapter.isLoading}")
            // Fires when the last visible position is the last index, e.g. 20 items and position
            // 19. With an empty list both sides are -1 (RecyclerView.NO_POSITION), so it fires
            // then too. isLoading is set even when no listener is registered.
            if (manager.findLastVisibleItemPosition() == adapter.recharges.size - 1 && !adapter.isLoading) {
                if (adapter.loadMoreListener != null) {
                    adapter.loadMoreListener!!.onLoadMore()
                }
                adapter.isLoading = true
            }
        }

    }

    override fun getItemCount(): Int {
        return recharges.size
    }

    override fun getItemViewType(position: Int): Int {
        // A row whose number is the string "1.0" gets the loading layout; every other row gets the
        // recharge layout.
        return if (recharges[position].number == "1.0") {
            loadingViewType
        } else {
            rechargeViewType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RechargeViewHolder) {
            val recharge = recharges[position]
            holder.bind(recharge)
        } else if (holder is LoadingViewHolder) {
            holder.showProgress()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == rechargeViewType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.recharge_item, parent, false)
            RechargeViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_loading, parent, false)
            LoadingViewHolder(view)
        }
    }

    class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun showProgress() {
            itemView.findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = true
        }
    }

    class RechargeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(transaction: Transaction) {
            val operatorNameType = resolveOperator(transaction.operator, transaction.service)
            // operatorNameType[0] is the operator name, or empty if none matched; e.g. name "X",
            // number "98", amount "10" gives "X Recharge for 98 of 10 ", and SUCCESS rows append
            // the status and the operator reference.
            var description = operatorNameType[0] + " Recharge for " + transaction.number+" of " + transaction.amount + " "
            if (transaction.status.equals("SUCCESS")) {
                description += " " + transaction.status+" Ref: "+transaction.optrTxn
            }

            itemView.findViewById<TextView>(R.id.rechargeDescription).text = description

            // Each balance string goes through toFloat and is shown with two decimals, e.g. "12.5"
            // becomes "₹ 12.50"; a non-numeric string makes toFloat throw NumberFormatException.
            itemView.findViewById<TextView>(R.id.userPrev).text = "\u20B9 " + String.format("%.2f", transaction.userPrev.toFloat())
            itemView.findViewById<TextView>(R.id.cost).text = "\u20B9 " + String.format("%.2f", transaction.cost.toFloat())
            itemView.findViewById<TextView>(R.id.userAfter).text = "\u20B9 " + String.format("%.2f", transaction.userAfter.toFloat())

            itemView.findViewById<TextView>(R.id.date).text = transaction.date
            itemView.findViewById<TextView>(R.id.status).text = transaction.status

            itemView.findViewById<TextView>(R.id.txn).text = transaction.txn
            // Black stays the status colour for any status not matched below.
            var color = itemView.context.resources.getColor(R.color.black)
            // A recycled view is reset first: only SUCCESS rows show the dispute button, and only
            // REFUNDED rows colour the cost.
            itemView.findViewById<AppCompatButton>(R.id.disputeButton).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.cost).setTextColor(color)
            when (transaction.status) {
                "PENDING" ->
                    color = itemView.context.resources.getColor(R.color.pending)
                "SUCCESS" -> {
                    color = itemView.context.resources.getColor(R.color.success)
                    val btn = itemView.findViewById<AppCompatButton>(R.id.disputeButton);
                    btn.visibility = View.VISIBLE;
                    // The listener is set again on each bind, so a recycled view opens the dispute
                    // for the transaction it currently shows.
                    btn.setOnClickListener{onDisputeClick(transaction, it)}
                }
                "FAILURE" ->
                    color = itemView.context.resources.getColor(R.color.failure)
                "REFUNDED" -> {
                    color = itemView.context.resources.getColor(R.color.refunded)
                    itemView.findViewById<TextView>(R.id.cost).setTextColor(itemView.context.resources.getColor(R.color.success))

                }
            }

            itemView.findViewById<TextView>(R.id.status).setTextColor(color)


        }

        private fun onDisputeClick(transaction: Transaction, view: View) {
            // The transaction is put in the Intent extras under "recharge", so Transaction must be
            // a type an Intent extra can carry.
            view.context.startActivity(view.context.intentFor<DisputeActivity>("recharge" to transaction))
        }

        /**
         * Returns [operator name, category]. Services "1", "2" and "4" search the prepaid,
         * postpaid and DTH lists for an entry whose "id" equals optr, and "8", "9" and "10" return
         * fixed labels. An unknown service, or an id with no match, gives two empty strings.
         */
        fun resolveOperator(optr: String, service: String): Array<String> {
            when (service) {
                "1" -> {
                    for (i in 0 until Auth.prepaidOperators().length()) {
                        val obj = Auth.prepaidOperators().optJSONObject(i);
                        if (obj.optString("id") == optr) {
                            return arrayOf(obj.optString("operator"), "PREPAID");
                        }
                    }
                }
                "2" -> {
                    for (i in 0 until Auth.postpaidOperators().length()) {
                        val obj = Auth.postpaidOperators().optJSONObject(i);
                        if (obj.optString("id") == optr) {
                            return arrayOf(obj.optString("operator"), "POSTPAID");
                        }
                    }
                }
                "4" -> {
                    for (i in 0 until Auth.dthOperators().length()) {
                        val obj = Auth.dthOperators().optJSONObject(i);
                        if (obj.optString("id") == optr) {
                            return arrayOf(obj.optString("operator"), "DTH");
                        }
                    }

                }
                "8" -> return arrayOf("DMR", "DMR");
                "9" -> return arrayOf("EB", "EB");
                "10" -> return arrayOf("INSURANCE", "INS");
            }
            return arrayOf("", "");
        }

    }

    init {
        // The RecyclerView must already have a LinearLayoutManager when the adapter is built,
        // since the cast throws otherwise.
        val mLayoutManager = recyclerView.layoutManager
        this.recyclerView = recyclerView
        this.recyclerView.addOnScrollListener(ScrollListener(mLayoutManager as LinearLayoutManager, this))
    }
}
