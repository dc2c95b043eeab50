/*
 * Shows the update screen, and gotoStore opens this app's store page by package name.
 */
package com.galrelix.bigo.update

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.galrelix.pprecharge.olive.R

class UpdateActivity : AppCompatActivity() {

    fun gotoStore(view : View) {
        // startActivity throws when no app handles the market scheme. The catch then opens the
        // same page over http in a browser.
        try {
            val uri = Uri.parse("market://details?id=$packageName")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            val uri = Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
    }
}
