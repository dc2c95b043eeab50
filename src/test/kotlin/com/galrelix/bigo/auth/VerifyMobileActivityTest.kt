/*
 * Covers mobile verification for a signed-in user whose verified flag is 0. VerifyMobileActivity
 * starts FirebaseUI phone sign-in for a result and offers Retry when that sign-in is cancelled or
 * when the following request fails. On success it shows a dialog whose Ok opens HomeActivity. The
 * verified helper reads the server's flag before and after, so the test checks the backend and not
 * only the screen.
 */
package com.galrelix.bigo.auth

import android.app.Activity
import android.widget.EditText
import com.firebase.ui.auth.PhoneSignInActivity
import com.galrelix.bigo.home.HomeActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.buttonWith
import testsupport.click
import testsupport.dialogWith
import testsupport.nextStarted
import testsupport.offline
import testsupport.signIn
import testsupport.texts
import testsupport.views
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class VerifyMobileActivityTest {
    // what the update check (as HomeActivity sends it) reports for the stored user
    private fun verified(): Int {
        // The token goes in a request header here, not in the query string.
        val c = URL("https://topup.example/api/ajax/update/check").openConnection() as HttpURLConnection
        c.setRequestProperty("token", Auth.currentUser()!!.token)
        return JSONObject(c.inputStream.reader().readText()).getInt("verified")
    }

    @Test
    fun phoneSignInVerifiesMobileAndOpensHome() {
        signIn("suresh", "suresh123")
        assertEquals(0, verified())
        val activity = Robolectric.buildActivity(VerifyMobileActivity::class.java).setup().get()
        // Sending back RESULT_CANCELED with no data acts as if the user left phone sign-in.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        dialogWith("Mobile number verification is required.").click("Retry") // a cancelled sign-in is offered again
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // Builds the phone sign-in screen from the exact intent that was requested, so its result
        // can be returned against that request.
        val phone = Robolectric.buildActivity(PhoneSignInActivity::class.java, request).setup().get()
        // The screen has a single text field; the number is typed with a space in it.
        phone.window.decorView.views().filterIsInstance<EditText>().single().setText("98765 00004")
        phone.window.decorView.buttonWith("Verify").performClick()
        assertTrue(phone.isFinishing)
        offline { // a lost request can be sent again
            // Returns the phone result while offline so the verification request fails; offline
            // gives back the dialog, and Retry is pressed outside the block, once the network is
            // back.
            shadowOf(activity).receiveResult(request, shadowOf(phone).resultCode, shadowOf(phone).resultIntent)
            dialogWith("Network error! Please try again.")
        }.click("Retry")

        val dialog = dialogWith("success")
        // The number appears as +919876500004, the typed digits without the space and with +91 in
        // front.
        assertTrue(dialog.texts().contains("Mobile number +919876500004 verified"))
        dialog.click("Ok")
        assertEquals(HomeActivity::class.java.name, activity.nextStarted().component!!.className)
        assertTrue(activity.isFinishing)
        // The backend now reports the user as verified.
        assertEquals(1, verified())
    }
}
