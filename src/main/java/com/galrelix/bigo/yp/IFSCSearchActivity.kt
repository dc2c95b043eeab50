/*
 * Loads a bank's IFSC search page in a WebView and hands the chosen code back to the caller as the
 * "ifsc" extra with RESULT_OK. The page returns a code by calling passIFSC through the "Android"
 * JavaScript bridge. Pressing back returns an empty code instead.
 */
package com.galrelix.bigo.yp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.galrelix.pprecharge.olive.R

class IFSCSearchActivity : AppCompatActivity() {

    internal class BankWebViewClient : WebViewClient() {
        /**
         * This returns true in every case, so the WebView never loads a URL on its own. https
         * links to the page's host are loaded by hand, other links go to whichever app handles
         * them, and with no such app the link is only logged.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val uri = Uri.parse(url)
            if (uri.scheme == "https" && uri.host == "api.example") {
                view.loadUrl(url)
            } else {
                try {
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    Log.w("WEB", "no handler for $url")
                }
            }
            return true
        }
    }

    var bank : String = ""

    fun returnResult(ifsc : String) {
        val intent = Intent()
        intent.putExtra("ifsc",ifsc)
        setResult(Activity.RESULT_OK,intent)
        finish()
    }

    /**
     * returnResult sets RESULT_OK with "" and finishes first, so the caller sees an empty code
     * rather than a cancel.
     */
    override fun onBackPressed() {
        returnResult("")
        super.onBackPressed()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ifsc_search)

        if(intent != null) {
            // getStringExtra gives null when the extra is absent, and toString turns that into the
            // text "null", which is then sent as the bank parameter.
            bank = intent.getStringExtra("bank").toString()
        }

        findViewById<WebView>(R.id.webView).setWebViewClient(BankWebViewClient())
        findViewById<WebView>(R.id.webView).getSettings().setJavaScriptEnabled(true)
        findViewById<WebView>(R.id.webView).addJavascriptInterface(this,"Android")
        findViewById<WebView>(R.id.webView).loadUrl("https://api.example/mt/find_ifsc?android=true&bank=${Uri.encode(bank)}")
    }

    /**
     * The page's Android.passIFSC call runs this on a WebView background thread, not the main
     * thread.
     */
    @JavascriptInterface
    fun passIFSC(ifsc : String) {
        Log.w("DATA",ifsc)
        returnResult(ifsc)
    }
}
