/*
 * Runs the app's main screen, a toolbar showing the balance, one fragment container
 * (R.id.container), a bottom navigation bar and a side drawer, all of which swap screens into that
 * container through FragmentNavigator. onCreate sets up the toolbar and a local broadcast receiver
 * for balance updates, picks the first fragment, builds the drawer, saves the messaging token,
 * wires the bottom bar and then calls checkForUpdate. checkForUpdate goes through callApi, whose
 * response can show the news ticker, redirect to the update or mobile-verification screen, or
 * force a logout through a warning dialog. The toolbar and drawer are assigned during onCreate and
 * later read by onBackPressed and the balance receiver, so neither may be used before onCreate has
 * run.
 */
package com.galrelix.bigo.home

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.recharge.electricity.ElectricityFragment
import app.about.AboutFragment
import app.dashboard.DashboardFragment
import app.dth.recharge.DthRechargeFragment
import app.navigation.FragmentNavigator
import app.navigation.ParamMapBuilder
import app.model.RechargeFragment
import app.recharge.history.RechargeHistoryFragment
import app.ui.UserListFragment
import app.wallet.history.TransactionHistoryFragment
import co.zsmb.materialdrawerkt.builders.accountHeader
import co.zsmb.materialdrawerkt.builders.drawer
import co.zsmb.materialdrawerkt.builders.footer
import co.zsmb.materialdrawerkt.draweritems.badgeable.primaryItem
import co.zsmb.materialdrawerkt.draweritems.divider
import co.zsmb.materialdrawerkt.draweritems.expandable.expandableItem
import co.zsmb.materialdrawerkt.draweritems.profile.profile
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.messaging.FirebaseMessaging
import com.mikepenz.materialdrawer.Drawer
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.LoginActivity
import com.galrelix.bigo.auth.VerifyMobileActivity
import com.galrelix.bigo.update.UpdateActivity
import com.galrelix.pprecharge.olive.BuildConfig
import com.galrelix.pprecharge.olive.R
import com.yarolegovich.lovelydialog.LovelyStandardDialog
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import org.jetbrains.anko.bundleOf
import org.json.JSONArray
import org.json.JSONObject

/**
 * Screen switching never keeps fragments of its own: every menu entry builds a fresh fragment,
 * sets its arguments and hands it to FragmentNavigator.replaceFragment, so a fragment gets its
 * state only from those arguments.
 */
class HomeActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the drawer is built, because the drawer toggle and the balance
     * receiver both reach into it.
     */
    lateinit var toolbar: Toolbar
    /**
     * Assigned by setupDrawer; onBackPressed reads it, so a back press before onCreate finishes
     * would find it uninitialised.
     */
    lateinit var drawer: Drawer
    /**
     * Set true on the first back press from the dashboard and cleared 2000 ms later, so only two
     * presses inside that window count as an exit request.
     */
    var backPressedOnce = false

    /**
     * Returning true tells BottomNavigationView to show the tapped item as selected; any id not
     * listed falls through to false and the highlight does not move.
     */
    private val navigationListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->

        when (item.itemId) {
            R.id.navigation_home -> {
                val dashboardFragment = DashboardFragment()
                FragmentNavigator.replaceFragment(
                    currentFragment = dashboardFragment,
                    activity = this,
                    containerId = R.id.container,
                    tag = "frag",
                    250L
                )
                return@OnNavigationItemSelectedListener true
            }

            // Type 1 is the same argument the drawer's PREPAID entry and the startup branch pass
            // to RechargeFragment, so both routes open the same screen.
            R.id.prepaid_recharge -> {
                val bundle = Bundle()
                bundle.putInt("type", 1)
                val fragment = RechargeFragment()
                fragment.arguments = bundle
                FragmentNavigator.replaceFragment(
                    currentFragment = fragment,
                    activity = this,
                    containerId = R.id.container,
                    tag = "frag",
                    250L
                )
                return@OnNavigationItemSelectedListener true
            }

            // Type 4 matches the drawer's DTH entry, giving the bottom bar and drawer identical
            // RechargeFragment arguments.
            R.id.dth_recharge -> {
                val bundle = Bundle()
                bundle.putInt("type", 4)
                val fragment = RechargeFragment()
                fragment.arguments = bundle
                FragmentNavigator.replaceFragment(
                    currentFragment = fragment,
                    activity = this,
                    containerId = R.id.container,
                    tag = "frag",
                    250L
                )
                return@OnNavigationItemSelectedListener true
            }

            // Opens the same RechargeHistoryFragment as the drawer's History > Recharge entry,
            // with no arguments.
            R.id.navigation_history -> {
                val fragment = RechargeHistoryFragment()
                FragmentNavigator.replaceFragment(
                    currentFragment = fragment,
                    activity = this,
                    containerId = R.id.container,
                    tag = "frag",
                    250L
                )
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    /**
     * Wraps the base context so ViewPump can intercept view inflation for every layout this
     * activity inflates; it has to happen here because attachBaseContext runs before onCreate sets
     * the content view.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    @SuppressLint("RestrictedApi")
    fun configureBottomNavigation(view: BottomNavigationView) {
    }

    /**
     * Back handling has three tiers: an open drawer is closed first, the dashboard asks for a
     * second press, and any other fragment gets the default behaviour.
     */
    override fun onBackPressed() {
        if (drawer.isDrawerOpen) {
            drawer.closeDrawer()
        } else {
            // The check compares simple class names, so the exit prompt appears only when the
            // container currently holds a DashboardFragment; a null container falls to the default
            // path.
            val visibleFragment = supportFragmentManager.findFragmentById(R.id.container)
            if (visibleFragment?.javaClass?.simpleName == DashboardFragment::class.java.simpleName) {
                if (backPressedOnce) {
                    finish()
                }
                backPressedOnce = true
                Snackbar.make(findViewById<RelativeLayout>(R.id.mainLayout), "Please click BACK again to exit", Snackbar.LENGTH_SHORT).show()
                // Handler() posts to the main looper here, so the reset runs on the UI thread 2000
                // ms after the press that set the flag.
                Handler().postDelayed({
                    backPressedOnce = false
                }, 2000)
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Setup order matters: the toolbar must exist before the receiver can write to it, and
     * setupDrawer needs the toolbar for its ActionBarDrawerToggle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp)
        // The balance is shown without its fraction by truncation, not rounding: 12.75 becomes
        // 12.75f, then 12, then "12"; with no current user the chain yields null and the view
        // shows empty text.
        toolbar.findViewById<TextView>(R.id.balance).text = Auth.currentUser()?.balance?.toFloat()?.toInt()?.toString()
        // balanceReceiver is a property initialised at construction, so it already exists here;
        // onDestroy unregisters the same instance to keep the pair balanced.
        LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver, IntentFilter("balance"))

        // One build flavor opens straight on the prepaid RechargeFragment (type 1); every other
        // flavor starts on the dashboard.
        if (BuildConfig.FLAVOR == "wintop") {
            val bundle = bundleOf("type" to 1)
            val fragment = RechargeFragment()
            fragment.arguments = bundle
            FragmentNavigator.replaceFragment(
                currentFragment = fragment,
                activity = this,
                containerId = R.id.container,
                tag = "frag",
                250L
            )
        } else {
            val dashboardFragment = DashboardFragment()
            FragmentNavigator.replaceFragment(
                currentFragment = dashboardFragment,
                activity = this,
                containerId = R.id.container,
                tag = "frag",
                250L
            )
        }

        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        configureBottomNavigation(navigation)
        setupDrawer()

        // Get fcm token and save it
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                // A failed token fetch is only logged; nothing is saved and startup carries on.
                Log.w("FBE", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            // Runs asynchronously whenever the token task completes, possibly after the rest of
            // onCreate has finished.
            Auth.saveFcmToken(token)
        }

        // Wired after the initial fragment is placed, so selecting an item only ever replaces an
        // existing screen.
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(navigationListener)

        // Called last, because its response may finish this activity and start another one.
        checkForUpdate()
    }

    /**
     * Builds the whole drawer in one DSL block; each onClick returns false, which lets the drawer
     * close itself after handling the click.
     */
    private fun setupDrawer() {
        drawer = drawer {
            fullscreen = true
            accountHeader {
                onlyMainProfileImageVisible = true
                backgroundScaleType = ImageView.ScaleType.FIT_END
                background = R.drawable.nav_header
                // The header is built once from the user at that moment, so later balance
                // broadcasts update the toolbar but not this profile entry.
                Auth.currentUser()?.let {
                    // The first profile argument is the display name and the second the email
                    // line, so the truncated balance is the bold text and the user's name sits
                    // beneath it.
                    profile(it.balance.toFloat().toInt().toString(), it.name) {

                    }
                }
                // Turns off the account-switching list, since only the current user's single
                // profile is added.
                selectionListEnabled = false
                textColorRes = android.R.color.black
                dividerBelow = false
            }

            primaryItem("Home") {
                supportActionBar?.setTitle("Sample Topup")
                // Rebuilds the dashboard on every click, discarding the current fragment's state.
                onClick { view ->
                    val dashboardFragment = DashboardFragment()
                    FragmentNavigator.replaceFragment(
                        currentFragment = dashboardFragment,
                        activity = this@HomeActivity,
                        containerId = R.id.container,
                        tag = "frag",
                        250L
                    )
                    supportActionBar?.setTitle("Sample Topup")
                    false
                }
            }

            /**Services drawer items*/
            expandableItem("Services") {
                // Same type 1 argument as the bottom bar's prepaid item.
                primaryItem("PREPAID") {
                    onClick { _ ->
                        val fragment = RechargeFragment()
                        val bundle = bundleOf("type" to 1)
                        fragment.arguments = bundle
                        FragmentNavigator.replaceFragment(
                            currentFragment = fragment,
                            activity = this@HomeActivity,
                            containerId = R.id.container,
                            tag = "frag",
                            250L
                        )
                        false
                    }
                }

                primaryItem("DTH") {
                    onClick { _ ->
                        val fragment = RechargeFragment()
                        val bundle = bundleOf("type" to 4)
                        fragment.arguments = bundle
                        FragmentNavigator.replaceFragment(
                            currentFragment = fragment,
                            activity = this@HomeActivity,
                            containerId = R.id.container,
                            tag = "frag",
                            250L
                        )
                        false
                    }
                }

                // Type 2 opens RechargeFragment in its postpaid mode; the bottom bar has no
                // counterpart for it.
                primaryItem("POSTPAID") {
                    onClick { v ->
                        val fragment = RechargeFragment()
                        val bundle = bundleOf("type" to 2)
                        fragment.arguments = bundle
                        FragmentNavigator.replaceFragment(
                            currentFragment = fragment,
                            activity = this@HomeActivity,
                            containerId = R.id.container,
                            tag = "frag",
                            250L
                        )
                        false
                    }
                }

                // Hands a type argument to ElectricityFragment the same way RechargeFragment
                // receives one.
                primaryItem("ELECTRICITY") {
                    onClick { _ ->
                        val fragment = ElectricityFragment()
                        val bundle = bundleOf("type" to 2)
                        fragment.arguments = bundle
                        FragmentNavigator.replaceFragment(
                            currentFragment = fragment,
                            activity = this@HomeActivity,
                            containerId = R.id.container,
                            tag = "frag",
                            250L
                        )
                        false
                    }
                }

                // The only service entry that passes no arguments bundle.
                primaryItem("DTH UTILS") {
                    onClick { _ ->
                        val fragment = DthRechargeFragment()

                        FragmentNavigator.replaceFragment(
                            currentFragment = fragment,
                            activity = this@HomeActivity,
                            containerId = R.id.container,
                            tag = "frag",
                            250L
                        )
                        false
                    }
                }
            }

            divider { }

            /**Recharge and Transaction history ExpandableDrawerItem*/
            expandableItem("History") {
                primaryItem("Recharge") {
                    onClick { _ ->
                        val fragment = RechargeHistoryFragment()
                        FragmentNavigator.replaceFragment(
                            currentFragment = fragment,
                            activity = this@HomeActivity,
                            containerId = R.id.container,
                            tag = "frag",
                            250L
                        )
                        false
                    }
                }
                // "url" names the history source and "transfer" flags direction; the received view
                // pairs "received" with false.
                primaryItem("Fund Received") {
                    onClick { _ ->
                        val fragment = TransactionHistoryFragment()
                        val bundle = bundleOf("url" to "received", "transfer" to false)
                        fragment.arguments = bundle

                        FragmentNavigator.replaceFragment(
                            currentFragment = fragment,
                            activity = this@HomeActivity,
                            containerId = R.id.container,
                            tag = "frag",
                            250L
                        )
                        false
                    }
                }
                // The mirror of Fund Received: "transfer" as the url with the flag set to true,
                // both read by TransactionHistoryFragment.
                primaryItem("Fund Transferred") {
                    onClick { _ ->
                        val fragment = TransactionHistoryFragment()
                        val bundle = bundleOf("url" to "transfer", "transfer" to true)
                        fragment.arguments = bundle

                        FragmentNavigator.replaceFragment(
                            currentFragment = fragment,
                            activity = this@HomeActivity,
                            containerId = R.id.container,
                            tag = "frag",
                            250L
                        )
                        false
                    }
                }
            }

            divider { }

            // Uses tag "user" while every other screen uses "frag", so anything looking fragments
            // up by tag will find this one under a different name.
            primaryItem("Users") {
                onClick { _ ->
                    FragmentNavigator.replaceFragment(
                        currentFragment = UserListFragment(),
                        activity = this@HomeActivity,
                        containerId = R.id.container,
                        tag = "user",
                        250L
                    )
                    false
                }
            }

            divider { }

            // Clears the session before launching login, then finishes so Back cannot return to
            // this authenticated screen.
            primaryItem("Logout") {
                onClick { _ ->
                    Auth.logout()
                    startActivity(Intent(this@HomeActivity, LoginActivity::class.java))
                    finish()
                    false
                }
            }

            // Finishes only this activity; no session state is cleared.
            primaryItem("Exit") {
                onClick { _ ->
                    finish()
                    false
                }
            }

            divider { }

            // Footer items stay pinned below the scrolling drawer list.
            footer {
                primaryItem("About Us?") {
                    iconRes = R.drawable.ic_supervisor_account_black_24dp
                    onClick { view ->
                        val about = AboutFragment()
                        // Shown as a dialog through the fragment manager, so the container's
                        // current screen stays underneath instead of being replaced.
                        about.show(supportFragmentManager, "about")
                        false
                    }
                }
            }
        }

        // Must run after drawer is assigned because it reads drawer.drawerLayout; it links the
        // toolbar's menu icon to opening and closing the drawer.
        drawer.setActionBarDrawerToggle(
            ActionBarDrawerToggle(
                this,
                drawer.drawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_closed
            )
        )
    }

    /**
     * The "update" key is what callApi's response handler checks to pick its update branch; the
     * single name/value pair becomes the request body.
     */
    fun checkForUpdate() {
        val key = "update"
        val keys = arrayListOf("iex")
        val values = arrayListOf("9")
        callApi("ajax/update/check", key, keys, values)
    }

    /**
     * Handles local "balance" broadcasts: it always overwrites the toolbar balance with the
     * intent's string and, when news is present, refreshes the ticker too.
     */
    private val balanceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                // A missing "balance" extra yields null, which blanks the balance text instead of
                // keeping the old value.
                toolbar.findViewById<TextView>(R.id.balance).text = it.getStringExtra("balance")
                // Requiring a non-empty string before parsing matters because new JSONArray("")
                // throws a JSONException inside the receiver.
                if (it.hasExtra("news") && it.getStringExtra("news") != null && it.getStringExtra("news") != "") {
                    showNews(JSONArray(it.getStringExtra("news") ?: ""))
                }
            }
        }
    }

    /**
     * Concatenates each entry's "news" field into one line. With two or more entries each is
     * followed by a separator: ["A","B"] gives "A\t|\tB\t|\t", while one entry stands alone. An
     * empty array leaves the current text untouched.
     */
    fun showNews(news: JSONArray) {
        if (news.length() > 0) {
            var s = ""
            for (i in 0..news.length() - 1) {
                // The test is on the array length, not the index, so with several entries the last
                // one also gets a trailing separator.
                if (news.length() > 1) {
                    s += news.optJSONObject(i).optString("news") + "\t|\t"
                } else {
                    s += news.optJSONObject(i).optString("news")
                }
            }
            // The ticker view is looked up in the activity layout on each call, so both the
            // receiver and the update response write to the same TextView.
            val tv = findViewById<TextView>(R.id.newsText)
            tv.text = s
            // A TextView set to marquee scrolls only while it is selected, so this flag is what
            // starts the news scrolling.
            tv.isSelected = true
        }
    }

    /**
     * Unregistering here balances the registration in onCreate, so no broadcast reaches a
     * destroyed activity's views.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver)
    }

    /**
     * names and params are parallel lists handed to ParamMapBuilder to form the POST body; key is
     * never sent and only tells onResponse how to handle the reply.
     */
    fun callApi(url: String, key: String, names: ArrayList<String>, params: ArrayList<String>) {
        // The request carries the current user's token in a "token" header and is parsed as a JSON
        // object; a request made with no current user passes null for that header.
        AndroidNetworking.post("https://topup.example/api/" + url)
                .addBodyParameter(ParamMapBuilder.buildParamMap(names, params))
                .addHeaders("token", Auth.currentUser()?.token)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    // Network and parse failures are only logged, so a failed update check leaves
                    // the user on the home screen with nothing shown.
                    override fun onError(error: ANError?) {
                        Log.w("DASH", "${error?.errorBody}\n${error?.errorDetail}")
                    }

                    override fun onResponse(response: JSONObject) {
                        // The response can arrive after the activity has begun finishing, so it
                        // returns early without touching views or starting activities.
                        if (isFinishing) return

                        Log.w("DASH", response.toString())

                        // Only the "update" key has handling; any other key's response is logged
                        // and otherwise ignored.
                        if (key == "update") {
                            // The default of true means a response without an "error" field is
                            // treated as an error and takes the warning-and-logout branch.
                            val error = response.optBoolean("error", true)
                            if (!error) {
                                // News comes first, so the ticker is filled even when the activity
                                // is about to be replaced below.
                                if (response.has("news")) {
                                    showNews(response.optJSONArray("news"))
                                }
                                // A required update comes first: the verification check runs only
                                // when there is none.
                                if (response.optBoolean("update")) {
                                    startActivity(Intent(this@HomeActivity, UpdateActivity::class.java))
                                    this@HomeActivity.finish()
                                    return
                                }

                                // A missing "verified" field defaults to 0, so such a response
                                // also sends the user to VerifyMobileActivity.
                                if (response.optInt("verified", 0) == 0) {
                                    startActivity(Intent(this@HomeActivity, VerifyMobileActivity::class.java))
                                    this@HomeActivity.finish()
                                }
                            } else {
                                // The error branch's only way out is the Ok button, which logs
                                // out, opens login and finishes this activity.
                                val builder = LovelyStandardDialog(this@HomeActivity)
                                builder.setTopColor(ContextCompat.getColor(this@HomeActivity, R.color.color_orange))
                                builder.setIcon(R.drawable.ic_warning)
                                builder.setTitle("Warning...!")
                                builder.setNegativeButtonColor(resources.getColor(R.color.black))
                                builder.setPositiveButtonColor(resources.getColor(R.color.black))
                                // Logout happens only when Ok is pressed; the message itself is
                                // read from the response below.
                                builder.setPositiveButton("Ok", object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        Auth.logout()
                                        startActivity(Intent(Auth.context, LoginActivity::class.java))
                                        finish()
                                    }
                                })
                                // optString returns an empty string when "message" is absent, so
                                // the dialog can show its title with no body text.
                                builder.setMessage(response.optString("message"))
                                builder.show()
                            }
                        }
                    }
                })
    }
}
