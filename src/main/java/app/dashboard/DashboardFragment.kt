/*
 * Shows a three-column grid of shortcut tiles above a summary of sale, pending, failed and
 * refunded amounts and counts. Once the view exists, onViewCreated builds the tiles, broadcasts
 * the stored balance and posts the dashboard request; a swipe-to-refresh posts the same request
 * again. A reply without an error flag fills the summary, stores the user, news and several lists
 * through Auth, may open mobile verification and broadcasts the balance again. A reply flagged as
 * an error shows a dialog whose button logs out and opens the login screen. A network failure only
 * stops the refresh spinner.
 */
package app.dashboard

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.about.AboutFragment
import app.ui.navigation.NavItem
import app.dth.recharge.DthRechargeFragment
import app.navigation.ParamMapBuilder
import app.billpayments.ui.BillPaymentsFragment
import app.recharge.history.RechargeHistoryFragment
import app.model.RechargeFragment
import app.ui.UserListFragment
import app.wallet.history.TransactionHistoryFragment
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.LoginActivity
import com.galrelix.bigo.auth.VerifyMobileActivity
import com.galrelix.pprecharge.olive.R
import com.yarolegovich.lovelydialog.LovelyStandardDialog
import org.json.JSONObject

class DashboardFragment : Fragment() {

    /**
     * Rebuilt from scratch on each populateItems call and handed to the adapter, so both always
     * refer to the same list.
     */
    lateinit var dash: ArrayList<NavItem>
    /**
     * Assigned only in populateItems; reading it before onViewCreated has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dashAdapter: DashboardAdapter

    /**
     * Every findViewById in this class expects its id to come from this layout, including the
     * summary text views filled by fetchData.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    )
            : View? = inflater.inflate(R.layout.fragment_dash, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Three columns, so the nine tiles from populateItems fill exactly three rows.
        requireView().findViewById<RecyclerView>(R.id.dash_recycler).layoutManager =
            GridLayoutManager(context, 3)
        // The decoration's spacing is read from a dimension resource and converted to pixels once,
        // when it is constructed.
        requireView().findViewById<RecyclerView>(R.id.dash_recycler)
            .addItemDecoration(GridSpacingDecoration(requireContext(), R.dimen.dash_item_offset))
        // Needs the view, because populateItems attaches the adapter through requireView.
        populateItems()

        // Uses the user already stored by Auth, so listeners get a balance before the network
        // reply arrives.
        sendBalanceBroadcast()

        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe)
        // The spinner started by the gesture is turned off in both onResponse and onError.
        swipeRefreshLayout.setOnRefreshListener {
            fetchData("dashboard", "dash", ArrayList(), ArrayList())
        }

        // The first load happens without the gesture, so no spinner is shown for it.
        fetchData("dashboard", "dash", ArrayList(), ArrayList())
    }

    /**
     * Posts to the service path given in url, with the body map built by ParamMapBuilder from
     * names and params and the current user's token as a header; with no stored user the token is
     * null. Only the key "dash" gets a reply handled beyond clearing the spinner.
     */
    fun fetchData(
        url: String,
        key: String,
        names: ArrayList<String>,
        params: ArrayList<String>
    ) {
        AndroidNetworking.post("https://service.example/api/${url}")
            .addBodyParameter(ParamMapBuilder.buildParamMap(names, params))
            .addHeaders("token", Auth.currentUser()?.token)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                // Runs later, on the networking library's callback, so the fragment may already be
                // detached by then.
                override fun onResponse(response: JSONObject) {
                    Log.w("DASH", "Dashboard response received")
                    // requireView and requireContext throw once the fragment is detached, so the
                    // whole reply is ignored in that case.
                    if (isAdded) {
                        val swipeRefreshLayout =
                            view?.findViewById<SwipeRefreshLayout>(R.id.swipe)
                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing) {
                            swipeRefreshLayout.setRefreshing(false)
                        }
                        if (key == "dash") {
                            // A missing "error" key counts as an error, so the warning dialog is
                            // shown instead of the summary.
                            if (!response.optBoolean(
                                    "error",
                                    true
                                )
                            ) {
                                // Amounts are parsed as floats and then cut toward zero: "1234.75"
                                // shows as "Rs 1234", and "-0.5" shows as "Rs 0".
                                requireView().findViewById<AppCompatTextView>(
                                    R.id.bal_sale
                                ).text =
                                    "Rs " + response.optString("success")
                                        .toFloat()
                                        .toInt()
                                requireView().findViewById<AppCompatTextView>(
                                    R.id.bal_pend
                                ).text =
                                    "Rs " + response.optString("pending")
                                        .toFloat()
                                        .toInt()
                                requireView().findViewById<AppCompatTextView>(
                                    R.id.bal_fail
                                ).text =
                                    "Rs " + response.optString("failure")
                                        .toFloat()
                                        .toInt()
                                requireView().findViewById<AppCompatTextView>(
                                    R.id.bal_ref
                                ).text =
                                    "Rs " + response.optString("refunded")
                                        .toFloat()
                                        .toInt()
                                // Counts are shown as raw text; a missing key gives an empty
                                // string, so the label reads "PENDING * ".
                                requireView().findViewById<AppCompatTextView>(R.id.pending_count)
                                    .text = "PENDING * " + response.optString("pending_count")
                                requireView().findViewById<AppCompatTextView>(
                                    R.id.success_count
                                ).text = "SUCCESS * " + response.optString("success_count")
                                requireView().findViewById<AppCompatTextView>(R.id.failure_count)
                                    .text = "FAILURE * " + response.optString("failure_count")
                                requireView().findViewById<AppCompatTextView>(
                                    R.id.refunded_count
                                ).text = "REFUNDED * " + response.optString("refunded_count")


                                // News goes through a string template, so a missing "news" key is
                                // stored as the text "null".
                                Auth.saveUser(
                                    response.optJSONObject("user").toString(),
                                    "${response.opt("news")}"
                                )

                                // A missing "verified" key counts as 0 and opens verification;
                                // this fragment is not closed and goes on storing data below.
                                if (response.optInt("verified", 0) == 0)
                                    startActivity(
                                        Intent(
                                            requireContext(),
                                            VerifyMobileActivity::class.java
                                        )
                                    )

                                // This is sent again after saveUser, because the broadcast reads
                                // the balance from Auth.currentUser().
                                sendBalanceBroadcast()
                                // Each list is stored as JSON text under its own Auth setter.
                                Auth.savePrepaid(response.optJSONArray("prepaid").toString())
                                Auth.savePostpaid(response.optJSONArray("postpaid").toString())
                                Auth.saveDth(response.optJSONArray("dth").toString())
                                Auth.saveEb(response.optJSONArray("eb").toString())
                                Auth.saveCircle(response.optJSONArray("circle").toString())
                                Auth.saveService(response.optJSONArray("service").toString())
                                Auth.savePrivilege(
                                    response.optJSONArray(
                                        "privilege"
                                    ).toString()
                                )
                            } else {
                                // Without a context the dialog is skipped, and the error reply
                                // then has no visible effect.
                                val context = this@DashboardFragment.context
                                if (context != null) {
                                    // Warning dialog; its button logs out and opens the login screen
                                    val dialog = LovelyStandardDialog(context)
                                    dialog.setTopColor(
                                        ContextCompat.getColor(
                                            context,
                                            R.color.color_deep_orange
                                        )
                                    )
                                    dialog.setIcon(R.drawable.ic_warning)
                                    dialog.setTitle("Warning...!")
                                    dialog.setNegativeButtonColor(resources.getColor(R.color.black))
                                    dialog.setPositiveButtonColor(resources.getColor(R.color.black))
                                    // The logout runs before the login screen is started, so the
                                    // login screen opens with no stored user.
                                    dialog.setPositiveButton(
                                        "Ok",
                                        object : View.OnClickListener {
                                            override fun onClick(v: View) {
                                                Auth.logout()
                                                startActivity(
                                                    this@DashboardFragment.context?.let {
                                                        Intent(
                                                            it,
                                                            LoginActivity::class.java
                                                        )
                                                    }
                                                )
                                            }
                                        })
                                    // The server's "message" text is the dialog body; if it is
                                    // missing, the body is empty.
                                    dialog.setMessage(response.optString("message"))
                                    dialog.show()
                                }
                            }
                        }
                    }
                }

