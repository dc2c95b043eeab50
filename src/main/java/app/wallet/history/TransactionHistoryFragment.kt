/*
 * Shows a paged list of transactions fetched as JSON, with optional from and to date filters and,
 * when transfer is set, a user spinner. onViewCreated reads the endpoint and the transfer flag
 * from the arguments and calls requestData. Each reply is parsed in onResponse and passed to
 * appendTransactions, which fills the shared items list and the FundHistoryAdapter. The first
 * appendTransactions call runs setupPagination, whose load-more callback adds a placeholder row
 * and calls requestData with firstRequest false for the next page. The items list, total, nextPage
 * and the progress dialog are shared state that each request reads and replaces.
 */
package app.wallet.history

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.recharge.history.OnLoadMoreListener
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.LoginActivity
import com.galrelix.pprecharge.olive.R
import com.yarolegovich.lovelydialog.LovelyProgressDialog
import com.yarolegovich.lovelydialog.LovelyStandardDialog
import kotlinx.android.synthetic.main.fragment_fh.*
import org.jetbrains.anko.intentFor
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

class TransactionHistoryFragment : Fragment() {

    lateinit var progress: Dialog
    /**
     * Total row count reported by the server; load-more stops asking once items reaches it.
     */
    var total = 0
    var adapter: FundHistoryAdapter? = null
        private set
    private var initialized = false
    lateinit var url: String
    var transfer = false
    /**
     * Page number parsed from the last reply's next_page_url; it is sent as the page parameter on
     * the next load-more request.
     */
    var nextPage = 1
    /**
     * Fixed at 1, so load-more fetches only while nextPage is above 1.
     */
    val page = 1
    /**
     * Backs the adapter directly; a first request replaces it with a new list, and later pages
     * append to it.
     */
    var items = ArrayList<TransactionItem>()
    /**
     * Kept index-aligned with userNames, so spinner position i maps to userIds[i].
     */
    var userIds = ArrayList<String>()
    var userNames = ArrayList<String>()

    companion object {
        // The arguments are read back in onViewCreated, so a fragment built here has url and
        // transfer set before its first request.
        fun newInstance(url: String, transfer: Boolean): TransactionHistoryFragment {
            val fragment = TransactionHistoryFragment()
            val bundle = Bundle()
            bundle.putString("url", url)
            bundle.putBoolean("transfer", transfer)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_fh, container, false)
    }

    // A reply that arrives after the view is gone leaves the dialog alone, so it is closed here.
    override fun onDestroyView() {
        super.onDestroyView()
        if (::progress.isInitialized) progress.dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val extras = arguments
        if (null != extras) {
            // url is lateinit, so it is set only when arguments exist; without them the request
            // path below would fail.
            url = extras.getString("url").toString()
            transfer = extras.getBoolean("transfer")
        }
        fhistory_rv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        from.setOnClickListener { v -> onFromClick(v) }
        to.setOnClickListener { v -> onToClick(v) }
        search.setOnClickListener { v -> onSearchClick(v) }
        // Initial load with no date filter; only the "rh" key is handled in onResponse.
        requestData("fund/$url", "rh")
    }

    private fun onFromClick(view: View) {
        showDatePicker(from)
    }

    private fun onToClick(view: View) {
        showDatePicker(to)
    }

    private fun onSearchClick(view: View) {
        requestData(
            "fund/$url" + "?from=" + from.text.toString() + "&to=" + to.text.toString(),
            "rh"
        )
    }

    /**
     * optString yields an empty string for any missing field, so a partial record still produces a
     * row.
     */
    fun appendTransactions(data: JSONArray) {
        for (i in 0 until data.length()) {
            val item = data.optJSONObject(i)
            items.add(
                TransactionItem(
                    item.optString("transaction_id"),
                    item.optString("amount"),
                    item.optString("previous_balance"),
                    item.optString("after_balance"),
                    item.optString("status"),
                    item.optString("created_at"),
                    item.optString("description"),
                    item.optString("received_from"),
                    item.optString("user"), transfer
                )
            )
        }
        // requestData may have swapped in a new items list, so an existing adapter is given the
        // current reference.
        if (adapter == null) {
            adapter = FundHistoryAdapter(fhistory_rv, items)
        } else {
            adapter?.transactions = items
        }
        adapter?.onLoadFinished()
        adapter?.notifyDataSetChanged()
        // The RecyclerView is attached to the adapter only once; later calls just refresh it.
        if (fhistory_rv.adapter == null) {
            fhistory_rv.adapter = adapter
        }
        // setupPagination runs once, after the adapter exists, because it registers on that
        // adapter.
        if (!initialized) {
            initialized = true
            setupPagination()
        }
    }

    fun showDatePicker(target: EditText) {
        // The picker opens on today's date; if the fragment has no activity, no dialog is shown.
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        val dpd = activity?.let {
            DatePickerDialog(
                it,
                { view, year, monthOfYear, dayOfMonth ->

                    updateDate(target, view, year, monthOfYear, dayOfMonth)
                }, year, month, day
            )
        }
        dpd?.show()
    }

    private fun updateDate(
        editText: EditText,
        view: DatePicker?,
        year: Int,
        monthOfYear: Int,
        dayOfMonth: Int
    ) {
        // The month from the picker is zero-based, so day 5 of month index 0 is written as "5-1-"
        // followed by the year; this text is sent as-is in the from and to parameters.
        editText.setText("" + dayOfMonth + "-" + (monthOfYear + 1) + "-" + year)
    }

