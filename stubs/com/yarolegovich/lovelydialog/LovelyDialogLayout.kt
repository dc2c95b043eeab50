// Stand-in for Lovely Dialogs (com.yarolegovich.lovelydialog): the shared dialog layout, built in code.
package com.yarolegovich.lovelydialog

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

// A dialog holding a top band in topColor (with the icon), the title, the message, then body's views.
internal fun buildLovelyDialog(
    context: Context,
    topColor: Int?,
    iconRes: Int,
    title: CharSequence?,
    message: CharSequence?,
    body: (LinearLayout, Dialog) -> Unit
): Dialog {
    val dialog = Dialog(context)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val pad = (16 * context.resources.displayMetrics.density).toInt()
    val root = LinearLayout(context)
    root.orientation = LinearLayout.VERTICAL
    val band = LinearLayout(context)
    band.gravity = Gravity.CENTER
    band.setPadding(pad, pad, pad, pad)
    if (topColor != null) band.setBackgroundColor(topColor)
    if (iconRes != 0) {
        val icon = ImageView(context)
        icon.setImageResource(iconRes)
        band.addView(icon)
    }
    root.addView(band)
    val content = LinearLayout(context)
    content.orientation = LinearLayout.VERTICAL
    content.setPadding(pad, pad, pad, pad)
    if (title != null) {
        val titleView = TextView(context)
        titleView.text = title
        titleView.textSize = 18f
        titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        content.addView(titleView)
    }
    if (message != null) {
        val messageView = TextView(context)
        messageView.text = message
        messageView.setPadding(0, pad / 2, 0, 0)
        content.addView(messageView)
    }
    body(content, dialog)
    root.addView(content)
    dialog.setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    dialog.show()
    return dialog
}
