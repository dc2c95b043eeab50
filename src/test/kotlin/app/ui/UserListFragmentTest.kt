/*
 * Drives the agents list screen under Robolectric against the test backend. Each test signs in
 * through openHome, opens a dashboard tile and reads the rows of the RecyclerView as lists of
 * texts. The private helpers agents, refresh, rows and search act only through swipes, text entry
 * and taps, and advance the main looper so adapter updates land before any assertion. The tests
 * cover filtering, adding a user through the child NewUserFragment, switching an agent's status
 * and checking it on the backend, rebinding one holder while creator lookups are still out, and
 * logout after error replies on three list screens.
 */
package app.ui

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.LoginActivity
import com.galrelix.pprecharge.olive.R
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import testsupport.advance
import testsupport.click
import testsupport.dialogWith
import testsupport.nextStarted
import testsupport.offline
import testsupport.openHome
import testsupport.pull
import testsupport.texts
import testsupport.tile
import testsupport.waitUntil
import java.net.URL

/**
 * The tall h1200dp screen lets the list lay out many rows at once, so tests can read rows by child
 * index and compare childCount with the adapter's itemCount.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class UserListFragmentTest {
    /** Signs in (as ravi unless told) and opens the Agents tile; returns the list once its rows show. */
    private fun agents(username: String = "ravi", password: String = "ravi123"): RecyclerView {
        val home = openHome(username, password)
        home.tile("Agents")
        val list = home.findViewById<RecyclerView>(R.id.usersList)
        // At least two rows must be attached, because callers read row indexes 0 and 1 straight
        // away.
        waitUntil("agents") { list.childCount >= 2 }
        return list
    }

    /**
     * Finds the swipe layout from the root view rather than from the list itself, then triggers a
     * pull-to-refresh through the pull helper.
     */
    private fun RecyclerView.refresh() = rootView.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).pull()

    /**
     * Only rows that are currently attached are read, not every adapter item; each row becomes its
     * texts in view order.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it).texts() }

    private fun RecyclerView.search(text: String) {
        rootView.findViewById<EditText>(R.id.searchField).setText(text)
        // Runs pending main-thread work so the filtered rows are laid out before callers read
        // them.
        advance()
    }

    @Test
    fun agentsListAndSearch() {
        val list = agents()
        // Row 0 starts with name, creator, email and mobile; take(4) ignores the texts after them.
        assertEquals(listOf("Amit Shah", "Ravi Kumar", "amit@mail.example", "9876500002"), list.rows()[0].take(4))
        assertEquals("Neha Joshi", list.rows()[1][0])
        // Each of these queries, in different letter cases and one with two words, must narrow the
        // list to Neha Joshi alone.
        for (text in listOf("Neha", "nashik", "neha store")) {
            list.search(text)
            assertEquals(listOf("Neha Joshi"), list.rows().map { it[0] })
        }
        list.search("telecom")
        assertEquals(listOf("Amit Shah"), list.rows().map { it[0] })
        // An empty query brings back the whole list, so every adapter item is laid out again.
        list.search("")
        assertEquals(list.adapter!!.itemCount, list.childCount)
    }

    @Test
    fun newAgentAppearsAfterPullToRefresh() {
        val list = agents()
        // findFragment walks up from the view to the fragment that owns it, which gives access to
        // that fragment's childFragmentManager.
        val users = FragmentManager.findFragment<UserListFragment>(list)
        list.rootView.findViewById<View>(R.id.addUserButton).performClick()
        advance()
        // The form is a child fragment tagged "new_user"; the cast fails if that tag holds any
        // other fragment.
        val form = (users.childFragmentManager.findFragmentByTag("new_user") as NewUserFragment).requireView()
        for ((id, text) in listOf(R.id.name to "Meera Iyer", R.id.email to "meera@mail.example", R.id.mobile to "9876500077", R.id.username to "meera", R.id.password to "meera123"))
            form.findViewById<EditText>(id).setText(text)
        form.findViewById<View>(R.id.createUserButton).performClick()
        // Confirming the success dialog must also remove the form fragment, which the null lookup
        // checks.
        dialogWith("User meera created").click("Ok")
        advance()
        assertNull(users.childFragmentManager.findFragmentByTag("new_user"))

        // The new agent shows only after an explicit refresh; the search then narrows the list to
        // it, so single() holds.
        list.refresh()
        list.search("meera")
        // The second text is the creator, Ravi Kumar, who is the signed-in user; the last two
        // texts of a new agent are "0" and "Open".
        assertEquals(listOf("Meera Iyer", "Ravi Kumar", "meera@mail.example", "9876500077", "0", "Open"), list.rows().single())
    }

    @Test
    fun statusButtonSwitchesAgentOnAndOff() {
        val list = agents()
        // Reads the status from the backend's list endpoint with the stored token, so the
        // assertions check server state rather than the row; id "4" is the agent shown in row 1.
        fun status() = JSONObject(URL("http://topup.example/api/user/list?token=${Auth.currentUser()!!.token}").readText())
            .getJSONArray("users").let { u -> (0 until u.length()).map { u.getJSONObject(it) }.first { it["id"] == "4" }["status"] }
        list.refresh() // the row takes the agent's status from the list
        val button = list.getChildAt(1).findViewById<ImageButton>(R.id.userStatusButton) // Neha Joshi
        // The first tap sets status "1" with the success icon and the second sets "0" with the
        // error icon; the wait for VISIBLE assumes the button is out of view while each request
        // runs.
        for ((now, icon) in listOf("1" to R.drawable.ic_success, "0" to R.drawable.ic_error)) { // two taps on one row
            button.performClick()
            waitUntil("status $now") { button.visibility == View.VISIBLE }
            assertEquals(now, status())
            assertEquals("Neha Joshi is now " + (if (now == "1") "active" else "inactive"), ShadowToast.getTextOfLatestToast())
            // createdFromResId tells which drawable resource the button shows now.
            assertEquals(icon, shadowOf(button.drawable).createdFromResId)
        }
        offline { // a failed update gives the button back for another try
            button.performClick()
            waitUntil("failed status") { button.visibility == View.VISIBLE }
        }
        // After the offline tap the button shows the warning icon.
        assertEquals(R.drawable.ic_warning, shadowOf(button.drawable).createdFromResId)
    }

    /** A creator lookup that ends after its row was rebound leaves the new row's name alone. */
    @Test
    fun reboundRowKeepsItsCreator() {
        val list = agents("admin", "admin123")
        val adapter = list.adapter as UserAdapter
        // A detached holder is bound by hand to one position after another, so a single view is
        // reused the way recycling reuses it.
        val holder = adapter.createViewHolder(list, 0)
        fun name(id: Int) = holder.itemView.findViewById<TextView>(id).text.toString()
        // binds rows in turn, as scrolling does, up to Suresh, whom admin created: amit's and neha's lookups are still out
        for (i in 0 until adapter.itemCount) {
            adapter.bindViewHolder(holder, i)
            if (name(R.id.name) == "Suresh Nair") break
        }
        // First waits for Suresh's creator, then sleeps so the lookups for the earlier rows also
        // complete, and checks that their late results did not overwrite name2.
        waitUntil("creator") { name(R.id.name2) == Auth.currentUser()!!.name }
        Thread.sleep(1000) // time for the earlier rows' lookups to end too
        advance()
        assertEquals(Auth.currentUser()!!.name, name(R.id.name2))
    }

    /** A reply with "error" (here an expired session) shows a warning whose Ok logs out, on each list screen. */
    @Test
    fun errorRepliesLogOut() {
        for (title in listOf("Agents", "Funds", "Recharges")) {
            // Each screen starts from a fresh home and waits until the dashboard shows its success
            // count.
            val home = openHome()
            waitUntil("dashboard") { home.findViewById<TextView>(R.id.success_count).text.startsWith("SUCCESS *") }
            // Stores the current user again with the token "expired", so the next request from the
            // tile gets the error reply.
            Auth.saveUser(Gson().toJson(Auth.currentUser()!!.copy(token = "expired")))
            home.tile(title)
            dialogWith("Session expired").click("Ok")
            assertFalse(Auth.isLoggedIn())
            // After Ok the session is cleared and LoginActivity is the next activity started.
            assertEquals(LoginActivity::class.java.name, home.nextStarted().component!!.className)
        }
    }
}
