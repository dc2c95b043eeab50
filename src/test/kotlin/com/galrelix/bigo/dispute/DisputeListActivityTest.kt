/*
 * Checks that DisputeListActivity can be built from a plain explicit intent with no extras and
 * that its window shows the text "Disputes".
 */
package com.galrelix.bigo.dispute

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.texts

@RunWith(RobolectricTestRunner::class)
class DisputeListActivityTest {
    @Test
    fun opens() {
        val intent = Intent(RuntimeEnvironment.getApplication(), DisputeListActivity::class.java)
        val activity = Robolectric.buildActivity(DisputeListActivity::class.java, intent).setup().get()
        assertTrue("Disputes" in activity.window.decorView.texts())
    }
}
