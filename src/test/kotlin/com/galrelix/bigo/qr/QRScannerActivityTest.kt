/*
 * Drives QRScannerActivity under Robolectric against the local backend that signIn starts,
 * checking three outcomes of sending a scanned code. An accepted code finishes the activity with a
 * toast. A failed request shows a network toast and re-arms the reader. A token the backend
 * rejects shows a dialog, logs out and starts LoginActivity. The backend keeps its state for the
 * whole run, so the codes used here stay used.
 */
package com.galrelix.bigo.qr

import android.content.pm.PackageManager
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.dlazaro66.qrcodereaderview.QRCodeReaderView.OnQRCodeReadListener
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.LoginActivity
import com.galrelix.pprecharge.olive.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testsupport.click
import testsupport.dialogWith
import testsupport.nextStarted
import testsupport.offline
import testsupport.signIn
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class QRScannerActivityTest {
    /**
     * Reads the private mOnQRCodeReadListener field by reflection. A null result means the
     * activity has detached its listener, so the view reports no further reads.
     */
    private fun QRCodeReaderView.listener() = QRCodeReaderView::class.java.getDeclaredField("mOnQRCodeReadListener")
        .apply { isAccessible = true }.get(this) as OnQRCodeReadListener?

    // opens the scanner and has its reader view report [code], as the library does on a decoded frame
    private fun scan(code: String): QRScannerActivity {
        val activity = Robolectric.buildActivity(QRScannerActivity::class.java).setup().get()
        val reader = activity.findViewById<QRCodeReaderView>(R.id.qrReaderView)
        reader.listener()!!.onQRCodeRead(code, arrayOf())
        // The activity must drop its listener on the first read, so later frames are not sent
        // while the check is pending.
        assertNull(reader.listener())
        return activity
    }

    @Test
    fun readSendsCodeAndErrorLogsOut() {
        // Declares the camera feature on Robolectric's package manager before the scanner activity
        // is built.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        signIn()
        val activity = scan("QR-1002")
        waitUntil("finish") { activity.isFinishing }
        assertEquals("QR code QR-1002 accepted", ShadowToast.getTextOfLatestToast())

        // offline makes every backend request fail with an empty 503. The activity should then
        // show the network toast instead of finishing.
        val dropped = offline {
            scan("QR-1001").also { waitUntil("error message") { ShadowToast.getTextOfLatestToast() == "Network error! Please scan again." } }
        }
        // The activity is itself the listener. Finding it set again shows the reader was re-armed
        // after the failure.
        assertEquals(dropped, dropped.findViewById<QRCodeReaderView>(R.id.qrReaderView).listener()) // it can scan again

        // The stored token "refused" is expected to match no user, so the request gets the
        // "Session expired" reply.
        Auth.saveUser("""{"id":"2","tocken":"refused"}""")
        val refused = scan("QR-1001")
        dialogWith("Session expired").click("Ok")
        assertFalse(Auth.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, refused.nextStarted().component!!.className)
    }
}
