package app.recharge.electricity

import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.billpayments.ui.BillPaymentsFragment
import com.galrelix.bigo.auth.Auth
import com.galrelix.pprecharge.olive.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.advance
import testsupport.click
import testsupport.dialogWith
import testsupport.openHome
import testsupport.texts
import testsupport.tile

@RunWith(RobolectricTestRunner::class)
class ElectricityFragmentTest {
    @Test
    fun fetchedBillFillsAndLocksAmountThenPays() {
        val home = openHome()
        home.tile("Bill Pay")
        fun shown() = home.supportFragmentManager.findFragmentById(R.id.container)!!
        (shown() as BillPaymentsFragment).requireView().findViewById<android.view.View>(R.id.electricityOption).performClick()
        advance()
        val v = (shown() as ElectricityFragment).requireView()
        val amount = v.findViewById<EditText>(R.id.amount)
        v.findViewById<Spinner>(R.id.operators).setSelection(1)
        advance()
        v.findViewById<EditText>(R.id.number).setText("100200300")
        v.findViewById<TextView>(R.id.fetch_bill).performClick()
        dialogWith("Bill details").click("Ok")
        assertEquals("1240", amount.text.toString())
        assertFalse(amount.isEnabled)

        val before = Auth.currentUser()!!.balance.toDouble()
        v.findViewById<Button>(R.id.pay).performClick()
        dialogWith("Are You Sure...?").click("Ok")
        assertTrue(dialogWith("Recharge status").texts().any { it.contains("successful") })
        assertEquals(before - 1240, Auth.currentUser()!!.balance.toDouble(), 0.001)
    }
}
