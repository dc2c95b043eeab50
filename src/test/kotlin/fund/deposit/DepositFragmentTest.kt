/*
 * Runs a deposit end to end from the home dashboard. It opens the Agents tile, then the first
 * agent's DepositFragment, and sends Rs 13 through the confirm dialog. It then checks the status
 * dialog, the toolbar balance and that the form is removed. Finally it reads both sides' fund
 * histories straight from the backend and expects the same transaction id in the sender's
 * transfers and the agent's received list.
 */
package fund.deposit

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.UserListFragment
import com.galrelix.bigo.auth.Auth
import com.galrelix.pprecharge.olive.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testsupport.advance
import testsupport.click
import testsupport.dialogWith
import testsupport.openHome
import testsupport.texts
import testsupport.tile
import testsupport.waitUntil
import java.net.URL

/**
 * The tall h1200dp screen lets more dashboard tiles and list rows be laid out as children, which
 * tile() and getChildAt(0) need.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class DepositFragmentTest {
    /**
     * Returns the first row of the first page of a fund history, which is the newest because the
     * backend adds transfers at the front.
     */
    private fun latest(list: String, token: String) =
        JSONObject(URL("http://topup.example/api/fund/$list?token=$token").readText()).getJSONObject("transactions").getJSONArray("data").getJSONObject(0)

    @Test
    fun depositMovesFundsAndBroadcastsBalance() {
        val home = openHome()
        home.tile("Agents")
        val list = home.findViewById<RecyclerView>(R.id.usersList)
        waitUntil("agents") { list.childCount > 0 }
        list.getChildAt(0).findViewById<View>(R.id.openBtn).performClick() // Amit Shah
        advance()
        val users = FragmentManager.findFragment<UserListFragment>(list)
        val form = users.childFragmentManager.fragments.filterIsInstance<DepositFragment>().single().requireView()
        assertEquals("Amit Shah", form.findViewById<TextView>(R.id.userName).text)
        form.findViewById<EditText>(R.id.amount).setText("13")
        form.findViewById<View>(R.id.deposit).performClick()
        // The balance is read before Ok is clicked, so it is the value before the transfer.
        // toFloat().toInt() drops the decimals: "250.00" gives 250, so the toolbar must then show
        // "237".
        val before = Auth.currentUser()!!.balance.toFloat().toInt()
        val confirm = dialogWith("Are You Sure...?")
        assertTrue("Are you sure to transfer Rs 13 to Amit Shah" in confirm.texts())
        confirm.click("Ok")
        assertTrue("Rs 13.00 transferred to Amit Shah" in dialogWith("Deposit status").texts())
        assertEquals((before - 13).toString(), home.toolbar.findViewById<TextView>(R.id.balance).text)
        dialogWith("Deposit status").click("Ok")
        assertTrue(users.childFragmentManager.fragments.none { it is DepositFragment })

        val sent = latest("transfer", Auth.currentUser()!!.token)
        assertEquals(listOf("13.00", "Transferred to Amit Shah"), listOf(sent["amount"], sent["description"]))
        // The agent's own token reads the receiving side, which must carry the same transaction_id
        // as the sender's row.
        assertEquals(sent["transaction_id"], latest("received", "tok-amit-41f7")["transaction_id"])
    }
}
