/*
 * Fragment that shows a filtered, paged recharge history fetched from a JSON API, together with
 * per-status totals and counts. onViewCreated wires up the status spinner, the date fields and the
 * buttons, then requests the first page. Search and the load-more listener call loadHistory again
 * with a query built from the date fields, the status spinner and the number field. loadHistory
 * fills the summary views, reads paging data into totalRecords and lastPage, and passes the page's
 * rows to parseRechargeList, which updates items and the RechargeAdapter. The first successful
 * parse installs the load-more listener, and a reply carrying an error key opens a dialog whose Ok
 * button logs out.
 */
package app.recharge.history

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView


import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.galrelix.bigo.auth.Auth
import com.galrelix.pprecharge.olive.R
import com.yarolegovich.lovelydialog.LovelyProgressDialog
import com.yarolegovich.lovelydialog.LovelyStandardDialog

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

class RechargeHistoryFragment : Fragment() {
    /**
     * Holds the dialog opened by the most recent loadHistory call. The reply handlers and
     * onDestroyView dismiss it.
     */
    lateinit var progress: Dialog
    /**
     * Row total taken from RechargeHistory.total in each reply. onLoadMore stops requesting once
     * items reaches it.
     */
    var totalRecords = 0
    /**
     * Page number parsed from next_page_url. onLoadMore sends it as the page parameter.
     */
    var lastPage = 1
    /**
     * Only compared against lastPage in onLoadMore, and it stays 1 within this class.
     */
    var currentPage = 1
    /**
     * Created by the first parseRechargeList call and reused afterwards. The private setter keeps
     * other classes from replacing it.
     */
    var adapter: RechargeAdapter? = null
        private set
    /**
     * Makes sure setupLoadMore runs only once, after the first page has created the adapter.
     */
    private var initialLoaded = false

    /**
     * Rows bound to the list. A reset replaces this list object, other replies append to it, and
     * onLoadMore temporarily adds a placeholder as the last row.
     */
    var items = arrayListOf<Transaction>()
    /**
     * Parallel to userNames. Both are rebuilt from the reply's users array on every reset.
     */
    var userIds = arrayListOf<String>()
    var userNames = arrayListOf<String>()


    /**
     * Relative path that loadHistory appends to the API base URL. Search and load-more add query
     * parameters after it.
     */
    fun getEndpoint(): String {
        return "transaction/rechargehistory"
    }

    /**
     * Position 0 is the "-STATUS-" prompt and yields an empty status parameter, meaning no filter.
     * Any other position returns its label, such as PENDING. The view must exist when this is
     * called.
     */
    fun getStatusFilter(): String {
        val sel=view!!.findViewById<Spinner>(R.id.statusSpinner)
        return when {
            sel.selectedItemPosition==0 -> ""
            else -> view?.findViewById<Spinner>(R.id.statusSpinner)!!.selectedItem.toString()
        }

    }

