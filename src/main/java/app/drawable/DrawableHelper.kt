/*
 * Loads drawables and sets view backgrounds with the API call that fits the running Android
 * version, and returns the bg_tinted nine-patch tinted to a given color.
 */
package app.drawable

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.NinePatchDrawable
import android.os.Build
import android.view.View
import com.galrelix.pprecharge.olive.R

object DrawableHelper {

    fun loadDrawable(context: Context, id: Int): Drawable? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getDrawable(id)
        } else {
            context.resources.getDrawable(id)
        }
    }

    fun setBackground(view: View, drawable: Drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.background = drawable
        } else {
            view.setBackgroundDrawable(drawable)
        }
    }

    fun loadTintedNinePatch(context: Context, color: Int): Drawable {
        // The cast and !! throw if the resource is not a nine-patch or comes back null.
        val drawable = (loadDrawable(context, R.drawable.bg_tinted) as NinePatchDrawable?)!!
        drawable.tint(color)
        return drawable
    }

    fun Drawable.tint(color: Int): Drawable {
        // SRC_IN keeps the drawable's alpha shape but paints every visible pixel in the given
        // color, and the filter changes this drawable in place.
        setColorFilter(color, PorterDuff.Mode.SRC_IN)
        return this
    }
}
