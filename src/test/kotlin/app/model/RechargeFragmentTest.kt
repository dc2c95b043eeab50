/*
 * Exercises RechargeFragment through HomeActivity: prepaid number verification and the offer
 * sheet, postpaid and DTH input checks, payments that lower the stored balance, and a lost reply.
 * The last case checks helpers on their own: ParamMapBuilder's parameter map, the child operator
 * lookup, and OfferListFragment's type and validity filters.
 */
package app.model

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.navigation.ParamMapBuilder
import app.offers.OfferListFragment
import app.offers.OffersSheetFragment
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.home.HomeActivity
import com.galrelix.pprecharge.olive.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.advance
import testsupport.click
import testsupport.dialogWith
import testsupport.offline
import testsupport.openHome
import testsupport.shown
import testsupport.signIn
import testsupport.texts
import testsupport.tile
import testsupport.toastWith
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class RechargeFragmentTest {
    private fun balance() = Auth.currentUser()!!.balance.toDouble()

    /** Confirms the dialog, waits for the status and checks the balance fell by [amount]. */
    private fun confirm(amount: Int) {
        val before = balance()
        dialogWith("Are You Sure...?").click("Ok")
        val status = dialogWith("Recharge status")
        assertTrue(status.texts().any { it.contains("successful") })
        assertEquals(before - amount, balance(), 0.001)
        status.click("Ok")
    }

    @Test
    fun prepaidVerifiesPicksOfferAndRecharges() {
        val home = openHome()
        home.tile("Postpaid") // the replaced form must no longer take the "amount" broadcast
        // Selecting the prepaid item of the bottom navigation replaces the postpaid form;
        // advance() lets that transaction commit before shown() reads it.
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.prepaid_recharge
        advance()
        val fragment = home.shown() as RechargeFragment
        val v = fragment.requireView()
        v.findViewById<EditText>(R.id.number).setText("9876512345")
        // The offer button turning VISIBLE marks verification as done.
        waitUntil("verify") { v.findViewById<View>(R.id.offer_button).visibility == View.VISIBLE }
        val verify = v.findViewById<Button>(R.id.verify_button) // its green label reads on its background
        assertTrue(ColorUtils.calculateContrast(verify.currentTextColor, verify.backgroundTintList!!.getColorForState(verify.drawableState, 0)) > 4.5)
        // Verification must set the operator and circle spinners, here to Jio and Maharashtra for
        // 9876512345.
        assertEquals("Jio", v.findViewById<Spinner>(R.id.operator).selectedItem)
        assertEquals("Maharashtra", v.findViewById<Spinner>(R.id.circle).selectedItem)

        v.findViewById<Button>(R.id.offer_button).performClick()
        advance()
        // The sheet is found by its tag "offer", and its pager must hold three tabs: TOPUP, FULLTT
        // and DATA.
        val sheet = home.supportFragmentManager.findFragmentByTag("offer") as OffersSheetFragment
        val pager = sheet.requireView().findViewById<ViewPager>(R.id.pager)
        assertEquals(listOf("TOPUP", "FULLTT", "DATA"), (0..2).map { pager.adapter!!.getPageTitle(it) })
        pager.currentItem = 1
        advance()
        // The page is picked by its TYPE argument rather than by position, since the child
        // fragment manager can hold pages besides the current one.
        val page = sheet.childFragmentManager.fragments.first { it.requireArguments().getString("TYPE") == "FULLTT" }
        val list = page.requireView().findViewById<RecyclerView>(R.id.offerList)
        // FULLTT must list 3 offers; clicking the first row, which shows 149, must copy 149 into
        // the amount field before 149 is paid.
        assertEquals(3, list.adapter!!.itemCount)
        val row = list.getChildAt(0)
        assertTrue(row.texts().contains("149"))
        row.performClick()
        advance()
        assertEquals("149", v.findViewById<EditText>(R.id.amount).text.toString())
        confirm(149)
    }

    @Test
    fun postpaidAndDthCheckNumberAndAmountThenRecharge() {
        val home = openHome()
        home.tile("Postpaid")
        // Each entry holds the service type, a number too short to pass and a valid one: 2 is
        // postpaid and 4 is DTH, reached through the bottom navigation after the first pass.
        for ((type, short, good) in listOf(Triple(2, "98450", "9845012345"), Triple(4, "123456", "1023456"))) {
            val v = (home.shown() as RechargeFragment).requireView()
            val number = v.findViewById<EditText>(R.id.number)
            val amount = v.findViewById<EditText>(R.id.amount)
            val submit = v.findViewById<Button>(R.id.submit)
            number.setText(short)
            submit.performClick()
            assertEquals("Please enter a valid number", number.error)
            number.setText(good)
            // 9 is rejected with the message about 10 Rs; 30 then goes through once an operator is
            // chosen at position 1.
            amount.setText("9")
            submit.performClick()
            assertEquals("Please enter amount above 10 Rs", amount.error)
            amount.setText("30")
            v.findViewById<Spinner>(R.id.operator).setSelection(1)
            advance()
            submit.performClick()
            confirm(30)
            if (type == 2) {
                home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.dth_recharge
                advance()
            }
        }
        val v = (home.shown() as RechargeFragment).requireView() // a lost reply sends the user to the history
        v.findViewById<EditText>(R.id.number).setText("1023456")
        v.findViewById<EditText>(R.id.amount).setText("30")
        v.findViewById<Spinner>(R.id.operator).setSelection(1)
        advance()
        // Inside offline, confirming must end with a toast that mentions the recharge history.
        offline {
            v.findViewById<Button>(R.id.submit).performClick()
            dialogWith("Are You Sure...?").click("Ok")
            toastWith("recharge history")
        }
    }

    @Test
    fun rules() {
        signIn()
        // ParamMapBuilder pairs names with params; version and fcm_token come from Auth
        Auth.saveFcmToken("fcm-1")
        // The values "x" and "y" are replaced: version takes Auth.getVersion() and fcm_token takes
        // the saved "fcm-1".
        assertEquals(
            mapOf("a" to "1", "b" to "2", "version" to Auth.getVersion().toString(), "fcm_token" to "fcm-1"),
            ParamMapBuilder.buildParamMap(arrayListOf("a", "b", "version", "fcm_token"), arrayListOf("1", "2", "x", "y"))
        )
        // child operators of BSNL; none for Jio
        assertArrayEquals(arrayOf("BT", "BV"), RechargeFragment().findChildOperators("BS"))
        // An operator without children yields two empty strings rather than an empty array.
        assertArrayEquals(arrayOf("", ""), RechargeFragment().findChildOperators("JO"))
        // OfferListFragment's type and validity filters
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val f = OfferListFragment()
        // commitNow attaches the fragment at once, so its view and list exist before the filters
        // run.
        home.supportFragmentManager.beginTransaction().replace(R.id.container, f).commitNow()
        val json = """[{"amount":1,"validity":"28 Days","type":"A"},{"amount":2,"validity":"1 Month","type":"B"},
            {"amount":3,"validity":"3 Months","type":"A"},{"amount":4,"validity":"NA","type":"B"}]"""
        fun amounts() = f.offers.map { it.amount }
        // Type "A" keeps amounts 1 and 3 out of the four offers.
        f.filterByType(json, "A")
        assertEquals(listOf(1, 3), amounts())
        // "3 month" matches "3 Months" but not "1 Month", so only amount 3 remains.
        f.filterByValidity(json, "3 month")
        assertEquals(listOf(3), amounts())
        // "other" keeps the offers whose validity is not given in months, "28 Days" and "NA", so
        // amounts 1 and 4.
        f.filterByValidity(json, "other")
        assertEquals(listOf(1, 4), amounts())
        // The adapter shows the result of the latest filter, two rows.
        assertEquals(2, f.requireView().findViewById<RecyclerView>(R.id.offerList).adapter!!.itemCount)
    }
}
