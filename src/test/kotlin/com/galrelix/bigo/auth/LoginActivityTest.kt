/*
 * Tests the login screen against a backend started before each test. They cover field validation,
 * a sign-in that stores the session and opens HomeActivity, the skip when a session is already
 * stored, and the warning on wrong credentials. Each test builds a fresh LoginActivity and submits
 * through the real fields and button.
 */
package com.galrelix.bigo.auth

import android.widget.Button
import android.widget.EditText
import com.galrelix.bigo.home.HomeActivity
import com.galrelix.pprecharge.olive.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.dialogWith
import testsupport.nextStarted
import testsupport.startBackend
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * Runs before every test, so each submit has a backend to answer it.
     */
    @Before
    fun backend() = startBackend()

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.submit(username: String, password: String) {
        findViewById<EditText>(R.id.usernameId).setText(username)
        findViewById<EditText>(R.id.passwordId).setText(password)
        findViewById<Button>(R.id.loginButtonId).performClick()
    }

    @Test
    fun signInStoresSessionAndOpensHome() {
        val activity = login()
        // A blank username and a password of only a space are both rejected with field errors and
        // leave no session stored.
        activity.submit("", "x")
        assertEquals("Invalid Username", activity.findViewById<EditText>(R.id.usernameId).error)
        activity.submit("ravi", " ")
        assertEquals("Invalid Password", activity.findViewById<EditText>(R.id.passwordId).error)
        assertFalse(Auth.isLoggedIn())

        activity.submit("ravi", "ravi123")
        // Finishing shows the reply was handled; the started intent shows where the screen went
        // next.
        waitUntil("home") { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, activity.nextStarted().component!!.className)
        assertEquals("Ravi Kumar", Auth.currentUser()!!.name)
        assertTrue(Auth.currentUser()!!.token.isNotEmpty())
        // Besides the user and token, sign-in must store non-empty prepaid operator, circle and
        // operator lists.
        assertTrue(Auth.prepaidOperators().length() > 0)
        assertTrue(Auth.circles().length() > 0)
        assertTrue(Auth.operators().length() > 0)

        // a stored login skips the form
        val again = login()
        // setup() alone finishes the second activity, because Auth still holds the stored user.
        assertTrue(again.isFinishing)
        assertEquals(HomeActivity::class.java.name, again.nextStarted().component!!.className)
    }

    @Test
    fun wrongCredentialsShowWarning() {
        val activity = login()
        activity.submit("ravi", "wrong")
        dialogWith("Warning...!")
        assertFalse(activity.isFinishing)
        assertNull(Auth.currentUser())
        // A failed login starts no activity and stores no user.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
