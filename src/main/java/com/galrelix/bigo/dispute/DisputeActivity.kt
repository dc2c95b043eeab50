/*
 * Lets the user file a complaint against one recharge Transaction handed in through the intent. A
 * tap on submit checks the text, opens a progress dialog and posts the complaint with the
 * transaction's id through postTicket. The response listener closes that dialog, then either shows
 * the server message and finishes, or shows the message in a warning dialog. showProgressDialog
 * has to run before postTicket, since both network callbacks dismiss the lateinit progress field.
 */
package com.galrelix.bigo.dispute

import android.app.Dialog
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import app.navigation.ParamMapBuilder
import app.recharge.history.Transaction
import app.widgets.toast.ToastMessage

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.galrelix.bigo.auth.Auth
import com.galrelix.pprecharge.olive.R
import com.yarolegovich.lovelydialog.LovelyProgressDialog
import com.yarolegovich.lovelydialog.LovelyStandardDialog

import kotlinx.android.synthetic.main.activity_dispute.*

import org.json.JSONObject

class DisputeActivity : AppCompatActivity() {

    /**
     * Set only by showProgressDialog; dismissing it before then throws because it is lateinit.
     */
    lateinit var progress : Dialog
    /**
     * Filled in onCreate; its txn becomes the transaction_id sent with the ticket.
     */
    lateinit var recharge : Transaction

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dispute)

        backButton.setOnClickListener { onBackClick(it) }

        // The !! throws if the activity is started without a Transaction under the "recharge" extra.
        recharge = intent.getParcelableExtra<Transaction>("recharge")!!

        submitButton.setOnClickListener { onSubmitClick(it) }
    }

    private fun onBackClick(view: View) {
       finish()
    }

    private fun onSubmitClick(view: View) {
       // isBlank also holds for text made only of spaces, so such input is rejected with an error
       // on the field and nothing is sent.
       if(complaintInput.text.toString().isBlank() || complaintInput.text.toString().isEmpty()){

           complaintInput.error = "Please type your complaint"

       } else {

             // Names and values go in matching order: index 0 pairs description with the typed
             // text, and index 1 pairs transaction_id with recharge.txn.
             val keys: ArrayList<String> = arrayListOf("description", "transaction_id")
           val values: ArrayList<String> = arrayListOf(complaintInput.text.toString(), recharge.txn)

           showProgressDialog() // show progress dialog.
           // The "login" key is what onResponse checks before it acts on the reply.
           postTicket("https://backend.example/api/ticket/new", "login", keys, values)
       }
    }


    fun postTicket(
        url: String,
        key: String,
        names: ArrayList<String>,
        params: ArrayList<String>,
    ) {

        val request = AndroidNetworking.post(url)
        request.addBodyParameter(ParamMapBuilder.buildParamMap(names, params))
        // The token is null when Auth.currentUser() returns null.
        request.addHeaders("token", Auth.currentUser()?.token)
        request.setPriority(Priority.HIGH)
        request.build().getAsJSONObject(object : JSONObjectRequestListener {
            // On error the dialog closes and the user is told, leaving the screen open for another submit.
            override fun onError(anError: ANError?) {
                progress.dismiss()
                ToastMessage.show(this@DisputeActivity, "Network error! The complaint was not submitted, please try again.", 2000, true)
            }

            override fun onResponse(response: JSONObject) {
                progress.dismiss()
                // With any other key, the reply is ignored once the dialog has closed.
                if (key.equals("login")) {
                    // A reply without a status falls back to "failure" and so shows the warning
                    // dialog.
                    if (response.optString(
                            "status",
                            "failure"
                        ).equals("success")
                    ) {

                        ToastMessage.show(this@DisputeActivity, response.optString("message"), 1000, true)
                        // finish() runs only on success; on failure the screen stays open with the
                        // typed complaint kept for another try.
                        finish()

                    } else {

                        val mDialog = LovelyStandardDialog(this@DisputeActivity)
                        mDialog.setTopColor(ContextCompat.getColor(this@DisputeActivity, R.color.color_deep_orange))
                        mDialog.setIcon(R.drawable.ic_warning)
                        mDialog.setTitle("Warning...!")
                        mDialog.setNegativeButtonColor(resources.getColor(R.color.black))
                        mDialog.setPositiveButtonColor(resources.getColor(R.color.black))
                        mDialog.setPositiveButton("Ok", View.OnClickListener { v: View? -> })
                        mDialog.setMessage(response.optString("message"))
                        mDialog.show()

                    }
                }

            }

        })
    }


    fun showProgressDialog() {
        val mDialog = LovelyProgressDialog(this)
        mDialog.setTitle("Please Wait..")
        mDialog.setMessage("Authenticating...")
        mDialog.setTopColor(ContextCompat.getColor(this, R.color.primary))
        // show() returns the Dialog that both network callbacks later dismiss.
        progress = mDialog.show()
    }
}
