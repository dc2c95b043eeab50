/*
 * Exercises HomeActivity, the signed-in shell. The tests cover its balance and news texts, the
 * bottom navigation and drawer that swap fragments in R.id.container, and a local "balance"
 * broadcast that updates both texts. They also cover logout, the version check that hands over to
 * UpdateActivity, and showNews called directly. Helpers sign in before the activity is built, read
 * the container's current fragment after advancing the looper, and click drawer entries by their
 * visible text.
 */
package com.galrelix.bigo.home

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.about.AboutFragment
import app.dashboard.DashboardFragment
import app.model.RechargeFragment
import app.recharge.electricity.ElectricityFragment
import app.recharge.history.RechargeHistoryFragment
import app.ui.UserListFragment
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.LoginActivity
import com.galrelix.bigo.update.UpdateActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.galrelix.pprecharge.olive.R
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testsupport.advance
import testsupport.buttonWith
import testsupport.nextStarted
import testsupport.signIn
import testsupport.views
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class HomeActivityTest {
    private fun home(): HomeActivity {
        signIn()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /**
     * Advances first so pending fragment transactions commit before the container is read.
     */
    private fun HomeActivity.shown() = advance().let { supportFragmentManager.findFragmentById(R.id.container) }

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun HomeActivity.drawerClick(text: String) {
        drawer.drawerLayout.openDrawer(GravityCompat.START, false)
        advance()
        // Opens the drawer without animation, then finds the first TextView whose text matches
        // exactly.
        var v: View = window.decorView.views().first { it is TextView && it.text.toString() == text }
        // Climbs to the nearest clickable ancestor, since the label itself may not take clicks; if
        // no ancestor is clickable, the cast fails at the root.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    @Test
    fun homeShowsBalanceOpensScreensAndLogsOut() {
        val home = home()
        // The balance shows as a whole number, for example "123.45" gives 123.45f, then 123, then
        // "123".
        assertEquals(Auth.currentUser()!!.balance.toFloat().toInt().toString(), home.text(R.id.balance))
        waitUntil("news") { home.text(R.id.newsText).startsWith("All operators are live") }
        assertTrue(home.shown() is DashboardFragment)

        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.prepaid_recharge
        // The prepaid item opens a RechargeFragment whose argument "type" is 1.
        assertEquals(1, (home.shown() as RechargeFragment).requireArguments().getInt("type"))
        home.drawerClick("Services")
        home.drawerClick("ELECTRICITY")
        assertTrue(home.shown() is ElectricityFragment)
        home.drawerClick("Users")
        assertTrue(home.shown() is UserListFragment)
        home.drawerClick("About Us?")
        advance()
        // About Us shows as a dialog fragment tagged "about" instead of replacing the container.
        assertTrue((home.supportFragmentManager.findFragmentByTag("about") as AboutFragment).dialog!!.isShowing)

        val news = """[{"news":"Offers updated"}]"""
        // One broadcast carries both the new balance and a JSON array of news entries.
        LocalBroadcastManager.getInstance(home).sendBroadcast(Intent("balance").putExtra("balance", "77").putExtra("news", news))
        advance()
        assertEquals("77", home.text(R.id.balance))
        assertEquals("Offers updated", home.text(R.id.newsText))

        home.drawerClick("Logout")
        assertFalse(Auth.isLoggedIn())
        // Logout clears the session, finishes home and starts LoginActivity.
        assertTrue(home.isFinishing)
        assertEquals(LoginActivity::class.java.name, home.nextStarted().component!!.className)
    }

    @Test
    fun navigatingTwiceToOneScreenKeepsOneCopy() {
        val home = home()
        val fm = home.supportFragmentManager
        val nav = home.findViewById<BottomNavigationView>(R.id.navigation)
        nav.selectedItemId = R.id.navigation_history
        val first = home.shown()
        nav.selectedItemId = R.id.navigation_history
        assertTrue(home.shown() is RechargeHistoryFragment)
        // Selecting history a second time puts in a new instance, and only that one stays in the
        // manager.
        assertTrue(home.shown() !== first)
        assertEquals(1, fm.fragments.size)
        // the first copy was taken out, so back does not bring it back
        home.onBackPressed()
        advance()
        assertTrue(fm.fragments.none { it is RechargeHistoryFragment })
    }

    @Test
    fun oldVersionOpensUpdateWhoseButtonOpensStore() {
        signIn()
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        // Setting versionCode to 0 before home is built makes the update check finish home and
        // start UpdateActivity.
        pm.getInternalMutablePackageInfo(app.packageName).versionCode = 0
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil("update check") { home.isFinishing }
        val intent = home.nextStarted()
        assertEquals(UpdateActivity::class.java.name, intent.component!!.className)

        val update = Robolectric.buildActivity(UpdateActivity::class.java, intent).setup().get()
        val button = update.window.decorView.buttonWith("Update now")
        // With checkActivities(true), startActivity throws for intents that no activity resolves,
        // so each link needs a resolver registered.
        shadowOf(app).checkActivities(true)
        val web = "http://play.google.com/store/apps/details?id=${app.packageName}"
        val market = "market://details?id=${app.packageName}"
        // The web link is registered first and the market link after it; each click must start the
        // link just added, so once the market link resolves it is the one opened.
        for (link in listOf(web, market)) {
            val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } }
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)), info)
            button.performClick()
            assertEquals(link, update.nextStarted().dataString)
        }
    }

    @Test
    fun showNewsJoinsEntriesAndEmptyKeepsText() {
        val home = home()
        waitUntil("news") { home.text(R.id.newsText).startsWith("All operators are live") }
        home.showNews(JSONArray("""[{"news":"A"},{"news":"B"}]"""))
        // Every entry is followed by tab, bar, tab, the last one included.
        assertEquals("A\t|\tB\t|\t", home.text(R.id.newsText))
        home.showNews(JSONArray())
        // An empty array leaves the previous text in place.
        assertEquals("A\t|\tB\t|\t", home.text(R.id.newsText))
    }
}
