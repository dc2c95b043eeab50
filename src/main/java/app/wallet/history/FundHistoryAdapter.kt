/*
 * Shows a paged list of fund transactions in a RecyclerView, mixing transaction rows with a
 * progress row. The constructor adds a scroll listener to the RecyclerView. When the last item
 * comes into view, the listener calls the registered OnLoadMoreListener once and sets a flag that
 * stays on until the caller invokes onLoadFinished. getItemViewType picks each row's kind,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. Transaction rows
 * show their numbers at once and resolve the counterpart's name in the background, writing it back
 * on the UI thread.
 */
package app.wallet.history

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.recharge.history.OnLoadMoreListener
import com.galrelix.bigo.auth.Auth
import com.galrelix.pprecharge.olive.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.net.URL

class FundHistoryAdapter(
    private var recyclerView: RecyclerView,
    var transactions:ArrayList<TransactionItem>

):RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    private val itemType = 0
    private val loadingType = 1
    /**
     * Blocks repeated page requests: it is set after onLoadMore fires and cleared only by
     * onLoadFinished.
     */
    private var loading = false
    private var loadMoreListener: OnLoadMoreListener? = null

    init {
        // The cast throws if the layout manager is not a LinearLayoutManager or is not yet set, so
        // it must be assigned before this adapter is built.
        val manager = recyclerView.layoutManager as LinearLayoutManager
        recyclerView.addOnScrollListener(object:RecyclerView.OnScrollListener(){

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                Log.w("DEBUG","${manager.findLastVisibleItemPosition()}==${transactions.size-1}   load=$loading")
                // Fires when the last visible position equals the last index, for example 19 for 20 items.
                if(manager.findLastVisibleItemPosition() == transactions.size-1 && !loading){
                    loadMoreListener?.onLoadMore()
                    // Without this flag, every further scroll event at the end of the list would
                    // request another page.
                    loading = true
                }
            }
        })
    }

    /**
     * Must be called once the next page has been handled; otherwise load-more never fires again.
     */
    fun onLoadFinished() {
        this.loading = false
    }

    fun setOnLoadMoreListener(mOnLoadMoreListener: OnLoadMoreListener) {
        loadMoreListener = mOnLoadMoreListener
    }

    override fun getItemCount(): Int {
        return transactions.size
    }

    override fun getItemViewType(position: Int): Int {
        // An item whose transactionId is "1.0" stands for the loading row
        return if(transactions[position].transactionId == "1.0")
            loadingType
        else {
            itemType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder){
            is TransactionViewHolder->{
                val item = transactions[position]
                holder.bind(item)
            }
            is LoadingViewHolder->{
                holder.showLoading()
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when(viewType){
            itemType->{
                TransactionViewHolder( LayoutInflater.from(parent.context).inflate(R.layout.fund_item,parent,false))
            }
            else->{
                LoadingViewHolder( LayoutInflater.from(parent.context).inflate(R.layout.item_loading,parent,false))
            }
        }
    }

    class TransactionViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        /**
         * Set on each bind: " -> " for transfers, " <- " otherwise. The background block reads it
         * to prefix the name.
         */
        var arrow = ""
            private set

        fun bind(item: TransactionItem) {
            arrow = if (item.isTransfer) {
                " -> "
            } else {
                " <- "
            }
            // Values are parsed as float and truncated toward zero, so "150.75" shows "150"; a
            // non-numeric string throws NumberFormatException.
            itemView.findViewById<TextView>(R.id.amount).text = item.amount.toFloat().toInt().toString()
            itemView.findViewById<TextView>(R.id.previousBalance).text =
                item.previousBalance.toFloat().toInt().toString()
            itemView.findViewById<TextView>(R.id.description).text = item.description
            itemView.findViewById<TextView>(R.id.afterBalance).text =
                item.afterBalance.toFloat().toInt().toString()
            itemView.findViewById<TextView>(R.id.createdAt).text = item.createdAt
            // Marks the row's item, so a lookup that ends after the row is rebound is dropped.
            itemView.tag = item

            // The counterpart's name may need a network lookup, so it is resolved off the main thread
            doAsync {
                // Transfers build the name locally from receivedFrom, with no request.
                var parentName = if(item.isTransfer){
                    "$arrow${item.receivedFrom}"
                }else{
                    // When the current user's role equals "1", fixed text is used; otherwise the
                    // name is the raw body of a GET request that carries the user's token and
                    // receivedFrom.
                    if (Auth.currentUser()?.role == "1") {
                        "ME ${arrow}ADMIN"
                    } else {
                        val url =
                            URL("https://topup.example/api/user/get/name?token=${Auth.currentUser()?.token}&parent=${item.receivedFrom}")
                        "ME $arrow${url.readBytes().toString(Charsets.UTF_8)}"
                    }
                }
                // Line breaks in the response body are removed so the label stays on one line; for
                // example "Ali\n" becomes "Ali".
                if(parentName.contains("\n"))
                    parentName = parentName.replace("\n","")
                uiThread {
                    if (itemView.tag === item) itemView.findViewById<TextView>(R.id.parentName).text = parentName
                }
            }
        }
    }

    class LoadingViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){

        fun showLoading() {
            // Indeterminate mode makes the bar animate without a progress value.
            itemView.findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = true
        }

    }
}
