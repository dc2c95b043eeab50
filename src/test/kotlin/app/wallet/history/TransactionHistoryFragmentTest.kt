package app.wallet.history

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.home.HomeActivity
import com.galrelix.pprecharge.olive.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import testsupport.advance
import testsupport.signIn
import testsupport.texts
import testsupport.waitUntil
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class TransactionHistoryFragmentTest {
    /** Clicks (or long-clicks) the dashboard tile [title]; returns the fund history it opens. */
    private fun HomeActivity.openTile(title: String, long: Boolean = false): TransactionHistoryFragment {
        val dash = findViewById<RecyclerView>(R.id.dash_recycler)
        dash.scrollToPosition(8)
        advance()
        val tile = (0 until dash.childCount).map(dash::getChildAt).first { title in it.texts() }
        if (long) tile.performLongClick() else tile.performClick()
        advance()
        return supportFragmentManager.findFragmentById(R.id.container) as TransactionHistoryFragment
    }

    private fun pick(field: View, d: Int) {
        field.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2025, 0, d) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        advance()
    }

    private fun RecyclerView.row(i: Int) = getChildAt(i).texts()

    @Test
    fun fundHistoryListsFiltersPagesAndNamesCounterparts() {
        signIn()
        repeat(20) {
            (URL("http://topup.example/api/fund/deposit").openConnection() as HttpURLConnection).run {
                setRequestProperty("token", Auth.currentUser()!!.token)
                doOutput = true
                outputStream.write("user=3&amount=1&deposit_type=1".toByteArray())
                inputStream.readBytes()
            }
        }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        advance()
        val sent = home.openTile("Funds")
        val v = sent.requireView()
        val rv = v.findViewById<RecyclerView>(R.id.fhistory_rv)
        waitUntil("first page") { rv.adapter?.itemCount == 20 && rv.childCount > 0 }
        assertEquals(listOf("-USER-", "Amit Shah", "Neha Joshi"), (0..2).map { v.findViewById<Spinner>(R.id.user).adapter.getItem(it) })
        waitUntil("name") { rv.getChildAt(0).findViewById<TextView>(R.id.parentName).text == " -> Amit Shah" }
        rv.scrollToPosition(19)
        waitUntil("second page") { sent.items.size > 20 && sent.items.last().transactionId != "1.0" }
        assertEquals(minOf(sent.total, 40), rv.adapter!!.itemCount)

        pick(v.findViewById(R.id.from), 10)
        pick(v.findViewById(R.id.to), 10)
        v.findViewById<View>(R.id.search).performClick()
        waitUntil("date filter") { rv.adapter?.itemCount == 1 }
        advance()
        assertEquals(listOf("500", "2025-01-10 10:00:00", " -> Amit Shah", "Transferred to Amit Shah", "8844", "8344"), rv.row(0))

        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_home
        advance()
        val received = home.openTile("Funds", long = true).requireView()
        val list = received.findViewById<RecyclerView>(R.id.fhistory_rv)
        assertNull(received.findViewById<Spinner>(R.id.user).adapter)
        waitUntil("received") { (0 until list.childCount).map { list.row(it) }.any { it.subList(2, 4) == listOf("ME  <- Head Office", "Received from Head Office") } }
    }
}
