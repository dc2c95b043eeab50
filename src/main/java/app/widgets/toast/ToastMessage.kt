// The app's toast helper: shows a message as an Android Toast.
package app.widgets.toast

import android.content.Context
import android.widget.Toast

object ToastMessage {
    // withIcon is accepted for the callers and not drawn: a plain Toast has no icon.
    fun show(context: Context?, message: String, durationMs: Int, withIcon: Boolean): Toast {
        val length = if (durationMs > 2000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        val toast = Toast.makeText(context, message, length)
        toast.show()
        return toast
    }
}
