/*
 * Covers the recharge history screen and its adapters. The first case posts 21 recharges, pages
 * through them, filters by number, status and dates, and checks the totals. The others check that
 * both history adapters fire load-more once per page, that Transaction keeps all 14 fields through
 * a Parcel, and how resolveOperator maps an operator id and a service code to a name and kind.
 */
package app.recharge.history

import android.app.Activity
import android.os.Parcel
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.wallet.history.FundHistoryAdapter
import app.wallet.history.TransactionItem
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.home.HomeActivity
import com.galrelix.pprecharge.olive.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.advance
import testsupport.backendPost
import testsupport.pickDate
import testsupport.signIn
import testsupport.texts
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class RechargeHistoryFragmentTest {
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun historyShowsTotalsFiltersAndNextPage() {
        signIn()
        // 21 posts exceed a 20-row page, and the first, at 17 Rs, stands apart from the twenty at
        // 10 Rs.
        repeat(21) {
            backendPost("recharge/prepaid", "operator=VI&circle=DL&number=9810055501&amount=${if (it == 0) 17 else 10}")
        }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        advance()
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_history
        advance()
        val f = home.supportFragmentManager.findFragmentById(R.id.container) as RechargeHistoryFragment
        val v = f.requireView()
        val rv = v.findViewById<RecyclerView>(R.id.rhistory_rv)
        waitUntil("first page") { rv.adapter?.itemCount == 20 }
        // Totals are recorded before paging so they can be compared once the second page has
        // loaded.
        val todaysTotals = listOf(v.text(R.id.success_count), v.text(R.id.success_rh), f.totalRecords)
        rv.scrollToPosition(19)
        // A last item numbered "1.0" is the loading placeholder row, so the wait lasts until real
        // rows of the second page replace it.
        waitUntil("second page") { f.items.size > 20 && f.items.last().number != "1.0" }
        // Two pages give at most 40 rows, and fewer when the backend holds fewer records.
        assertEquals(minOf(f.totalRecords, 40), rv.adapter!!.itemCount)
        // the undated first page is today's, as the date fields show, so the next page (sent with them) keeps its totals
        assertEquals(todaysTotals, listOf(v.text(R.id.success_count), v.text(R.id.success_rh), f.totalRecords))

        v.findViewById<View>(R.id.showFilter).performClick()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.filterLayout).visibility)
        v.findViewById<EditText>(R.id.number).setText("9810055501")
        v.findViewById<View>(R.id.btnSearch).performClick()
        // The number filter leaves twenty successes of 10 Rs, shown as "Rs 200", and one pending
        // recharge of 17 Rs.
        waitUntil("number filter") { rv.adapter?.itemCount == 20 && v.text(R.id.success_count) == "success * 20" }
        assertEquals(listOf("Rs 200", "pending * 1", "Rs 17"), listOf(v.text(R.id.success_rh), v.text(R.id.pending_count), v.text(R.id.pending_rh)))
        // Status position 2 leaves only the pending row.
        v.findViewById<Spinner>(R.id.statusSpinner).setSelection(2)
        v.findViewById<View>(R.id.btnSearch).performClick()
        waitUntil("status filter") { rv.adapter?.itemCount == 1 }
        v.findViewById<View>(R.id.showFilter).performClick() // hides the filter: room for the rows
        advance()
        val row = rv.getChildAt(0)
        // Texts 0 and 5 of the row hold its description and its status.
        assertEquals(listOf("Vi Recharge for 9810055501 of 17.00 ", "PENDING"), row.texts().slice(listOf(0, 5)))
        assertEquals(View.GONE, row.findViewById<View>(R.id.disputeButton).visibility) // the view held a SUCCESS row before

        v.findViewById<View>(R.id.showFilter).performClick()
        v.findViewById<Spinner>(R.id.statusSpinner).setSelection(0)
        v.findViewById<EditText>(R.id.number).setText("")
        // Month 0 is January, so 6 January 2025 shows as "6-1-2025": day first, then a one-based
        // month.
        pickDate(v.findViewById(R.id.from), 2025, 0, 6)
        pickDate(v.findViewById(R.id.to), 2025, 0, 7)
        assertEquals("6-1-2025", v.text(R.id.from))
        v.findViewById<View>(R.id.btnSearch).performClick()
        // The date range yields 3 rows: two successes totalling Rs 589 and one refund.
        waitUntil("date filter") { rv.adapter?.itemCount == 3 }
        assertEquals(listOf("success * 2", "Rs 589", "refunded * 1"), listOf(v.text(R.id.success_count), v.text(R.id.success_rh), v.text(R.id.refunded_count)))
    }

    /** Scrolls [rv] to its top, then to its end, three times (calling [clear] before the third); returns onLoadMore's count after each. */
    private fun loadMores(rv: RecyclerView, setListener: (OnLoadMoreListener) -> Unit, clear: () -> Unit): List<Int> {
        var fired = 0
        setListener(object : OnLoadMoreListener { override fun onLoadMore() { fired++ } })
        // The expected counts are 1, 1, 2: a second scroll to the end fires nothing while loading
        // is pending, and clearing it lets the next scroll fire again.
        return listOf(false, false, true).map { reset ->
            if (reset) clear()
            rv.scrollToPosition(0); advance()
            rv.scrollToPosition(rv.adapter!!.itemCount - 1); advance()
            fired
        }
    }

    @Test
    fun historyAdaptersLoadMoreOncePerPageAndDrawPlaceholders() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun list() = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); activity.setContentView(this) }
        val rv = list()
        // One real row followed by 30 placeholder rows numbered "1.0", enough for the list to
        // scroll.
        val rows = arrayListOf(Transaction("98", "T1", "10", "1", "2", "", "", "", "SUCCESS", "d", "1", "1", "3", ""))
        repeat(30) { rows.add(Transaction("1.0", "", "", "", "", "", "", "", "", "", "", "", "", "")) }
        val recharges = RechargeAdapter(rv, rows).also { rv.adapter = it }
        assertEquals(listOf(1, 1, 2), loadMores(rv, recharges::setOnLoadMoreListener, recharges::clearLoading))
        rv.scrollToPosition(0); advance()
        // Scrolled back to the top, the real row has no progressBar, while the placeholder row
        // after it draws one.
        assertEquals(listOf(null, R.id.progressBar), (0..1).map { rv.getChildAt(it).findViewById<View>(R.id.progressBar)?.id })

        val fv = list()
        val items = arrayListOf(TransactionItem("T2", "5", "1", "2", "", "d", "x", "Amit", "", true))
        repeat(30) { items.add(TransactionItem("1.0", "", "", "", "", "", "", "", "", true)) }
        val funds = FundHistoryAdapter(fv, items).also { fv.adapter = it }
        // FundHistoryAdapter follows the same rule, with onLoadFinished in place of clearLoading.
        assertEquals(listOf(1, 1, 2), loadMores(fv, funds::setOnLoadMoreListener, funds::onLoadFinished))
        fv.scrollToPosition(0); advance()
        assertEquals(listOf(null, R.id.progressBar), (0..1).map { fv.getChildAt(it).findViewById<View>(R.id.progressBar)?.id })
    }

    @Test
    fun transactionKeepsEveryFieldThroughParcel() {
        // The first constructor is called with 14 distinct strings, v0 to v13.
        val t = Transaction::class.java.constructors[0].newInstance(*Array(14) { "v$it" }) as Transaction
        val parcel = Parcel.obtain().apply { t.writeToParcel(this, 0); setDataPosition(0) }
        val back = Transaction.CREATOR.createFromParcel(parcel)
        val fields = Transaction::class.java.declaredFields.filter { it.type == String::class.java }.onEach { it.isAccessible = true }
        // Requiring exactly 14 String fields makes any added String field fail here until this
        // count changes.
        assertEquals(14, fields.size)
        assertEquals(fields.map { it.get(t) }, fields.map { it.get(back) })
    }

    @Test
    fun resolveOperatorLooksInTheServiceList() {
        signIn()
        // resolveOperator is called on a holder built around a bare View, so no inflated row is
        // needed.
        val holder = RechargeAdapter.RechargeViewHolder(View(RuntimeEnvironment.getApplication()))
        // Service codes 1, 2 and 4 look in the prepaid, postpaid and DTH lists and report PREPAID,
        // POSTPAID and DTH.
        for ((service, list, kind) in listOf(Triple("1", Auth.prepaidOperators(), "PREPAID"),
                Triple("2", Auth.postpaidOperators(), "POSTPAID"), Triple("4", Auth.dthOperators(), "DTH"))) {
            val op = list.getJSONObject(1)
            assertArrayEquals(arrayOf(op.getString("operator"), kind), holder.resolveOperator(op.getString("id"), service))
        }
        // a prepaid operator's id is not looked up in the postpaid list
        assertArrayEquals(arrayOf("", ""), holder.resolveOperator(Auth.prepaidOperators().getJSONObject(0).getString("id"), "2"))
        // Service 9 returns EB for both name and kind, even with an empty id.
        assertArrayEquals(arrayOf("EB", "EB"), holder.resolveOperator("", "9"))
    }
}
