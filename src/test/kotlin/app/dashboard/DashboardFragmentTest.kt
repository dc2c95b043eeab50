/*
 * Drives the dashboard inside HomeActivity. It checks the four total tiles against a fresh fetch
 * of the dashboard API, pulls to refresh, opens every tile in turn and goes back, and then checks
 * the About dialog and a long press. The second case signs in as kiran and counts how often
 * VerifyMobileActivity was started.
 */
package app.dashboard

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.about.AboutFragment
import app.billpayments.ui.BillPaymentsFragment
import app.dth.recharge.DthRechargeFragment
import app.model.RechargeFragment
import app.recharge.history.RechargeHistoryFragment
import app.ui.UserListFragment
import app.wallet.history.TransactionHistoryFragment
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.VerifyMobileActivity
import com.galrelix.bigo.home.HomeActivity
import com.galrelix.pprecharge.olive.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testsupport.advance
import testsupport.openHome
import testsupport.pull
import testsupport.nextStarted
import testsupport.waitUntil
import java.net.URL

/**
 * The tall h1200dp screen keeps every tile laid out; findViewHolderForAdapterPosition returns null
 * for an off-screen position, and tile() would then throw on !!.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class DashboardFragmentTest {
    /**
     * advance() runs pending work first, so shown() returns the fragment of the latest committed
     * transaction in R.id.container.
     */
    private fun HomeActivity.shown() = advance().let { supportFragmentManager.findFragmentById(R.id.container)!! }

    private fun HomeActivity.tile(i: Int) =
        shown().requireView().findViewById<RecyclerView>(R.id.dash_recycler).findViewHolderForAdapterPosition(i)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun dashboardShowsTotalsRefreshesAndOpensTiles() {
        val home = openHome()
        val dash = home.shown().requireView()
        waitUntil("totals") { dash.text(R.id.success_count).contains("*") }
        // Expected values come from the same API with the stored token, so the checks hold
        // whatever totals the backend has.
        val data = JSONObject(URL("https://service.example/api/dashboard").openConnection()
            .apply { setRequestProperty("token", Auth.currentUser()!!.token) }.getInputStream().reader().readText())
        for ((amount, count, key) in listOf(Triple(R.id.bal_sale, R.id.success_count, "success"),
            Triple(R.id.bal_pend, R.id.pending_count, "pending"), Triple(R.id.bal_fail, R.id.failure_count, "failure"),
            Triple(R.id.bal_ref, R.id.refunded_count, "refunded"))) {
            // The amount string is parsed as a float and truncated, so "1234.56" must show as "Rs
            // 1234"; a success_count of 3 must read "SUCCESS * 3".
            assertEquals("Rs " + data.getString(key).toFloat().toInt(), dash.text(amount))
            assertEquals(key.uppercase() + " * " + data.getInt(key + "_count"), dash.text(count))
        }

        dash.findViewById<SwipeRefreshLayout>(R.id.swipe).pull()

        // Tiles 0 to 7 in order; the first three all open RechargeFragment and differ only in the
        // type argument 1, 2 and 4.
        val screens = listOf(RechargeFragment::class.java, RechargeFragment::class.java, RechargeFragment::class.java,
            DthRechargeFragment::class.java, BillPaymentsFragment::class.java, UserListFragment::class.java,
            TransactionHistoryFragment::class.java, RechargeHistoryFragment::class.java)
        for ((i, screen) in screens.withIndex()) {
            home.tile(i).performClick()
            assertEquals(screen, home.shown().javaClass)
            if (i < 3) assertEquals(listOf(1, 2, 4)[i], home.shown().requireArguments().getInt("type"))
            home.onBackPressed()
        }
        home.tile(8).performClick()
        advance()
        assertTrue((home.supportFragmentManager.findFragmentByTag("about") as AboutFragment).dialog!!.isShowing)
        assertTrue(home.tile(6).performLongClick()) // handled, so the release fires no click
        // The long press on tile 6 must open TransactionHistoryFragment with the url argument
        // "received".
        assertEquals("received", (home.shown() as TransactionHistoryFragment).requireArguments().getString("url"))
    }

    @Test
    fun unverifiedUserIsSentToVerification() {
        val home = openHome("kiran", "kiran123")
        val dash = home.shown().requireView()
        waitUntil("dashboard and update check") { dash.text(R.id.success_count).contains("*") && home.isFinishing }
        val started = generateSequence { home.nextStarted() }.map { it.component!!.className }
        // generateSequence stops at the first null from nextStarted(), so this counts every start
        // of VerifyMobileActivity and expects two.
        assertEquals(2, started.count { it == VerifyMobileActivity::class.java.name })
    }
}
