// Stand-in for Lovely Dialogs (com.yarolegovich.lovelydialog.LovelyProgressDialog): a dialog with an indeterminate spinner.
package com.yarolegovich.lovelydialog

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

class LovelyProgressDialog(private val context: Context) {
    private var topColor: Int? = null
    private var title: CharSequence? = null
    private var message: CharSequence? = null

    fun setTopColor(color: Int) = apply { topColor = color }

    fun setTitle(title: CharSequence) = apply { this.title = title }

    fun setMessage(message: CharSequence) = apply { this.message = message }

    fun show(): Dialog = buildLovelyDialog(context, topColor, 0, title, message) { content, dialog ->
        val spinner = ProgressBar(context)
        spinner.isIndeterminate = true
        content.addView(spinner)
        dialog.setCanceledOnTouchOutside(false)
    }
}
