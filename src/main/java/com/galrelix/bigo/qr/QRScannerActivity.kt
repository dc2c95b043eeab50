/*
 * Reads a QR code and posts its text, with the current user's id, to the "qr/check" API path, then
 * reacts to the JSON reply. The scan listener is removed on the first read, so one scan sends one
 * request. It is set again only after a network error, so the user can scan once more. A reply
 * whose "error" is false shows its message and closes the screen. Any other reply shows a warning
 * dialog whose OK button signs out and opens the login screen.
 */
package com.galrelix.bigo.qr

import android.graphics.PointF
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.navigation.ParamMapBuilder
import app.widgets.toast.ToastMessage
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.LoginActivity
import com.galrelix.pprecharge.olive.R
import com.yarolegovich.lovelydialog.LovelyStandardDialog
import org.jetbrains.anko.intentFor
import org.json.JSONObject

class QRScannerActivity : AppCompatActivity(), QRCodeReaderView.OnQRCodeReadListener {

    /**
     * The reader view calls this for each decoded frame, and text may be null.
     */
    override fun onQRCodeRead(text: String?, points: Array<out PointF>?) {


        if(text != null)
            Log.w("QR",text)

            if(text!=null) {
                // Clearing the listener before sending stops later frames of the same code from
                // firing duplicate requests.
                findViewById<QRCodeReaderView>(R.id.qrReaderView).setOnQRCodeReadListener(null)
                val paramNames : ArrayList<String> = arrayListOf("token","user_id")
                val user = Auth.currentUser()
                // Names and values pair by position: "token" gets the scanned text and "user_id"
                // gets the user's id.
                val paramValues : ArrayList<String> = arrayListOf(text,user!!.id.toString())
                sendRequest("qr/check","dash",paramNames,paramValues)
            }
    }

    /**
     * Posts to the given API path, pairing names[i] with params[i] as body fields and sending the
     * user's token as a header. The key picks how onResponse treats the reply, and only "dash" is
     * acted on.
     */
    fun sendRequest(
        url: String,
        key: String,
        names: ArrayList<String>,
        params: ArrayList<String>
    ) {

        // This cancels every pending request of the networking library, not just this screen's, so
        // an earlier request still in flight does not also deliver a reply.
        AndroidNetworking.cancelAll()
        val request = AndroidNetworking.post("https://api.example/api/$url")
        request.addBodyParameter(ParamMapBuilder.buildParamMap(names,params))
        val loggedInUser = Auth.currentUser()
        request.addHeaders("token", loggedInUser?.token)
        request.setPriority(Priority.HIGH)

        request.build().getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {


                // Replies that arrive after the screen has started finishing are ignored, so no
                // toast or dialog opens over a closing activity.
                if (!isFinishing) {
                    if (key == "dash" ) {
                        // A missing "error" field defaults to true, so a reply without it takes
                        // the warning-dialog path.
                        if (!response.optBoolean("error",true)) {

                            // Both branches show the server message for 2000 and then close the
                            // screen.
                            if(response.optString("status") == "SUCCESS") {
                                ToastMessage.show(this@QRScannerActivity,response.optString("message"),2000,true)
                            } else {
                                ToastMessage.show(this@QRScannerActivity,response.optString("message"),2000,true)
                            }

                            finish()

                        }else{
                            val dialog = LovelyStandardDialog(this@QRScannerActivity)

                            dialog.setTopColor(ContextCompat.getColor(this@QRScannerActivity,R.color.color_orange))
                            dialog.setIcon(R.drawable.ic_warning)
                            dialog.setTitle("Warning...!")
                            dialog.setNegativeButtonColor(resources.getColor(R.color.black))
                            dialog.setPositiveButtonColor(resources.getColor(R.color.black))
                            // OK signs the user out and starts the login screen. This activity
                            // itself is not finished here.
                            dialog.setPositiveButton("Ok",object : View.OnClickListener {
                                override fun onClick(view : View?) {
                                    Auth.logout()
                                    startActivity(this@QRScannerActivity.intentFor<LoginActivity>())
                                }
                            })
                            dialog.setMessage(response.optString("message"))
                            dialog.show()

                        }
                    }


                }

            }

            override fun onError(anError: ANError) {
                // The scan listener was cleared for this request, so it is set again to let the
                // user scan once more.
                if (!isFinishing) {
                    ToastMessage.show(this@QRScannerActivity, "Network error! Please scan again.", 2000, true)
                    findViewById<QRCodeReaderView>(R.id.qrReaderView).setOnQRCodeReadListener(this@QRScannerActivity)
                }

            }
        })

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrscanner)
        findViewById<QRCodeReaderView>(R.id.qrReaderView).setOnQRCodeReadListener(this)

    }

    override fun onPause() {
        super.onPause()

    }

    override fun onResume() {
        super.onResume()

    }
}
