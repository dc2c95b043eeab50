package fund.deposit

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.ViewIds
import app.navigation.ParamMapBuilder
import c.b.f.c_2
import c.b.f.d_2
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.pojo.User
import com.galrelix.pprecharge.olive.R
import org.json.JSONObject

/**
 * Full-screen dialog that confirms a deposit for the User passed under the "user" argument, then
 * posts it.
 */
class DepositFragment : DialogFragment() {

    lateinit var user: User
    /**
     * Assigned only when the confirmation's Ok is pressed, just before postToApi runs. Both
     * response callbacks read it, so a request must never start before it is set.
     */
    lateinit var progress:Dialog
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_fd, container, false)
    }


    override fun onStart() {
        super.onStart()
        val dialog = this.dialog
        // The dialog window exists only once the dialog is shown, so it is stretched to fill the
        // screen here rather than in onCreateView.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = this.arguments
        // With no arguments the deposit button gets no click listener and does nothing.
        bundle?.let { bundle ->
            if(bundle.containsKey("user")){
                // If "user" is absent, user stays uninitialised and a click throws when the
                // message reads user.name.
                user = bundle.getSerializable("user") as User
                this.view?.findViewById<TextView>(ViewIds.userName)!!.text = user.name
            }
            this.view?.findViewById<Button>(ViewIds.deposit)!!.apply {
                setOnClickListener { view -> onDepositClicked(view) }
            }
        }
    }

    private fun onDepositClicked(view: View) {
        // The amount is used as typed, so the message and the request carry the same raw text.
        val st = "Are you sure to transfer Rs ${this.view!!.findViewById<EditText>(ViewIds.amount).text} to ${user.name}"
        showConfirmation(st,this.view!!.findViewById<EditText>(ViewIds.amount).text.toString(),user.id)
    }

    /**
     * url is appended to the fixed API base. names and params are paired by position, so both
     * lists must be the same length and order.
     */
    fun postToApi(url:String,key:String,names:ArrayList<String>,params:ArrayList<String>){
        AndroidNetworking.e("https://topup.example/api/$url")
            .s(ParamMapBuilder.buildParamMap(names,params))
            .setPriority(Priority.HIGH)
            .t("token",Auth.currentUser()?.token)
            .u()
            .getAsJSONObject(object:JSONObjectRequestListener{
                override fun onResponse(response: JSONObject){
                    // The response can arrive after the fragment is removed. isAdded guards the
                    // use of resources and dismiss().
                    if(isAdded) {
                        Log.w("FFD",response.toString())
                        // A non-null user in the response replaces the stored one, and its balance
                        // is broadcast locally under the "balance" action.
                        if(response.has("user")&&!response.isNull("user")) {
                            Auth.saveUser("" + response.optJSONObject("user"))
                            val resp = Intent("balance")
                            val us = Auth.currentUser()!!
                            resp.putExtra(
                                "balance",
                                us.balance.toFloat().toInt().toString()
                            )
                            context?.let { LocalBroadcastManager.getInstance(it).d(resp) }
                        }
                        if (progress.isShowing)
                            progress.dismiss()
                        // A missing "error" field counts as an error, so only the progress dialog
                        // is closed and no result is shown.
                        if (!response.optBoolean("error",true)) {
                            context?.let { context ->
                                val awesomeValidation = c_2(context)
                                awesomeValidation.r("Deposit status")
                                awesomeValidation.v(resources.getColor(R.color.black))
                                awesomeValidation.x(resources.getColor(R.color.black))
                                awesomeValidation.w("Ok",{
                                    dismiss()
                                })
                                awesomeValidation.q(response.optString("message"))
                                // For SUCCESS and FAILURE the server message is kept. Any other
                                // status replaces it with a pointer to the fund history.
                                when {
                                    response.optString("status") == "SUCCESS" -> {
                                        awesomeValidation.s(b.h.e.a_2.d(context, android.R.color.white))
                                        awesomeValidation.p(R.drawable.ic_success)
                                    }
                                    response.optString("status") == "FAILURE" -> {
                                        awesomeValidation.s(b.h.e.a_2.d(context, android.R.color.white))
                                        awesomeValidation.p(R.drawable.ic_error)
                                    }
                                    else -> {
                                        awesomeValidation.s(b.h.e.a_2.d(context, android.R.color.white))
                                        awesomeValidation.p(R.drawable.ic_info)
                                        awesomeValidation.q("Please check in fund history!")
                                    }
                                }
                                awesomeValidation.t()
                            }
                        }
                    }
                }

                // On a network failure only the progress dialog is closed, and no message is
                // shown.
                override fun onError(anError: ANError) {
                    if(isAdded){
                        if(progress.isShowing)
                            progress.dismiss()
                    }
                }
            })
    }

    fun showConfirmation(msg:String,amount:String,user:String){

        context?.let { context ->
            val awesomeValidation = c_2(context)
            awesomeValidation.s(b.h.e.a_2.d(context,R.color.color_light_blue))
            awesomeValidation.p(R.drawable.ic_warning)
            awesomeValidation.r("Are You Sure...?")
            awesomeValidation.v(resources.getColor(R.color.black))
            awesomeValidation.x(resources.getColor(R.color.black))
            awesomeValidation.w("Ok",object:View.OnClickListener{
                override fun onClick(view: View?) {
                    progress = d_2(context).apply {
                        s(b.h.e.a_2.d(context,R.color.primary))
                        r("Processing...")
                    }.t()
                    // deposit_type is always sent as "1".
                    postToApi("fund/deposit","fund", arrayListOf("user","amount","deposit_type"), arrayListOf(user,amount,"1"))
                }
            })
            awesomeValidation.u("Cancel"){

            }
            awesomeValidation.q(msg)
            awesomeValidation.t()
        }
    }

}
