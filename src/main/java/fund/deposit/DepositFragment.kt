/*
 * Runs a full-screen dialog that deposits an entered amount to a user passed in the fragment
 * arguments. onViewCreated reads the User and wires the deposit button. A click builds a
 * confirmation message, and confirming shows a progress dialog and posts to fund/deposit through
 * postToApi. On response, the stored user is refreshed, the new balance is broadcast locally under
 * the action "balance", the progress dialog is closed, and a status dialog is shown. The progress
 * field is shared between showConfirmation and postToApi and must be set before the request is
 * sent.
 */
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
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.navigation.ParamMapBuilder
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.model.User
import com.galrelix.pprecharge.olive.R
import com.yarolegovich.lovelydialog.LovelyProgressDialog
import com.yarolegovich.lovelydialog.LovelyStandardDialog
import org.json.JSONObject

class DepositFragment : DialogFragment() {

    /**
     * Assigned only when the arguments contain "user"; clicking deposit without it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var user: User
    /**
     * Assigned in the confirmation's OK handler just before postToApi runs; both response
     * callbacks read it to dismiss it.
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
        // Done in onStart because the dialog window exists by then; it overrides the default
        // dialog size so the dialog fills the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With null arguments the deposit button gets no listener.
        arguments?.let { bundle ->
            if(bundle.containsKey("user")){
                user = bundle.getSerializable("user") as User
                // The !! throws if the inflated layout has no userName view.
                this.view?.findViewById<TextView>(R.id.userName)!!.text = user.name
            }
            this.view?.findViewById<Button>(R.id.deposit)!!.apply {
                setOnClickListener { view -> onDepositClicked(view) }
            }
        }
    }

    private fun onDepositClicked(view: View) {
        // The amount is taken as the typed text, so entering 500 yields "... Rs 500 to " followed
        // by the user's name; the same text is later sent as the amount.
        val message = "Are you sure to transfer Rs ${this.view!!.findViewById<EditText>(R.id.amount).text} to ${user.name}"
        showConfirmation(message,this.view!!.findViewById<EditText>(R.id.amount).text.toString(),user.id)
    }

    /**
     * The path in url is appended to the API base. names and params are paired by ParamMapBuilder
     * into form body fields, and the current user's token goes in a header.
     */
    fun postToApi(url:String,key:String,names:ArrayList<String>,params:ArrayList<String>){
        AndroidNetworking.post("https://topup.example/api/$url")
            .addBodyParameter(ParamMapBuilder.buildParamMap(names,params))
            .setPriority(Priority.HIGH)
            .addHeaders("token",Auth.currentUser()?.token)
            .build()
            .getAsJSONObject(object:JSONObjectRequestListener{
                override fun onResponse(response: JSONObject){
                    // Skips all UI work if the fragment has been detached by the time the response
                    // arrives.
                    if(isAdded) {
                        Log.w("FFD",response.toString())
                        if(response.has("user")&&!response.isNull("user")) {
                            // Stores the returned user JSON, then reads it back so the broadcast
                            // balance is truncated, for example "1200.5" sent as "1200".
                            Auth.saveUser("" + response.optJSONObject("user"))
                            val intent = Intent("balance")
                            val currentUser = Auth.currentUser()!!
                            intent.putExtra(
                                "balance",
                                currentUser.balance.toFloat().toInt().toString()
                            )
                            context?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
                        }
                        if (progress.isShowing)
                            progress.dismiss()
                        // optBoolean defaults to true, so a response lacking "error" counts as an
                        // error: the progress dialog closes, but no status dialog appears.
                        if (!response.optBoolean("error",true)) {
                            context?.let { context ->
                                val statusDialog = LovelyStandardDialog(context)
                                statusDialog.setTitle("Deposit status")
                                statusDialog.setNegativeButtonColor(resources.getColor(R.color.black))
                                statusDialog.setPositiveButtonColor(resources.getColor(R.color.black))
                                statusDialog.setPositiveButton("Ok",{
                                    // OK closes the whole deposit fragment, not only the status
                                    // dialog.
                                    dismiss()
                                })
                                statusDialog.setMessage(response.optString("message"))
                                // "SUCCESS" and "FAILURE" choose an icon and keep the server
                                // message; any other status shows an info icon and replaces the
                                // message with a prompt to check fund history.
                                when {
                                    response.optString("status") == "SUCCESS" -> {
                                        statusDialog.setTopColor(ContextCompat.getColor(context, android.R.color.white))
                                        statusDialog.setIcon(R.drawable.ic_success)
                                    }
                                    response.optString("status") == "FAILURE" -> {
                                        statusDialog.setTopColor(ContextCompat.getColor(context, android.R.color.white))
                                        statusDialog.setIcon(R.drawable.ic_error)
                                    }
                                    else -> {
                                        statusDialog.setTopColor(ContextCompat.getColor(context, android.R.color.white))
                                        statusDialog.setIcon(R.drawable.ic_info)
                                        statusDialog.setMessage("Please check in fund history!")
                                    }
                                }
                                statusDialog.show()
                            }
                        }
                    }
                }

                // On a failed request, only the progress dialog is closed and nothing is shown to
                // the user.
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
            val confirmDialog = LovelyStandardDialog(context)
            confirmDialog.setTopColor(ContextCompat.getColor(context,R.color.color_light_blue))
            confirmDialog.setIcon(R.drawable.ic_warning)
            confirmDialog.setTitle("Are You Sure...?")
            confirmDialog.setNegativeButtonColor(resources.getColor(R.color.black))
            confirmDialog.setPositiveButtonColor(resources.getColor(R.color.black))
            confirmDialog.setPositiveButton("Ok",object:View.OnClickListener{
                override fun onClick(view: View?) {
                    // The progress dialog is shown before the request starts, so the response
                    // handlers always find it set.
                    progress = LovelyProgressDialog(context).apply {
                        setTopColor(ContextCompat.getColor(context,R.color.primary))
                        setTitle("Processing...")
                    }.show()
                    // Sends the user id, the amount string, and deposit_type "1".
                    postToApi("fund/deposit","fund", arrayListOf("user","amount","deposit_type"), arrayListOf(user,amount,"1"))
                }
            })
            // The handler is empty, so choosing Cancel sends nothing.
            confirmDialog.setNegativeButton("Cancel"){

            }
            confirmDialog.setMessage(msg)
            confirmDialog.show()
        }
    }

}
