/*
 * Opens the electricity bill screen through the Bill Pay tile and checks fetching and paying
 * bills, with their failures. A fetched bill fills the amount and locks it, a missing bill unlocks
 * it, and a paid bill leaves the form ready for the next consumer. The second case needs an
 * operator, keeps the amount 612.75 with its paise, and survives a lost reply and a reply that
 * arrives after the screen is left.
 */
package app.recharge.electricity

import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.billpayments.ui.BillPaymentsFragment
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.home.HomeActivity
import com.galrelix.pprecharge.olive.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testsupport.advance
import testsupport.buttonWith
import testsupport.click
import testsupport.dialogWith
import testsupport.offline
import testsupport.openHome
import testsupport.shown
import testsupport.texts
import testsupport.tile
import testsupport.toastWith
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class ElectricityFragmentTest {
    /**
     * open() returns HomeActivity with ElectricityFragment in the container, after advance()
     * commits the switch.
     */
    private fun open(): HomeActivity {
        val home = openHome()
        home.tile("Bill Pay")
        (home.shown() as BillPaymentsFragment).requireView().findViewById<View>(R.id.electricityOption).performClick()
        advance()
        return home
    }

    /** Picks the first operator, fetches the bill for [number] and presses Ok on the dialog titled [title]. */
    private fun View.fetch(number: String, title: String) {
        findViewById<Spinner>(R.id.operators).setSelection(1)
        advance()
        findViewById<EditText>(R.id.number).setText(number)
        findViewById<TextView>(R.id.fetch_bill).performClick()
        dialogWith(title).click("Ok")
    }

    @Test
    fun fetchedBillFillsAndLocksAmountThenPays() {
        val v = (open().shown() as ElectricityFragment).requireView()
        val amount = v.findViewById<EditText>(R.id.amount)
        // typable() requires both the enabled state and plain number input.
        fun typable() = amount.isEnabled && amount.inputType == InputType.TYPE_CLASS_NUMBER
        v.fetch("100200300", "Bill details")
        // Consumer 100200300 has a bill of 1240, which is written into the amount field and
        // disabled.
        assertEquals("1240", amount.text.toString())
        assertFalse(amount.isEnabled)
        v.fetch("100200399", "Bill not found") // a reply without "disable" unlocks the amount
        assertTrue(typable())
        // Fetching the same bill again locks the field anew after the unlock.
        v.fetch("100200300", "Bill details")
        assertFalse(typable())

        val before = Auth.currentUser()!!.balance.toDouble()
        v.findViewById<Button>(R.id.pay).performClick()
        dialogWith("Are You Sure...?").click("Ok")
        assertTrue(dialogWith("Recharge status").texts().any { it.contains("successful") })
        // Paying must lower the stored balance by the billed 1240.
        assertEquals(before - 1240, Auth.currentUser()!!.balance.toDouble(), 0.001)
        assertTrue(typable()) // the reset form takes the next consumer's amount
    }

    @Test
    fun payNeedsOperatorTakesPaiseAndSurvivesFailureAndLeaving() {
        val home = open()
        val v = (home.shown() as ElectricityFragment).requireView()
        val amount = v.findViewById<EditText>(R.id.amount)
        val pay = v.findViewById<Button>(R.id.pay)
        v.findViewById<EditText>(R.id.number).setText("100200500")
        amount.setText("100")
        pay.performClick()
        // Without an operator, pay shows a toast and opens no dialog at all.
        assertEquals("Please select an operator", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })

        v.fetch("100200500", "Bill details")
        // The bill for 100200500 keeps its paise, so the field shows 612.75.
        assertEquals("612.75", amount.text.toString())
        offline {
            pay.performClick()
            dialogWith("Are You Sure...?").click("Ok")
            toastWith("recharge history")
        }
        pay.performClick()
        // Ok is pressed and the screen left before the main looper runs again, so the reply comes after.
        dialogWith("Are You Sure...?").window!!.decorView.buttonWith("Ok").performClick()
        // popBackStackImmediate removes ElectricityFragment before its reply arrives.
        home.supportFragmentManager.popBackStackImmediate()
        // The case passes once every dialog is gone and the late reply has thrown nothing.
        waitUntil("reply") { ShadowDialog.getShownDialogs().none { it.isShowing } }
    }
}
