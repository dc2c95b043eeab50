/*
 * Checks the fund history screen opened from the dashboard: a click opens sent transfers with a
 * user filter, and a long click opens received ones without it. The test seeds 20 deposits through
 * backendPost before building HomeActivity. It then drives paging by scrolling to the last row,
 * filters with the search button and dates, and reads rows as texts. It also checks that a failed
 * page load leaves the item list as it was, and that a rebound view holder keeps the counterpart
 * name of the transaction it shows now.
 */
package app.wallet.history

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelix.bigo.home.HomeActivity
import com.galrelix.pprecharge.olive.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.advance
import testsupport.backendPost
import testsupport.offline
import testsupport.pickDate
import testsupport.signIn
import testsupport.texts
import testsupport.tile
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class TransactionHistoryFragmentTest {
    /** Clicks (or long-clicks) the dashboard tile [title]; returns the fund history it opens. */
    private fun HomeActivity.openTile(title: String, long: Boolean = false): TransactionHistoryFragment {
        // Scrolls the dashboard to position 8 and lets layout run, so the wanted tile is attached
        // before tile() searches for it by title.
        findViewById<RecyclerView>(R.id.dash_recycler).scrollToPosition(8)
        advance()
        tile(title, long)
        // The cast fails if the tile put any other fragment in the container.
        return supportFragmentManager.findFragmentById(R.id.container) as TransactionHistoryFragment
    }

    private fun RecyclerView.row(i: Int) = getChildAt(i).texts()

    @Test
    fun fundHistoryListsFiltersPagesAndNamesCounterparts() {
        signIn()
        // Twenty deposits to user 3 make sure the first page is full at 20 items.
        repeat(20) { backendPost("fund/deposit", "user=3&amount=1&deposit_type=1") }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        advance()
        val sent = home.openTile("Funds")
        val v = sent.requireView()
        val rv = v.findViewById<RecyclerView>(R.id.fhistory_rv)
        waitUntil("first page") { rv.adapter?.itemCount == 20 && rv.childCount > 0 }
        // The filter spinner starts with the "-USER-" entry, followed by the agents.
        assertEquals(listOf("-USER-", "Amit Shah", "Neha Joshi"), (0..2).map { v.findViewById<Spinner>(R.id.user).adapter.getItem(it) })
        // The counterpart name is filled in after the row is first bound, so the test waits for
        // it.
        waitUntil("name") { rv.getChildAt(0).findViewById<TextView>(R.id.parentName).text == " -> Amit Shah" }
        offline { // a failed page leaves no blank row behind; a search starts over
            rv.scrollToPosition(19)
            advance()
            waitUntil("failed page") { !sent.progress.isShowing }
        }
        // Both counts are 20, so the failed page added no item with transactionId "1.0" and left
        // the first page unchanged.
        assertEquals(20, sent.items.count { it.transactionId != "1.0" })
        assertEquals(20, sent.items.size)
        v.findViewById<View>(R.id.search).performClick()
        // Searching starts over from the first page, which again holds 20 items.
        waitUntil("first page again") { !sent.progress.isShowing && rv.adapter?.itemCount == 20 }
        rv.scrollToPosition(0)
        advance()
        rv.scrollToPosition(19)
        waitUntil("second page") { sent.items.size > 20 && sent.items.last().transactionId != "1.0" }
        // After the second page loads, the adapter holds 40 items, or sent.total if that is
        // smaller.
        assertEquals(minOf(sent.total, 40), rv.adapter!!.itemCount)

        pickDate(v.findViewById(R.id.from), 2025, 0, 10)
        pickDate(v.findViewById(R.id.to), 2025, 0, 10)
        v.findViewById<View>(R.id.search).performClick()
        waitUntil("date filter") { rv.adapter?.itemCount == 1 }
        advance()
        // Row texts are amount, time, counterpart, description and two balances: 8844 - 500 =
        // 8344.
        assertEquals(listOf("500", "2025-01-10 10:00:00", " -> Amit Shah", "Transferred to Amit Shah", "8844", "8344"), rv.row(0))

        // Goes back to the home tab so the dashboard tiles are shown again before the long click.
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_home
        advance()
        val received = home.openTile("Funds", long = true).requireView()
        val list = received.findViewById<RecyclerView>(R.id.fhistory_rv)
        // Received history has no user filter, so its spinner has no adapter.
        assertNull(received.findViewById<Spinner>(R.id.user).adapter)
        waitUntil("received") { (0 until list.childCount).map { list.row(it) }.any { it.subList(2, 4) == listOf("ME  <- Head Office", "Received from Head Office") } }

        // a row rebound before its name lookup ends keeps the name of what it shows now
        val holder = list.adapter!!.createViewHolder(list, list.adapter!!.getItemViewType(0)) as FundHistoryAdapter.TransactionViewHolder
        // Binds a received row first and a sent row second; the first row's name lookup is still
        // out when the rebind happens.
        holder.bind((list.adapter as FundHistoryAdapter).transactions[0])
        holder.bind(sent.items.first { it.transactionId != "1.0" })
        fun shown() = holder.itemView.findViewById<TextView>(R.id.parentName).text.toString()
        waitUntil("name") { shown() == " -> Amit Shah" }
        Thread.sleep(1000) // time for the first row's lookup to end too
        advance()
        // The late result of the first lookup must not replace the name of the sent transaction
        // the holder shows now.
        assertEquals(" -> Amit Shah", shown())
    }
}