                // Network failures show no message and leave all stored data as it was; only the
                // spinner is reset.
                override fun onError(anError: ANError?) {
                    if (isAdded) {
                        val swipeRefreshLayout =
                            view?.findViewById<SwipeRefreshLayout>(R.id.swipe)
                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing) {
                            swipeRefreshLayout.setRefreshing(false)
                        }
                    }
                }
            })
    }

    /**
     * Sends a local broadcast with action "balance" and the extra "balance". The stored balance is
     * cut to a whole number, so 250.9 is sent as "250"; with no stored user the extra is null.
     */
    fun sendBalanceBroadcast() {
        val intent = Intent("balance")
        intent.putExtra(
            "balance",
            Auth.currentUser()?.balance?.toFloat()?.toInt()?.toString()
        )
        // When detached there is no context, and nothing is sent.
        context?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
    }

    /**
     * Builds the nine tiles in their display order. Each NavItem gets a new fragment instance
     * here, so every call creates fresh destination fragments.
     */
    fun populateItems() {
        dash = ArrayList()
        dash.add(
            NavItem(
                "Prepaid",
                resources.getDrawable(R.drawable.ic_phone_android_black_24dp),
                RechargeFragment.newInstance("1")
            )
        )
        dash.add(
            NavItem(
                "Postpaid",
                resources.getDrawable(R.drawable.ic_phone_android_black_24dp),
                RechargeFragment.newInstance("2")
            )
        )
        dash.add(
            NavItem(
                "DTH",
                resources.getDrawable(R.drawable.ic_live_tv_black_24dp),
                RechargeFragment.newInstance("4")
            )
        )
        dash.add(
            NavItem(
                "DTH UTILS",
                resources.getDrawable(R.drawable.ic_settings_black_24dp),
                DthRechargeFragment()
            )
        )
        dash.add(
            NavItem(
                "Bill Pay",
                resources.getDrawable(R.drawable.ic_baseline_emoji_objects_24),
                BillPaymentsFragment()
            )
        )
        dash.add(
            NavItem(
                "Agents",
                resources.getDrawable(R.drawable.ic_person_black_24dp),
                UserListFragment()
            )
        )
        dash.add(
            NavItem(
                "Funds",
                resources.getDrawable(R.drawable.ic_monetization_on_black_24dp),
                TransactionHistoryFragment.newInstance("transfer", true)
            )
        )
        dash.add(
            NavItem(
                "Recharges",
                resources.getDrawable(R.drawable.ic_history_black_24dp),
                RechargeHistoryFragment()
            )
        )
        dash.add(
            NavItem(
                "About",
                resources.getDrawable(R.drawable.ic_info_black_24dp),
                AboutFragment()
            )
        )
        // The colour array from resources is passed to the adapter along with the tile list.
        val typedArray = resources.obtainTypedArray(R.array.dash_colors)
        dashAdapter = DashboardAdapter(
            dash,
            activity as AppCompatActivity,
            typedArray
        )
        requireView().findViewById<RecyclerView>(R.id.dash_recycler).adapter =
            dashAdapter
    }
}