    /**
     * Raw text of the number field. Callers URL-encode it before adding it to a query.
     */
    fun getNumber(): String {
        return view?.findViewById<EditText>(R.id.number)!!.text.toString()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_rh, container, false)
    }

    // A reply that arrives after the view is gone leaves the dialog alone, so it is closed here.
    override fun onDestroyView() {
        super.onDestroyView()
        if (::progress.isInitialized) progress.dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //filters------------------
        val spinnerArray: MutableList<String> = ArrayList()
        // The label at index 0 is a prompt that getStatusFilter treats as no filter. The other
        // labels are sent verbatim as the status value.
        spinnerArray.add("-STATUS-")
        spinnerArray.add("SUCCESS")
        spinnerArray.add("PENDING")
        spinnerArray.add("FAILURE")
        spinnerArray.add("REFUNDED")

        val statusSpinner = view?.findViewById<Spinner>(R.id.statusSpinner)!!
        val spinnerArrayAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, spinnerArray)
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        statusSpinner.adapter = spinnerArrayAdapter


        //setup recyclerview
        view?.findViewById<RecyclerView>(R.id.rhistory_rv)!!.layoutManager = LinearLayoutManager(
            context, RecyclerView.VERTICAL, false
        )
        view?.findViewById<RecyclerView>(R.id.rhistory_rv)!!.isNestedScrollingEnabled = true

        // Both date fields open the same picker, which writes the chosen date back into the tapped
        // field.
        view?.findViewById<EditText>(R.id.from)!!.setOnClickListener {
            onFromDateClicked(it)
        }

        view?.findViewById<EditText>(R.id.to)!!.setOnClickListener {
            onToDateClicked(it)
        }

        // Search always replaces the current list with the first page for the chosen filters.
        view?.findViewById<Button>(R.id.btnSearch)!!.setOnClickListener {
            onSearchClicked(it)
        }

        //initial call
        loadHistory(getEndpoint(), "rh")
        // The initial request above uses the bare endpoint with no filters, so the date text set
        // below does not affect it.
        view?.findViewById<Button>(R.id.showFilter)!!.setOnClickListener {
            onFilterToggleClicked(it)
        }
        // Both date fields start at today's date in dd-M-yyyy form, with the day padded to two
        // digits and the month unpadded. Later queries send whatever text these fields hold.
        val time = Date()
        val dateFormat = SimpleDateFormat("dd-M-yyyy")
        val date: String = dateFormat.format(time)
        view?.findViewById<EditText>(R.id.from)!!.setText(date)
        view?.findViewById<EditText>(R.id.to)!!.setText(date)

    }

    /**
     * Appends one Transaction per array element to items, in server order. Any missing field
     * becomes an empty string through optString. It then creates or refreshes the adapter and,
     * after the first page only, installs load-more. The view must exist.
     */
    fun parseRechargeList(data: JSONArray) {
        for (x in 0 until data.length()) {
            val recharge = data.optJSONObject(x)
            items.add(
                Transaction(
                    recharge.optString("number"),
                    recharge.optString("transaction_id"),
                    recharge.optString("amount"),
                    recharge.optString("previous_balance"),
                    recharge.optString("after_balance"),
                    recharge.optString("brand_previous_balance"),
                    recharge.optString("brand_after_balance"),
                    recharge.optString("operator_transaction_id"),
                    recharge.optString("status"),
                    recharge.optString("created_at"),
                    recharge.optString("operator"),
                    recharge.optString("service"),
                    recharge.optString("actual_amount"),
                    recharge.optString("brand_actual_cost"),
                )
            )
        }
        // The list has to be handed over again because a reset makes items a new object, which the
        // adapter would otherwise not see.
        if (adapter == null) {
            adapter = RechargeAdapter(view?.findViewById<RecyclerView>(R.id.rhistory_rv)!!, items)
        } else {
            adapter?.recharges = items
        }
        adapter?.clearLoading()
        // Attaches the adapter to the RecyclerView only once. Later pages only trigger the full
        // refresh below.
        if (view?.findViewById<RecyclerView>(R.id.rhistory_rv)!!.adapter == null) {
            view?.findViewById<RecyclerView>(R.id.rhistory_rv)!!.adapter = adapter
        }
        adapter?.notifyDataSetChanged()
        // setupLoadMore needs the adapter, so it waits until the first successful parse.
        if (!initialLoaded) {
            initialLoaded = true
            setupLoadMore()
        }

    }

    /**
     * Switches filterLayout between VISIBLE and GONE and relabels the button to match. If the
     * layout is INVISIBLE it matches neither branch and stays unchanged.
     */
    private fun onFilterToggleClicked(it: View) {

        when (view?.findViewById<LinearLayout>(R.id.filterLayout)!!.visibility) {
            View.VISIBLE -> {
                view
                    ?.findViewById<LinearLayout>(R.id.filterLayout)!!.visibility = View.GONE
                view
                    ?.findViewById<Button>(R.id.showFilter)!!.text = "SHOW FILTER"
            }
            View.GONE -> {
                view
                    ?.findViewById<LinearLayout>(R.id.filterLayout)!!.visibility = View.VISIBLE
                view
                    ?.findViewById<Button>(R.id.showFilter)!!.text = "HIDE FILTER"

            }

        }
    }

    private fun onFromDateClicked(view: View) {
        val dateField = this.view?.findViewById<EditText>(R.id.from)!!
        showDatePicker(dateField)
    }

    private fun onToDateClicked(view: View) {
        val dateField = this.view?.findViewById<EditText>(R.id.to)!!
        showDatePicker(dateField)
    }

    /**
     * Builds a first-page query from the current filters. The dates and status are inserted as
     * typed and only the number is URL-encoded. reset keeps its default of true, so the results
     * replace the list.
     */
    private fun onSearchClicked(view: View) {
        val data = getEndpoint() + "?from=" + this.view?.findViewById<EditText>(R.id.from)!!.text + "&to=" + this.view
            ?.findViewById<EditText>(
                R.id.to
            )!!.text + "&status=" + getStatusFilter() +"&number="+URLEncoder.encode(getNumber(), "UTF-8")
        loadHistory(data, "rh")
    }

    /**
     * Opens a picker set to today and writes the chosen date without padding. monthOfYear counts
     * from 0, hence the +1, so day 7 of the third month becomes "7-3-" followed by the year.
     * Nothing is shown while the fragment has no activity.
     */
    fun showDatePicker(target: EditText) {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        val dpd = activity?.let { it1 ->
            DatePickerDialog(
                it1, { _, year, monthOfYear, dayOfMonth ->
                    val date = dayOfMonth.toString() + "-" + (monthOfYear + 1) + "-" + year
                    target.setText(date)
                }, year, month, day
            )
        }

        dpd?.show()


    }

    /**
     * Cancels all pending AndroidNetworking requests so that only this query's reply updates the
     * screen. It then shows a progress dialog and sends a GET with the current user's token
     * header. key selects the handler, and "rh" is the only key processed. With reset false the
     * page's rows are appended instead of replacing the list. Throws if the fragment has no
     * context.
     */
    fun loadHistory(url: String, key: String, reset: Boolean = true) {
        AndroidNetworking.cancelAll()
        progress = context?.let {
            val builder = LovelyProgressDialog(it)
            builder.setTopColor(ContextCompat.getColor(it, R.color.primary))
            builder.setTitle("Getting Data...")
            builder.show()
        }!!

        AndroidNetworking.get("https://service.example/api/" + url)
            .addHeaders("token", Auth.currentUser()?.token).setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                // Does nothing after the fragment is detached. Otherwise it hides the list and
                // summary sections and logs the error body and detail.
                override fun onError(error: ANError?) {
                    if (isAdded) {
                        view?.findViewById<LinearLayout>(R.id.items)!!.visibility = View.GONE
                        view?.findViewById<LinearLayout>(R.id.rhData)!!.visibility = View.GONE
                        progress.dismiss()

                        Log.w("RHe", "" + error?.errorBody + "\n" + error?.errorDetail)
                    }

                }

                override fun onResponse(response: JSONObject) {
                    if (isAdded) {
                        progress.dismiss()
                        Log.w("RHr", "$response")
                        // Drops the last row, which is the placeholder added by onLoadMore. On
                        // reset the list is replaced below anyway.
                        if (items.size > 0) {
                            items.removeAt(items.size - 1)
                            adapter?.notifyItemRemoved(items.size)
                        }
                        // Replies for any other key only close the dialog and drop the last row.
                        if (key == "rh") {
                            if (!response.has("error")) {
                                // userNames and userIds are parallel lists. Index 0 is the
                                // "-USER-" entry with an empty id.
                                if (reset) {
                                    userNames = arrayListOf()
                                    userIds = arrayListOf()
                                    userNames.add("-USER-")
                                    userIds.add("")
                                    if (!response.isNull("users")) {
                                        for (i in 0 until response.optJSONArray("users").length()) {
                                            val user = response.optJSONArray("users").optJSONObject(i)
                                            userNames.add(user.optString("name"))
                                            userIds.add(user.optString("id"))
                                        }
                                    }
                                    view?.findViewById<LinearLayout>(R.id.items)!!.visibility = View.VISIBLE
                                    view?.findViewById<LinearLayout>(R.id.rhData)!!.visibility = View.VISIBLE
                                }
                                // Amounts arrive as strings and are shown truncated to whole
                                // rupees, so "125.75" becomes "Rs 125". A value that is not
                                // numeric makes toFloat throw NumberFormatException.
                                view?.findViewById<TextView>(R.id.success_rh)!!.text =
                                    "Rs " + response.optString("success").toFloat().toInt()
                                view?.findViewById<TextView>(R.id.pending_rh)!!.text =
                                    "Rs " + response.optString("pending").toFloat().toInt()
                                view?.findViewById<TextView>(R.id.failure_rh)!!.text =
                                    "Rs " + response.optString("failure").toFloat().toInt()
                                view?.findViewById<TextView>(R.id.refunded_rh)!!.text =
                                    "Rs " + response.optString("refunded").toFloat().toInt()

                                view?.findViewById<TextView>(R.id.pending_count)!!.text =
                                    "pending * " + response.optString("pending_count")
                                view?.findViewById<TextView>(R.id.success_count)!!.text =
                                    "success * " + response.optString("success_count")
                                view?.findViewById<TextView>(R.id.failure_count)!!.text =
                                    "failure * " + response.optString("failure_count")
                                view?.findViewById<TextView>(R.id.refunded_count)!!.text =
                                    "refunded * " + response.optString("refunded_count")

                                // Requires a RechargeHistory object in the reply. Without it the
                                // !! here throws.
                                totalRecords = response.optJSONObject("RechargeHistory")?.optInt("total")!!
                                val nextPage = response.optJSONObject("RechargeHistory")!!
                                    .optString("next_page_url", "")
//                                parse next_page_url
                                if (nextPage != "null") {
                                    val pageNo = nextPage.substring(
                                        nextPage.indexOf("=", 0) + 1
                                    )
                                    this@RechargeHistoryFragment.lastPage = pageNo.toInt()
                                }
                                Log.w("NEXT", "${nextPage} $lastPage")

                                if (reset) items = arrayListOf() // new list if reset or its first page otherwise append with old one
                                // The page's rows come from RechargeHistory.data.
                                // parseRechargeList appends them, or fills the fresh list after a
                                // reset.
                                val list = response.optJSONObject("RechargeHistory")?.optJSONArray("data")
                                parseRechargeList(list!!)


                            } else {
                                // Shows the server's message. Pressing Ok runs LoginClickListener,
                                // which logs out and opens the login screen.
                                context?.let {
                                    val builder = LovelyStandardDialog(it)
                                    builder.setTopColor(ContextCompat.getColor(it, R.color.color_orange))
                                    builder.setIcon(R.drawable.ic_warning)
                                    builder.setTitle("Warning...!")
                                    builder.setNegativeButtonColor(resources.getColor(R.color.black))
                                    builder.setPositiveButtonColor(resources.getColor(R.color.black))
                                    builder.setPositiveButton("Ok", LoginClickListener(this@RechargeHistoryFragment))
                                    builder.setMessage(response.optString("message"))
                                    builder.show()
                                }!!
                            }
                        }
                    }
                }
            })
    }

    /**
     * Registers a listener on the adapter that requests the next page with the same filters.
     * Because the call depends on the adapter, it runs only after the first parse.
     */
    fun setupLoadMore() {
        adapter?.let { loadMoreAdapter ->
            loadMoreAdapter.setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore() {
                    Log.w("onload", "${items.size} < $totalRecords && $currentPage < $lastPage")
                    // For example, with 20 rows loaded, a total of 45, lastPage 2 and currentPage
                    // 1, a placeholder is added and page 2 is requested. The placeholder counts
                    // toward items.size until the reply removes it.
                    if (items.size < totalRecords && currentPage < lastPage) {
                        // Placeholder row that marks loading. The reply handler in loadHistory
                        // removes the last item before appending, and that item is this row.
                        items.add(
                            Transaction("1.0", "", "", "", "", "", "", "", "", "", "", "", "", "")
                        )
                        // The request below repeats the search filters, adds page equal to
                        // lastPage, and passes reset false so the new rows are appended.
                        loadMoreAdapter.notifyItemInserted(items.size - 1)
//                        start loading
                        loadHistory(
                            getEndpoint() +
                                    "?from=" +
                                    view?.findViewById<EditText>(R.id.from)!!.text +
                                    "&to=" + view
                                ?.findViewById<EditText>(
                                    R.id.to
                                )!!.text + "&page=" + lastPage + "&status=" + getStatusFilter() +
                                    "&number=" + URLEncoder.encode(getNumber(), "UTF-8"),

                            "rh",
                            false,
                        )

                    } else {
                        // Shown whenever the row total has been reached or no further page is
                        // expected.
                        Toast.makeText(context, "Loading data completed", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }
}
