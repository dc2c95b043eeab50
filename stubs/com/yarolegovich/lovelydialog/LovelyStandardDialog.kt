// Stand-in for Lovely Dialogs (com.yarolegovich.lovelydialog.LovelyStandardDialog): a message dialog with up to two buttons.
package com.yarolegovich.lovelydialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

class LovelyStandardDialog(private val context: Context) {
    private var topColor: Int? = null
    private var iconRes = 0
    private var title: CharSequence? = null
    private var message: CharSequence? = null
    private var positiveText: String? = null
    private var positiveListener: View.OnClickListener? = null
    private var positiveColor: Int? = null
    private var negativeText: String? = null
    private var negativeListener: View.OnClickListener? = null
    private var negativeColor: Int? = null

    fun setTopColor(color: Int) = apply { topColor = color }

    fun setIcon(iconRes: Int) = apply { this.iconRes = iconRes }

    fun setTitle(title: CharSequence) = apply { this.title = title }

    fun setMessage(message: CharSequence) = apply { this.message = message }

    fun setPositiveButton(text: String, listener: View.OnClickListener) = apply {
        positiveText = text
        positiveListener = listener
    }

    fun setNegativeButton(text: String, listener: View.OnClickListener) = apply {
        negativeText = text
        negativeListener = listener
    }

    fun setPositiveButtonColor(color: Int) = apply { positiveColor = color }

    fun setNegativeButtonColor(color: Int) = apply { negativeColor = color }

    // Each button runs its listener, then closes the dialog.
    fun show(): Dialog = buildLovelyDialog(context, topColor, iconRes, title, message) { content, dialog ->
        val buttons = LinearLayout(context)
        buttons.gravity = Gravity.END
        for ((text, listener, color) in listOf(
            Triple(negativeText, negativeListener, negativeColor),
            Triple(positiveText, positiveListener, positiveColor)
        )) {
            if (text == null) continue
            val button = Button(context)
            button.text = text
            if (color != null) button.setTextColor(color)
            button.setOnClickListener { view ->
                listener?.onClick(view)
                dialog.dismiss()
            }
            buttons.addView(button)
        }
        content.addView(buttons)
    }
}
