package testsupport

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.LoginActivity
import com.galrelix.pprecharge.olive.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Starts the backend stand-in once per JVM (it keeps its state for the whole run). */
fun startBackend() = backend.BackendServer.start()

/** Moves the main looper's clock on, running what falls due. */
fun advance(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper until [cond] holds: replies reach it from background threads. */
fun waitUntil(what: String = "condition", timeoutMs: Long = 15000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Signs in through LoginActivity as the app does; returns the intent it starts. */
fun signIn(username: String = "ravi", password: String = "ravi123") {
    startBackend()
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.usernameId).setText(username)
    login.findViewById<EditText>(R.id.passwordId).setText(password)
    login.findViewById<Button>(R.id.loginButtonId).performClick()
    waitUntil("login") { Auth.isLoggedIn() }
    ShadowDialog.reset()
}

/** The latest dialog shown, once one with [text] somewhere in it is showing. */
fun dialogWith(text: String): Dialog {
    var found: Dialog? = null
    waitUntil("dialog with '$text'") {
        found = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.texts().any { t -> t.contains(text) } }
        found != null
    }
    return found!!
}

fun Dialog.texts(): List<String> = window!!.decorView.texts()

fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun View.buttonWith(text: String): Button = views().filterIsInstance<Button>().first { it.text.toString() == text }

fun View.views(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).views() } else emptyList()

/** Clicks the dialog's button with [text]. */
fun Dialog.click(text: String) {
    window!!.decorView.buttonWith(text).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.nextStarted() = shadowOf(this).nextStartedActivity
