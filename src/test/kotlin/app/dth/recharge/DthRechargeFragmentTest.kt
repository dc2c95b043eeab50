/*
 * Opens the DTH screen from its home tile and checks how each of the four type radio buttons
 * reshapes the form, then submits requests through the confirm dialog. It covers a customer-info
 * request sent without an amount, a pack request that takes the typed amount from the balance, a
 * lost reply that points to the recharge history, and an expired token that brings a session
 * warning.
 */
package app.dth.recharge

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.galrelix.bigo.auth.Auth
import com.galrelix.pprecharge.olive.R
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import testsupport.click
import testsupport.dialogWith
import testsupport.offline
import testsupport.openHome
import testsupport.texts
import testsupport.tile
import testsupport.toastWith
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class DthRechargeFragmentTest {
    @Test
    fun typeChoiceChangesFormAndRequestIsSent() {
        val home = openHome()
        home.tile("DTH UTILS")
        val v = (home.supportFragmentManager.findFragmentById(R.id.container) as DthRechargeFragment).requireView()
        // form() clicks a type and returns, in order, the description visibility, the refresh note
        // visibility, the number hint and the type label.
        fun form(type: Int): List<Any?> {
            v.findViewById<RadioButton>(type).performClick()
            return listOf(
                v.findViewById<View>(R.id.descInput).visibility, v.findViewById<View>(R.id.refreshNote).visibility,
                v.findViewById<TextInputLayout>(R.id.numberInputLayout).hint, v.findViewById<TextView>(R.id.typeLabel).text
            )
        }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, "Number", "Refresh"), form(R.id.refresh))
        assertEquals(listOf(View.VISIBLE, View.GONE, "Number", "Add-on"), form(R.id.addon))
        // Only the customer-ID type hides the description field and asks for a VC number or
        // customer ID.
        assertEquals(listOf(View.GONE, View.GONE, "VC Number/Customer ID", "Customer ID"), form(R.id.cust_id))
        assertEquals(listOf(View.VISIBLE, View.GONE, "Number", "Pack"), form(R.id.pack))

        fun submit(amount: String = "") {
            // Every submit uses the number 1023456 and spinner position 1, and the amount defaults
            // to empty.
            v.findViewById<EditText>(R.id.numberInput).setText("1023456")
            v.findViewById<EditText>(R.id.amountInput).setText(amount)
            v.findViewById<Spinner>(R.id.operatorSpinner).setSelection(1)
            v.findViewById<Button>(R.id.submitButton).performClick()
            dialogWith("Are You Sure...?").click("Ok")
        }
        form(R.id.cust_id)
        submit()
        val status = dialogWith("Recharge status").texts()
        assertTrue(status.toString(), status.any { it.startsWith("Tata Play Customer info request for 1023456 submitted") })

        form(R.id.pack) // the amount typed is sent and paid
        val before = Auth.currentUser()!!.balance.toDouble()
        submit("150")
        dialogWith("Pack change request for 1023456 submitted")
        // Typing 150 must lower the stored balance by exactly 150, within 0.001.
        assertEquals(before - 150, Auth.currentUser()!!.balance.toDouble(), 0.001)

        offline {
            submit("150")
            toastWith("recharge history")
        }
        // copy() swaps only the token in the saved user, so the next request carries "expired".
        Auth.saveUser(Gson().toJson(Auth.currentUser()!!.copy(token = "expired")))
        submit("150")
        dialogWith("Session expired") // the warning replaces the processing dialog
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && "Processing..." in it.texts() })
    }
}
