package testsupport

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.LoginActivity
import com.galrelix.bigo.home.HomeActivity
import com.galrelix.pprecharge.olive.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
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

/** Signs in through LoginActivity as the app does. */
fun signIn(username: String = "ravi", password: String = "ravi123") {
    startBackend()
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.usernameId).setText(username)
    login.findViewById<EditText>(R.id.passwordId).setText(password)
    login.findViewById<Button>(R.id.loginButtonId).performClick()
    waitUntil("login") { Auth.isLoggedIn() }
    ShadowDialog.reset()
}

/** Signs in and starts HomeActivity, with its first screen placed. */
fun openHome(username: String = "ravi", password: String = "ravi123"): HomeActivity {
    signIn(username, password)
    return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { advance() }
}

/** Clicks (or long-clicks) the shown dashboard tile titled [title] and lets its screen be placed. */
fun HomeActivity.tile(title: String, long: Boolean = false) {
    val dash = findViewById<RecyclerView>(R.id.dash_recycler)
    val tile = (0 until dash.childCount).map(dash::getChildAt).first { title in it.texts() }
    if (long) tile.performLongClick() else tile.performClick()
    advance()
}

/** The screen placed in the home container. */
fun HomeActivity.shown() = supportFragmentManager.findFragmentById(R.id.container)!!

/** Sets up data: POSTs [form] to the backend stand-in's api/[path] as the signed-in user. */
fun backendPost(path: String, form: String) {
    (URL("http://topup.example/api/$path").openConnection() as HttpURLConnection).run {
        setRequestProperty("token", Auth.currentUser()!!.token)
        doOutput = true
        outputStream.write(form.toByteArray())
        inputStream.readBytes()
    }
}

/** Runs [block] while the backend stand-in fails every request, as with no network. */
fun <T> offline(block: () -> T): T {
    backend.BackendServer.down = true
    try { return block() } finally { backend.BackendServer.down = false }
}

/** Pulls to refresh through the layout's own listener (a swipe never ends under Robolectric), then waits for the reply. */
fun SwipeRefreshLayout.pull() {
    isRefreshing = true
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    waitUntil("refresh") { !isRefreshing }
}

/** Clicks [field] and picks the date in the DatePickerDialog it opens. */
fun pickDate(field: View, year: Int, month: Int, day: Int) {
    field.performClick()
    (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(year, month, day) }
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    advance()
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

/** Waits until the latest toast contains [text]. */
fun toastWith(text: String) = waitUntil("toast with '$text'") { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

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
