/*
 * Checks IFSCSearchActivity, which is opened with a "bank" extra and shows the backend's branch
 * page for that bank in a WebView. A pick made through the page's "Android" JavaScript bridge
 * comes back as the RESULT_OK intent's "ifsc". Pressing back also finishes with RESULT_OK, but
 * with an empty "ifsc".
 */
package com.galrelix.bigo.yp

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.galrelix.pprecharge.olive.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.startBackend
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class IFSCSearchActivityTest {
    private fun open(): IFSCSearchActivity {
        val intent = Intent().putExtra("bank", "SBIN")
        return Robolectric.buildActivity(IFSCSearchActivity::class.java, intent).setup().get()
    }

    @Test
    fun bankPageReturnsPickedIfsc() {
        startBackend()
        val activity = open()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
        // Robolectric's WebView does not fetch pages, so the test downloads lastLoadedUrl itself
        // to inspect the HTML.
        val page = URL(web.lastLoadedUrl).readText()
        assertTrue(page, page.contains("Pune Main - SBIN0000454"))
        assertTrue(page, page.contains("onclick=\"Android.passIFSC('SBIN0000300')"))
        // The "SBIN" extra must narrow the page to that bank, so no other bank's branches appear.
        assertTrue(!page.contains("HDFC"))

        // the page script's call, through the interface the WebView was given
        (web.getJavascriptInterface("Android") as IFSCSearchActivity).passIFSC("SBIN0000300")
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("SBIN0000300", shadowOf(activity).resultIntent.getStringExtra("ifsc"))

        // A fresh activity with no pick, so back handling is checked on its own.
        val back = open()
        back.onBackPressed()
        assertTrue(back.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(back).resultCode)
        assertEquals("", shadowOf(back).resultIntent.getStringExtra("ifsc"))
    }
}
