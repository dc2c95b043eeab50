package com.galrelix.bigo.dispute

import android.app.Dialog
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import c.b.f.c_2
import c.b.f.d_2
import app.drawable.a_2
import app.navigation.ParamMapBuilder
import com.app.core.recharge.history.RHistory

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.galrelix.bigo.auth.Auth
import com.galrelix.pprecharge.olive.R

import kotlinx.android.synthetic.main.activity_dispute.*

import org.json.JSONObject

class DisputeActivity : AppCompatActivity() {

    lateinit var progress : Dialog
    lateinit var recharge : RHistory

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dispute)

        backButton.setOnClickListener { onBackClick(it) }

        // The !! throws if the activity is started without an RHistory under the "recharge" extra.
        recharge = intent.getParcelableExtra<RHistory>("recharge")!!

        submitButton.setOnClickListener { onSubmitClick(it) }
    }

    private fun onBackClick(view: View) {
       finish()
    }

    private fun onSubmitClick(view: View) {
       // isBlank() already covers empty input, so whitespace-only complaints are rejected too.
       if(complaintInput.text.toString().isBlank() || complaintInput.text.toString().isEmpty()){

           complaintInput.error = "Please type your complaint"

       } else {

             // Keys and values are paired by index, so both lists must keep the same order and
             // length.
             val keys: ArrayList<String> = arrayListOf("description", "transaction_id")
           val values: ArrayList<String> = arrayListOf(complaintInput.text.toString(), recharge.txn)

           // The progress dialog must exist before the request starts, because both callbacks
           // dismiss it.
           showProgressDialog() // show progress dialog.
           // The "login" key selects the status handling in onResponse; any other key only closes
           // the progress dialog.
           postTicket("https://backend.example/api/ticket/new", "login", keys, values)
       }
    }


    fun postTicket(
        url: String,
        key: String,
        names: ArrayList<String>,
        params: ArrayList<String>,
    ) {

        val anLoader = AndroidNetworking.e(url)
        anLoader.s(ParamMapBuilder.buildParamMap(names, params))
        // This is null when Auth.getUser() returns null.
        val tk = Auth.getUser()?.tocken
        anLoader.t("token", tk)
        anLoader.setPriority(Priority.HIGH)
        anLoader.u().getAsJSONObject(object : JSONObjectRequestListener {
            // On error only the dialog closes, leaving the screen open for another submit.
            override fun onError(anError: ANError?) {
                progress.dismiss()
            }

            override fun onResponse(response: JSONObject) {
                progress.dismiss()
                if (key.equals("login")) {
                    // A response without "status" counts as "failure".
                    if (response.optString(
                            "status",
                            "failure"
                        ).equals("success")
                    ) {

                        a_2.c(this@DisputeActivity, response.optString("message"), 1000, true)
                        finish()

                    } else {

                        val mDialog = c_2(this@DisputeActivity)
                        mDialog.s(ContextCompat.getColor(this@DisputeActivity, R.color.color_deep_orange))
                        mDialog.p(R.drawable.ic_warning)
                        mDialog.r("Warning...!")
                        mDialog.v(resources.getColor(R.color.black))
                        mDialog.x(resources.getColor(R.color.black))
                        mDialog.w("Ok", View.OnClickListener { v: View? -> })
                        mDialog.q(response.optString("message"))
                        mDialog.t()

                    }
                }

            }

        })
    }


    fun showProgressDialog() {
        val mDialog = d_2(this)
        mDialog.r("Please Wait..")
        mDialog.q("Authenticating...")
        mDialog.s(ContextCompat.getColor(this, R.color.primary))
        // Reassigned on every submit, so callbacks dismiss the latest dialog.
        progress = mDialog.t()
    }
}
