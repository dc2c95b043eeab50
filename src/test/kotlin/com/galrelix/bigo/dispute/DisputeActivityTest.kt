/*
 * Follows a recharge into a complaint. The test posts a prepaid recharge through the backend,
 * finds it first in the history tab, taps its dispute button and checks the Transaction handed
 * over. It then submits the dispute form built from that same intent. A blank complaint is
 * rejected on the field and keeps the screen open, while a real one finishes it with a ticket
 * toast.
 */
package com.galrelix.bigo.dispute

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.recharge.history.Transaction
import com.galrelix.bigo.home.HomeActivity
import com.galrelix.pprecharge.olive.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import testsupport.advance
import testsupport.backendPost
import testsupport.nextStarted
import testsupport.signIn
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class DisputeActivityTest {
    @Test
    fun successRowDisputeFilesComplaint() {
        signIn()
        // The recharge is posted before HomeActivity is built, so the history list already holds
        // it.
        backendPost("recharge/prepaid", "operator=JO&circle=MH&number=9876511112&amount=12")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        advance()
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_history
        advance()
        val rv = home.findViewById<RecyclerView>(R.id.rhistory_rv)
        waitUntil("history") { rv.childCount > 0 }
        val button = rv.getChildAt(0).findViewById<View>(R.id.disputeButton) // newest first: ours
        // The dispute button must be visible on this SUCCESS row.
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        val intent = home.nextStarted()
        // The recharge travels as the parcelable extra "recharge".
        val recharge = intent.getParcelableExtra<Transaction>("recharge")!!
        assertEquals(listOf("9876511112", "SUCCESS"), listOf(recharge.number, recharge.status))

        // Reuses the intent the home screen started, so the form gets the same recharge.
        val dispute = Robolectric.buildActivity(DisputeActivity::class.java, intent).setup().get()
        val complaint = dispute.findViewById<EditText>(R.id.complaintInput)
        // Whitespace only counts as empty.
        complaint.setText("  ")
        dispute.findViewById<View>(R.id.submitButton).performClick()
        assertEquals("Please type your complaint", complaint.error)
        assertFalse(dispute.isFinishing)
        complaint.setText("Not credited")
        dispute.findViewById<View>(R.id.submitButton).performClick()
        waitUntil("ticket") { dispute.isFinishing }
        // The toast carries a ticket number that starts with TK.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Complaint registered, ticket TK"))
    }
}