    fun requestData(url: String, key: String, firstRequest: Boolean = true) {
        // Pending requests are cancelled first, so a new search or page does not race an older
        // reply.
        AndroidNetworking.cancelAll()
        // Each call replaces the shared dialog, so onError, onResponse and onDestroyView dismiss
        // the latest one.
        progress = context?.let {
            LovelyProgressDialog(it)
                .setTopColor(ContextCompat.getColor(it, R.color.primary))
                .setTitle("Getting Data...")
                .show()
        }!!
        // The current user's token goes in a header; the path and query are appended to the fixed
        // base.
        AndroidNetworking.get("https://service.example/api/$url")
            .addHeaders("token", Auth.currentUser()?.token)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {

                override fun onError(anError: ANError) {
                    if (isAdded) {
                        progress.dismiss()
                        // A failed page request drops its placeholder row. Loading stays set, or
                        // the shorter list would ask again at once, over and over while offline;
                        // the next search clears it.
                        if (!firstRequest && items.size > 0) {
                            items.removeAt(items.size - 1)
                            adapter?.notifyItemRemoved(items.size)
                        }
                    }
                }

                override fun onResponse(response: JSONObject) {
                    if (isAdded) {
                        progress.dismiss()

                        // The last row is dropped on each reply: for a page it is the placeholder
                        // added in setupPagination, and for a first request the list is replaced
                        // anyway.
                        if (items.size > 0) {
                            items.removeAt(items.size - 1)
                            adapter?.notifyItemRemoved(items.size)
                        }

                        if (key == "rh") {
                            if (!response.has("error")) {
                                // The user list is rebuilt only on a first request, so paging does
                                // not reset the spinner.
                                if (firstRequest && transfer) {
                                    userNames = ArrayList()
                                    userIds = ArrayList()
                                    // The first entry has an empty id and keeps both lists the
                                    // same length.
                                    userNames.add("-USER-")
                                    userIds.add("")
                                    val userList = response.optJSONArray("users")
                                    for (i in 0 until userList.length()) {
                                        val item = userList.optJSONObject(i)
                                        userNames.add(item.optString("name"))
                                        userIds.add(item.optString("id"))
                                    }
                                    val arrayAdapter = ArrayAdapter<String>(
                                        requireContext(),
                                        android.R.layout.simple_spinner_item,
                                        userNames
                                    )

                                    // Specify the layout to use when the list of choices appears
                                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                    // Apply the adapter to the spinner
                                    user.setAdapter(arrayAdapter)
                                }
                                total = response.optJSONObject("transactions").optInt("total")

                                val nextPageUrl =
                                    response.optJSONObject("transactions").optString(
                                        "next_page_url", ""
                                    )

                                // Only when another page exists; otherwise nextPage keeps its last
                                // value.
                                if (nextPageUrl != "null") {
                                    // Takes the text after the first "=", so a URL ending
                                    // "?page=3" sets nextPage to 3.
                                    val pageNo =
                                        nextPageUrl.substring(nextPageUrl.indexOf("=") + 1)
                                    nextPage = pageNo.toInt()
                                }

                                // A first request starts a new list; appendTransactions then hands it to
                                // an existing adapter. Later pages append.
                                if (firstRequest)
                                    items = ArrayList()
                                val data =
                                    response
                                        .optJSONObject("transactions").optJSONArray("data")
                                appendTransactions(data)
                            } else {
                                // A reply with an "error" key shows its message, and pressing Ok
                                // logs the user out and opens the login screen.
                                context?.let {
                                    LovelyStandardDialog(it)
                                        .setTopColor(ContextCompat.getColor(it, R.color.color_deep_orange))
                                        .setIcon(R.drawable.ic_warning)
                                        .setTitle("Warning...!")
                                        .setNegativeButtonColor(resources.getColor(R.color.black))
                                        .setPositiveButtonColor(resources.getColor(R.color.black))
                                        .setPositiveButton(
                                            "Ok", object : View.OnClickListener {
                                                override fun onClick(v: View?) {
                                                    Auth.logout()
                                                    startActivity(
                                                        context?.intentFor<LoginActivity>()
                                                    )
                                                }
                                            }
                                        )
                                        .setMessage(response.optString("message"))
                                        .show()
                                }!!
                            }
                        }
                    }
                }
            })
    }

    /**
     * Uses the from and to fields as they stand, so paging continues under the current filter.
     */
    fun setupPagination() {
        adapter?.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                // With total 45 and 20 rows loaded, another page is requested; once the rows reach
                // total, only the toast is shown.
                if (items.size < total) {
                    if (page < nextPage) {

                        // A placeholder row for the pending page; the next reply removes it before
                        // adding real rows.
                        items.add(TransactionItem("1.0", "", "", "", "", "", "", "", "", transfer))
                        adapter?.notifyItemInserted(items.size - 1)

                        // firstRequest false makes onResponse append rather than reset the list
                        // and spinner.
                        requestData(
                            "fund/$url" + "?from=" + from.text.toString() + "&to=" + to.text.toString() + "&page=$nextPage",
                            "rh", false
                        )
                    } else {
                        Toast.makeText(context, "Loading data completed", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, "Loading data completed", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
