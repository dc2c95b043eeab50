/*
 * Runs an electricity bill payment screen. The user picks an operator from a spinner built from
 * the operators held by Auth, enters a number, an amount and a phone, and can either fetch the
 * bill first or pay directly after a confirm dialog. Both paths go through sendRequest, which
 * posts form parameters with the user's token and tags the reply with a key.
 * RechargeResponseListener uses that key to choose what to do: "get_bill" shows the bill and may
 * lock the amount field, while "recharge" saves the returned user, broadcasts the balance and
 * resets the form. The progressDialog field is set before each request and dismissed when the
 * reply or error arrives.
 */
package app.recharge.electricity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.model.CodeNameImage
import app.navigation.ParamMapBuilder
import app.widgets.toast.ToastMessage
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.LoginActivity
import com.galrelix.pprecharge.olive.R
import com.yarolegovich.lovelydialog.LovelyProgressDialog
import com.yarolegovich.lovelydialog.LovelyStandardDialog
import org.jetbrains.anko.intentFor
import org.json.JSONObject

class ElectricityFragment : Fragment(){
    /**
     * Written by the spinner listener and again by onPayClicked, and read by the bill fetch and
     * the confirm dialog's Ok. As a lateinit it must be assigned before its code is read.
     */
    lateinit var operator : CodeNameImage
    /**
     * operatorNames and operatorCodes are parallel lists: index i in one matches index i in the
     * other, and index 0 holds the placeholder entry.
     */
    var operatorNames: ArrayList<String> = ArrayList()
    var operatorCodes: ArrayList<String> = ArrayList()
    /**
     * Holds the dialog of the request in flight. It stays unset until the first request, which is
     * why the listener checks isInitialized before dismissing it.
     */
    lateinit var progressDialog : Dialog
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_ebk, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupOperatorSpinner()
        requireView().findViewById<Button>(R.id.pay).setOnClickListener {onPayClicked(this, it) }
        requireView().findViewById<TextView>(R.id.fetch_bill).setOnClickListener {onFetchBillClicked(this, it) }
    }

    private fun setupOperatorSpinner(){
        requireView().findViewById<TextView>(R.id.operator_t).text = "ELECTRICITY"
        loadOperators()
        // loadOperators replaces both lists with new objects, so it must run before the adapter is
        // built here; otherwise the adapter would keep showing the old list.
        val arrayAdapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, operatorNames)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.operators).adapter = arrayAdapter
        requireView().findViewById<Spinner>(R.id.operators).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
                // Position 0 is the placeholder, and choosing it stores an operator with empty
                // fields so a stale choice is not kept. With two operators from Auth, positions 1
                // and 2 map to operatorCodes[1] and operatorCodes[2].
                if(position >0){
                    operator = CodeNameImage(operatorNames[position], operatorCodes[position],"","","")
                }else{
                    operator = CodeNameImage("","","","","")
                }
            }
        }
    }

    /**
     * Reads the JSON array from Auth, whose objects carry "operator" and "operator_code".
     * optString gives "" for a missing key, so an incomplete entry still takes a slot and keeps
     * the two lists aligned. An array of 3 yields lists of 4, with the placeholder first.
     */
    fun loadOperators(){
        operatorNames  = ArrayList()
        operatorCodes  = ArrayList()
        operatorNames.add("--Operator--")
        operatorCodes.add("--Operator--")
        for ( i in 0 until Auth.operators().length()){
            val op = Auth.operators().optJSONObject(i)
            operatorNames.add(op.optString("operator"))
            operatorCodes.add(op.optString("operator_code"))
        }
    }

    private fun onPayClicked(fragment : ElectricityFragment, view :View){
        // The checks run in order: a number of at least 5 characters, then an operator, then an
        // amount above 0. For example, "1234" stops at the first check, while a valid number with
        // amount "0" reaches the final else.
        if(requireView().findViewById<EditText>(R.id.number).text.length < 5){
            requireView().findViewById<EditText>(R.id.number).setError("Please enter a valid number")
        }else if(requireView().findViewById<Spinner>(R.id.operators).selectedItemPosition == 0){
            ToastMessage.show(context, "Please select an operator", 2000, true)
        }else if(!requireView().findViewById<EditText>(R.id.amount).text.isEmpty() && ((requireView().findViewById<EditText>(R.id.amount).text.toString().toDouble()>0))){
            // The operator is rebuilt from the spinner's current item, so the confirm text and the
            // request use the pair on screen, whatever the listener stored.
            operator = CodeNameImage(requireView().findViewById<Spinner>(R.id.operators).selectedItem.toString(),operatorCodes[requireView().findViewById<Spinner>(R.id.operators).selectedItemPosition],"","","")
            showConfirmDialog("Number:${requireView().findViewById<EditText>(R.id.number).text}\nAmount:${requireView().findViewById<EditText>(R.id.amount).text}\nOperator:${requireView().findViewById<Spinner>(R.id.operators).selectedItem}",2)
        }else{
            requireView().findViewById<EditText>(R.id.amount).setError("Please enter amount above 0 Rs")
        }

    }
    private fun onFetchBillClicked(fragment : ElectricityFragment, view :View){
        // Without a chosen operator the tap does nothing and shows no message.
        if (requireView().findViewById<Spinner>(R.id.operators).selectedItemPosition > 0) {
            val context = context
            if(context != null) {
                val builder = LovelyProgressDialog(context)
                builder.setTopColor(ContextCompat.getColor(context, R.color.primary))
                builder.setTitle("Processing...")
                progressDialog = builder.show()
                // paramNames and params are matched by position, so the two lists must stay in the
                // same order. The amount is sent even when the field is empty.
                val paramNames = arrayListOf("operator","amount","number","mobile_number")
                val params = arrayListOf(operator.code,requireView().findViewById<EditText>(R.id.amount).text.toString(),requireView().findViewById<EditText>(R.id.number).text.toString(),requireView().findViewById<EditText>(R.id.customer_phone).text.toString())
                sendRequest("recharge/bill_detail", "get_bill", paramNames, params)
            } else {
                // A detached fragment has no context to show the dialog in
                throw NullPointerException()
            }
        }
    }

    /**
     * cancelAll drops any request still pending before the new one is posted. The key is passed to
     * the listener and decides which branch handles the reply. The token header comes from the
     * current user, if there is one.
     */
    fun sendRequest(url: String, key: String, names: ArrayList<String>, params: ArrayList<String>){
        AndroidNetworking.cancelAll()
        AndroidNetworking.post("https://service.example/api/$url")
            .addBodyParameter(ParamMapBuilder.buildParamMap(names, params))
            .addHeaders("token",Auth.currentUser()?.token)
            .setPriority(Priority.HIGH)
            .build().getAsJSONObject(RechargeResponseListener(key, this))
    }


    /**
     * The Cancel button's handler does nothing itself.
     */
    class CancelClickListener: View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

    /**
     * Nothing is shown when the fragment has no context. Only the Ok button starts the recharge:
     * it opens the progress dialog and then sends the request.
     */
    fun showConfirmDialog(msg :String,position : Int){
        val context = context
        if(context != null) {
            val builder = LovelyStandardDialog(context)
            builder.setTopColor(ContextCompat.getColor(context, R.color.color_light_blue))
            builder.setIcon(R.drawable.ic_warning)
            builder.setTitle("Are You Sure...?")
            builder.setNegativeButtonColor(resources.getColor(R.color.black))
            builder.setPositiveButtonColor(resources.getColor(R.color.black))
            builder.setPositiveButton("Ok", object: View.OnClickListener{
                override fun onClick(v: View?) {
                    val builder = LovelyProgressDialog(context)
                    builder.setTopColor(ContextCompat.getColor(context, R.color.primary))
                    builder.setTitle("Processing...")
                    progressDialog = builder.show()
                    // The amount is read when Ok is tapped, so a value filled in from a fetched
                    // bill is the one sent.
                    val operatorCode = operator.code
                    val amount = requireView().findViewById<EditText>(R.id.amount).text.toString()
                    requestElectricityRecharge(operatorCode,amount)
                }
            })
            builder.setNegativeButton("Cancel", CancelClickListener())
            builder.setMessage(msg)
            builder.show()
        }
    }

    /** Unlocks the amount field that a bill with "disable" locked. */
    fun unlockAmount(){
        // Called after a successful recharge and before every bill reply is handled, so a lock
        // from an earlier bill never carries over.
        val amt = requireView().findViewById<EditText>(R.id.amount)
        amt.setEnabled(true)
        amt.setInputType(InputType.TYPE_CLASS_NUMBER)
    }

    /**
     * Sends the same four parameters as the bill fetch, but to the recharge endpoint and with key
     * "recharge".
     */
    fun requestElectricityRecharge(opr:String, amt:String){
        val paramNames = arrayListOf("operator","amount", "number","mobile_number")
        val params = arrayListOf(opr,amt,requireView().findViewById<EditText>(R.id.number).text.toString(),requireView().findViewById<EditText>(R.id.customer_phone).text.toString())
        sendRequest("recharge/eb", "recharge", paramNames, params)
    }

    /**
     * Keeps a direct reference to the fragment and reaches its views and fields through it.
     */
    class RechargeResponseListener(
        private val key: String,
        private val fragment: ElectricityFragment): JSONObjectRequestListener{

        override fun onResponse(response: JSONObject) {
            Log.w(key,response.toString())
            // Checking isInitialized prevents an exception when no dialog was ever set.
            if(fragment::progressDialog.isInitialized && fragment.progressDialog.isShowing) {
                fragment.progressDialog.dismiss()
            }
            // A reply that arrives after the user left the screen has no view to show in.
            if (fragment.view == null) return
            fragment.requireView().findViewById<ProgressBar>(R.id.p_bar).visibility = View.GONE
            // The default of true means a reply without an "error" field is treated as an error.
            // The error dialog's Ok always logs the user out and opens the login screen.
            if(response.optBoolean("error",true)) {
                val context = fragment.context
                if(context != null) {
                    val builder = LovelyStandardDialog(context)
                    builder.setTopColor(ContextCompat.getColor(context, R.color.color_orange))
                    builder.setIcon(R.drawable.ic_warning)
                    builder.setTitle("Warning...!")
                    builder.setNegativeButtonColor(fragment.resources.getColor(R.color.black))
                    builder.setPositiveButtonColor(fragment.resources.getColor(R.color.black))
                    builder.setPositiveButton("Ok", LoginClickListener(fragment))
                    val msg = response.optString("message")
                    builder.setMessage(msg)
                    builder.show()
                }
            } else if(key == "recharge"){
                // The user JSON is saved and the balance is read back through Auth. For example,
                // "152.75" becomes 152.75, then 152, then "152". It is then sent as a local
                // broadcast with action "balance".
                if(response.has("user") && !response.isNull("user")) {
                    Auth.saveUser("" + response.optJSONObject("user"))
                    val balanceIntent = Intent("balance")
                    balanceIntent.putExtra("balance", Auth.currentUser()?.balance?.toFloat()?.toInt().toString())
                    if(fragment.context != null) {
                        LocalBroadcastManager.getInstance(fragment.context!!).sendBroadcast(balanceIntent)
                    }
                }
                // Clearing the form includes setting the spinner back to 0, which the spinner
                // listener turns into the empty operator.
                fragment.requireView().findViewById<EditText>(R.id.number).setText("")
                fragment.requireView().findViewById<EditText>(R.id.amount).setText("")
                fragment.unlockAmount()
                fragment.requireView().findViewById<Spinner>(R.id.operators).setSelection(0)
                val context = fragment.context
                if(context != null) {
                    val builder = LovelyStandardDialog(context)
                    builder.setTitle("Recharge status")
                    builder.setNegativeButtonColor(fragment.resources.getColor(R.color.black))
                    builder.setPositiveButtonColor(fragment.resources.getColor(R.color.black))
                    builder.setPositiveButton("Ok", DismissClickListener())

                    val msg = response.optString("message")
                    builder.setMessage(msg)
                    // The status picks only the icon, since every top color is white. Any other
                    // status, including a missing one, replaces the server message with the
                    // history hint.
                    when (response.optString("status")) {
                        "SUCCESS" -> {
                            builder.setTopColor(ContextCompat.getColor(context, android.R.color.white))
                            builder.setIcon(R.drawable.ic_success)

                        }
                        "PENDING" -> {
                            builder.setTopColor(ContextCompat.getColor(context, android.R.color.white))
                            builder.setIcon(R.drawable.ic_warning)
                        }
                        "FAILURE" -> {
                            builder.setTopColor(ContextCompat.getColor(context, android.R.color.white))
                            builder.setIcon(R.drawable.ic_error)
                        }
                        else -> {
                            builder.setTopColor(ContextCompat.getColor(context, android.R.color.white))
                            builder.setIcon(R.drawable.ic_info)
                            builder.setMessage("Please check in recharge history!")
                        }
                    }
                    builder.show()
                }
            }else if(key == "get_bill"){
                // When the bill says "disable", the amount field is locked to the fetched value,
                // and any other bill reply unlocks it, as the form's reset after a recharge does.
                fragment.unlockAmount()
                // optBoolean defaults to false, so a missing or non-boolean "disable" leaves the
                // field unlocked.
                if(response.has("disable") && response.optBoolean("disable",false)) {
                    val amt = fragment.requireView().findViewById<EditText>(R.id.amount)
                    amt.setEnabled(false)
                    amt.setInputType(InputType.TYPE_NULL)
                }
                val context = fragment.context
                if(context != null) {
                    val builder = LovelyStandardDialog(context)
                    builder.setTopColor(ContextCompat.getColor(context, R.color.primary_dark))
                    builder.setIcon(R.drawable.ic_info)
                    builder.setTitle(response.optString("title"))
                    builder.setNegativeButtonColor(fragment.resources.getColor(R.color.black))
                    builder.setPositiveButtonColor(fragment.resources.getColor(R.color.black))
                    // The bill's amount is copied into the field only when the user taps Ok.
                    builder.setPositiveButton("Ok", FillAmountClickListener(response, fragment))
                    val msg = response.optString("message")
                    builder.setMessage(msg)
                    builder.show()
                }
            }
        }
        override fun onError(anError: ANError?) {
            // A failed request closes the progress dialog and tells the user; a recharge may still
            // have gone through, so the history is the place to look.
            if(fragment::progressDialog.isInitialized && fragment.progressDialog.isShowing) {
                fragment.progressDialog.dismiss()
            }
            // isAdded guards against showing a toast from a fragment that has already left its
            // activity.
            if(fragment.isAdded) ToastMessage.show(fragment.context, if(key == "recharge") "Network error! Please check in recharge history before trying again." else "Network error! Please try again.", 3000, true)
        }
        class DismissClickListener: View.OnClickListener {
            override fun onClick(v: View?) {
            }
        }
        /**
         * Logs out through Auth and then starts LoginActivity from the fragment.
         */
        class LoginClickListener(private val fragment: ElectricityFragment): View.OnClickListener {
            override fun onClick(v: View?) {
                Auth.logout()
                fragment.startActivity(fragment.context?.intentFor<LoginActivity>())
            }
        }
        /**
         * Fills the field only when the reply has "amount". setText works even on a disabled
         * EditText, so with "disable" the field ends up locked to the bill's value.
         */
        class FillAmountClickListener(private val response: JSONObject, private val fragment: ElectricityFragment): View.OnClickListener {
            override fun onClick(v: View?) {
                if(response.has("amount")) {
                    fragment.requireView().findViewById<EditText>(R.id.amount).setText(response.optString("amount", "0"))
                }
            }
        }
    }
}
