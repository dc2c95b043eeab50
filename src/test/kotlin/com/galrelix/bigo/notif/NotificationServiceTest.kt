/*
 * Drives NotificationService directly. The receive helper clears posted notifications, delivers a
 * data-only RemoteMessage, inflates the custom content view of the single notification and returns
 * its layout name and message texts, or null when nothing was posted. The test stores a user
 * first, then checks recharge, dth_util, fund and general messages, and that a pending recharge
 * and a promo message post nothing. It also checks that a new FCM token reaches the request
 * parameter map and that a logout message signs out and kills the process.
 */
package com.galrelix.bigo.notif

import android.app.NotificationManager
import android.os.Bundle
import android.os.Process
import android.widget.TextView
import app.navigation.ParamMapBuilder
import com.galrelix.bigo.auth.Auth
import com.galrelix.pprecharge.olive.R
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    /**
     * A getter, so each use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun service() = Robolectric.buildService(NotificationService::class.java).create().get()

    // delivers a data message: the layout and texts of the notification it posts, null for none
    private fun NotificationService.receive(vararg data: Pair<String, String>): List<String>? {
        val manager = app.getSystemService(NotificationManager::class.java)
        // Clearing first lets singleOrNull see only the notification posted for this message.
        manager.cancelAll()
        onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        val views = shadowOf(manager).allNotifications.singleOrNull()?.contentView ?: return null
        val view = views.apply(app, null)
        // TextViews missing from a layout are skipped, so a fund notification yields one text
        // only.
        return listOf(app.resources.getResourceEntryName(views.layoutId)) +
            listOf(R.id.message, R.id.message2).mapNotNull { view.findViewById<TextView>(it)?.text?.toString() }
    }

    @Test
    fun messagesNotifyTokenIsSentAndLogoutSignsOut() {
        Auth.saveUser("""{"id":"2","name":"Ravi Kumar","tocken":"tok-ravi-8c2d"}""")
        val service = service()
        val recharge = arrayOf("type" to "recharge", "number" to "9876543210", "amount" to "199", "operator" to "Jio", "optr_txn_id" to "OP1")
        // The status text sits between the number and the amount, and it picks the success or
        // failure layout.
        assertEquals(listOf("recharge_success", "9876543210 SUCCESS 199", "Jio OP1"), service.receive(*recharge, "status" to "SUCCESS"))
        assertEquals(listOf("recharge_failure", "9876543210 FAILURE 199", "Jio OP1"), service.receive(*recharge, "status" to "FAILURE"))
        assertNull(service.receive(*recharge, "status" to "PENDING"))
        assertEquals(listOf("fund_noti", "Rs 500 credited from admin"),
            service.receive("type" to "fund", "amount" to "500", "message" to "credited", "from_user" to "admin"))
        // dth_util uses the recharge layout and shows its type in capitals where the amount would
        // be.
        assertEquals(listOf("recharge_success", "3012 SUCCESS DTH_UTIL", "Tata D9"),
            service.receive("type" to "dth_util", "number" to "3012", "status" to "SUCCESS", "operator" to "Tata", "optr_txn_id" to "D9"))
        assertEquals(listOf("fund_noti", "Holiday on Monday"), service.receive("type" to "general", "message" to "Holiday on Monday"))
        assertNull(service.receive("type" to "promo", "message" to "New offers")) // not the last message again

        service.onNewToken("fcm-new-1")
        // buildParamMap with empty lists still adds the stored token under "fcm_token".
        assertEquals("fcm-new-1", ParamMapBuilder.buildParamMap(arrayListOf(), arrayListOf())["fcm_token"])

        // Robolectric's killProcess only records the pid, so the test goes on after it
        assertNull(service().receive("type" to "logout"))
        assertFalse(Auth.isLoggedIn())
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
