/*
 * Loads the tinted nine-patch for red and checks that it is a NinePatchDrawable whose paint
 * carries a PorterDuffColorFilter of red in SRC_IN mode; the cast fails for any other drawable
 * type.
 */
package app.drawable

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.NinePatchDrawable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DrawableHelperTest {
    @Test
    fun loadsTintedNinePatch() {
        val drawable = DrawableHelper.loadTintedNinePatch(RuntimeEnvironment.getApplication(), Color.RED)
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), (drawable as NinePatchDrawable).paint.colorFilter)
    }
}
