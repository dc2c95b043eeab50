/*
 * Runs a DTH recharge form. setupViews fills the operator spinner from Auth.dthOperators(), wires
 * the type radio group to show or hide the description field and note, and checks the number on
 * submit. A confirmed submit opens a progress dialog, stores it in progress, and sendRecharge
 * posts the operator, amount, number, type code and description through postRecharge.
 * RechargeCallback then dismisses that dialog and shows the server message; for a "recharge" reply
 * it also saves the returned user, broadcasts the balance and clears the form. operatorNames and
 * operatorCodes are parallel lists with a placeholder at index 0, so one spinner position indexes
 * both.
 */
package app.dth.recharge

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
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
import com.google.android.material.textfield.TextInputLayout
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.LoginActivity
import com.galrelix.pprecharge.olive.R
import com.yarolegovich.lovelydialog.LovelyProgressDialog
import com.yarolegovich.lovelydialog.LovelyStandardDialog
import org.json.JSONObject

class DthRechargeFragment : Fragment() {
    /**
     * Spinner labels, where index i pairs with operatorCodes[i]; loadOperators replaces the list
     * object rather than clearing it, so the adapter keeps whichever list existed when setupViews
     * built it.
     */
    var operatorNames = ArrayList<String>()
        private set
    var operatorCodes = ArrayList<String>()
        private set
    /**
     * Set by the spinner listener and again on submit, then read in the confirm dialog's Ok
     * handler; being lateinit, reading it before either runs throws.
     */
    lateinit var operator: CodeNameImage
    /**
     * Assigned only when the user confirms, which is why the callbacks test isInitialized before
     * dismissing: a reply can arrive when no dialog was created.
     */
    lateinit var progress: Dialog

    private inner class CancelClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // No action needed
        }
    }

    /**
     * Handles the JSON reply to one postRecharge call. key names the request, and only "recharge"
     * triggers the balance update, form reset and status dialog. It holds the fragment directly,
     * so UI steps first check isAdded.
     */
    class RechargeCallback(private val key: String, private val fragment: DthRechargeFragment) : JSONObjectRequestListener {
        override fun onError(error: ANError?) {
            Log.w("${key} Erro", "${error?.errorDetail} ${error?.errorBody}")
            // Dismisses only when the fragment is attached, progress was assigned and the dialog
            // is still up, so a late error after navigation leaves the view alone.
            if (fragment.isAdded && fragment::progress.isInitialized && fragment.progress.isShowing) {
                fragment.progress.dismiss()
            }
            // A failed recharge may still have gone through, so the user is sent to the history.
            if (key == "recharge" && fragment.isAdded) ToastMessage.show(fragment.context, "Network error! Please check in recharge history before trying again.", 3000, true)
        }

        override fun onResponse(response: JSONObject) {
            Log.w(key, response.toString())
            if (fragment.isAdded) {
                // A reply without an error field counts as an error, because optBoolean falls back
                // to true here, and it ends in the warning dialog below.
                if (response.optBoolean("error", true)) {
                    if (fragment::progress.isInitialized && fragment.progress.isShowing) {
                        fragment.progress.dismiss()
                    }
                    val ctx = fragment.context
                    if (ctx != null) {
                        val builder = LovelyStandardDialog(ctx)
                        builder.setTopColor(ContextCompat.getColor(ctx, R.color.color_deep_orange))
                        builder.setIcon(R.drawable.ic_warning)
                        builder.setTitle("Warning...!")
                        builder.setNegativeButtonColor(fragment.resources.getColor(R.color.black))
                        builder.setPositiveButtonColor(fragment.resources.getColor(R.color.black))
                        // Ok on this warning logs the user out and opens LoginActivity, whatever
                        // message the server sent.
                        builder.setPositiveButton("Ok", LoginRedirectListener(fragment))
                        builder.setMessage(response.optString("message"))
                        builder.show()
                    }
                    return
                }

                if (key == "recharge") {
                    // Update user balance if present
                    if (response.has("user") && !response.isNull("user")) {
                        Auth.saveUser("${response.optJSONObject("user")}", "${response.opt("news")}")
                        val intent = Intent("balance")
                        // Goes through Float to Int, so decimals are cut off: 152.75 is sent as
                        // "152". The !! relies on saveUser having just stored a user.
                        intent.putExtra("balance", Auth.currentUser()!!.balance.toFloat().toInt().toString())
                        // Receivers registered with LocalBroadcastManager for the "balance" action
                        // get the new figure under the "balance" extra.
                        fragment.context?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
                    }
                    // Clear form
                    fragment.requireView().findViewById<EditText>(R.id.numberInput).setText("")
                    fragment.requireView().findViewById<EditText>(R.id.amountInput).setText("")
                    // Position 0 is the placeholder, and selecting it makes the spinner listener
                    // reset operator to an all-empty CodeNameImage.
                    fragment.requireView().findViewById<Spinner>(R.id.operatorSpinner).setSelection(0)
                    if (fragment::progress.isInitialized && fragment.progress.isShowing) {
                        fragment.progress.dismiss()
                    }
                    val ctx = fragment.context
                    if (ctx != null) {
                        val dialog = LovelyStandardDialog(ctx)
                        dialog.setTitle("Recharge status")
                        dialog.setNegativeButtonColor(fragment.resources.getColor(R.color.black))
                        dialog.setPositiveButtonColor(fragment.resources.getColor(R.color.black))
                        dialog.setPositiveButton("Ok", RechargeOkListener())
                        dialog.setMessage(response.optString("message"))
                        // Only the icon depends on status, and the top colour is white in every
                        // case. An unknown or missing status replaces the server message with a
                        // pointer to the recharge history.
                        when (response.optString("status")) {
                            "SUCCESS" -> {
                                dialog.setTopColor(ContextCompat.getColor(ctx, android.R.color.white))
                                dialog.setIcon(R.drawable.ic_success)
                            }
                            "FAILURE" -> {
                                dialog.setTopColor(ContextCompat.getColor(ctx, android.R.color.white))
                                dialog.setIcon(R.drawable.ic_error)
                            }
                            "PENDING" -> {
                                dialog.setTopColor(ContextCompat.getColor(ctx, android.R.color.white))
                                dialog.setIcon(R.drawable.ic_warning)
                            }
                            else -> {
                                dialog.setTopColor(ContextCompat.getColor(ctx, android.R.color.white))
                                dialog.setIcon(R.drawable.ic_info)
                                dialog.setMessage("Please check in recharge history!")
                            }
                        }
                        dialog.show()
                    }
                }
            }
        }
    }

    /**
     * Logs out before launching login; the intent is built only when the fragment still has a
     * context.
     */
    private class LoginRedirectListener(private val fragment: DthRechargeFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            Auth.logout()
            fragment.startActivity(fragment.context?.let { Intent(it, LoginActivity::class.java) })
        }
    }
    private class RechargeOkListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // No action needed
        }
    }

    /**
     * Must run after the view exists, since every lookup goes through requireView(). loadOperators
     * runs first so the adapter wraps the newly built operatorNames.
     */
    private fun setupViews() {
        val numberField = requireView().findViewById<EditText>(R.id.numberInput)
        // Caps the typed number at 20 characters, while the submit handler separately requires at
        // least 7.
        numberField.filters = arrayOf(android.text.InputFilter.LengthFilter(20))
        loadOperators()
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, operatorNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.operatorSpinner).setAdapter(adapter)
        requireView().findViewById<Spinner>(R.id.operatorSpinner).setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Position 0 maps to an empty operator. Any other position takes the name and code
                // at that same index of the two lists.
                if (position > 0) {
                    operator = CodeNameImage(operatorNames[position], operatorCodes[position], "", "", "")
                } else {
                    operator = CodeNameImage("", "", "", "", "")
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        })
        val radioGroup = requireView().findViewById<RadioGroup>(R.id.typeGroup)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (listOf(R.id.pack, R.id.addon, R.id.refresh).contains(checkedId)) {
                requireView().findViewById<EditText>(R.id.descInput).setVisibility(View.VISIBLE)
                if (checkedId == R.id.refresh) {
                    requireView().findViewById<AppCompatTextView>(R.id.refreshNote).setVisibility(View.VISIBLE)
                } else {
                    requireView().findViewById<AppCompatTextView>(R.id.refreshNote).setVisibility(View.GONE)
                }
                requireView().findViewById<TextInputLayout>(R.id.numberInputLayout).setHint("Number")
            } else if (checkedId == R.id.cust_id) {
                requireView().findViewById<EditText>(R.id.descInput).setVisibility(View.GONE)
                requireView().findViewById<AppCompatTextView>(R.id.refreshNote).setVisibility(View.GONE)
                requireView().findViewById<TextInputLayout>(R.id.numberInputLayout).setHint("VC Number/Customer ID")
            }
            // The type label always copies the text of the button just checked, which is looked up
            // inside the group.
            requireView().findViewById<TextView>(R.id.typeLabel).setText(requireView().findViewById<RadioGroup>(R.id.typeGroup).findViewById<RadioButton>(checkedId).getText())
        }
        requireView().findViewById<Button>(R.id.submitButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Only the length of the number is checked here. A 6-digit entry, for example,
                // sets the field error and stops before any dialog.
                if (requireView().findViewById<EditText>(R.id.numberInput).getText().length < 7) {
                    requireView().findViewById<EditText>(R.id.numberInput).setError("Please enter a valid number")
                    return
                }
                // Rebuilt from the spinner at submit so operator matches the visible selection
                // even if the listener has not fired. The placeholder position gives
                // "--Operator--" as its code.
                operator = CodeNameImage(
                    requireView().findViewById<Spinner>(R.id.operatorSpinner).getSelectedItem().toString(),
                    operatorCodes[requireView().findViewById<Spinner>(R.id.operatorSpinner).getSelectedItemPosition()],
                    "", "", ""
                )
                showConfirmDialog("Number:" + requireView().findViewById<EditText>(R.id.numberInput).getText() + "\nType:" + getSelectedTypeLabel() + "\nOperator:" + requireView().findViewById<Spinner>(R.id.operatorSpinner).getSelectedItem(), 4)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dth_util, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    /**
     * Reads the number, type code and description from the form at send time. The two lists are
     * positional, so names[i] labels params[i].
     */
    fun sendRecharge(opr: String, amt: String) {
        postRecharge("recharge/dth", "recharge", arrayListOf("operator", "amount", "number", "type", "desc"), arrayListOf(opr, amt, requireView().findViewById<EditText>(R.id.numberInput).getText().toString(), getSelectedType().toString(), requireView().findViewById<EditText>(R.id.descInput).getText().toString()))
    }

    /**
     * Turns the checked button into the numeric type sent to the server: addon gives 3, refresh 4
     * and cust_id 5, while pack or any other id gives 2.
     */
    fun getSelectedType(): Int {
        return when (requireView().findViewById<RadioGroup>(R.id.typeGroup).getCheckedRadioButtonId()) {
            R.id.addon -> 3
            R.id.cust_id -> 5
            R.id.refresh -> 4
            else -> 2
        }
    }

    fun getSelectedTypeLabel(): String {
        val group = requireView().findViewById<RadioGroup>(R.id.typeGroup)
        val radioBtn = group.findViewById<RadioButton>(requireView().findViewById<RadioGroup>(R.id.typeGroup).getCheckedRadioButtonId())
        return radioBtn.getText().toString()
    }

    /**
     * Rebuilds both lists with the placeholder first so spinner positions line up. Two operators
     * give lists of size 3, with endIndex 1 and the loop visiting 0 and 1. An empty array gives
     * endIndex -1, the guard skips the do-while, and only the placeholder remains.
     */
    fun loadOperators() {
        operatorNames = ArrayList()
        operatorCodes = ArrayList()
        operatorNames.add("--Operator--")
        operatorCodes.add("--Operator--")
        val endIndex = Auth.dthOperators().length() - 1
        var i = 0
        if (i <= endIndex) {
            do {
                // Each entry is read as an object carrying operator and operator_code, and
                // optString returns an empty string for a missing field.
                val op = Auth.dthOperators().optJSONObject(i)
                operatorNames.add(op.optString("operator"))
                operatorCodes.add(op.optString("operator_code"))
                i++
            } while (i <= endIndex)
        }
    }

    /**
     * Cancels all pending AndroidNetworking requests first, so any earlier request still in flight
     * is dropped. Body fields come from the parallel names and params lists, and the session token
     * goes in the token header.
     */
    fun postRecharge(url: String, key: String, names: ArrayList<String>, params: ArrayList<String>) {
        AndroidNetworking.cancelAll()
        val request = AndroidNetworking.post("https://service.example/api/$url")
        request.addBodyParameter(ParamMapBuilder.buildParamMap(names, params))
        request.addHeaders("token", Auth.currentUser()?.token)
        request.setPriority(Priority.HIGH)
        request.build().getAsJSONObject(RechargeCallback(key, this))
    }

    /**
     * Ok opens a progress dialog and then sends the recharge with operator's code and the current
     * amount. Cancel only closes the dialog.
     */
    fun showConfirmDialog(msg: String, code: Int) {
        val ctx = context
        if (ctx != null) {
            val warningDialogBuilder = LovelyStandardDialog(ctx)
            warningDialogBuilder.setTopColor(ContextCompat.getColor(ctx, R.color.color_light_blue))
            warningDialogBuilder.setIcon(R.drawable.ic_warning)
            warningDialogBuilder.setTitle("Are You Sure...?")
            warningDialogBuilder.setNegativeButtonColor(resources.getColor(R.color.black))
            warningDialogBuilder.setPositiveButtonColor(resources.getColor(R.color.black))
            warningDialogBuilder.setPositiveButton("Ok", object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val dialogBuilder = LovelyProgressDialog(ctx)
                    dialogBuilder.setTopColor(ContextCompat.getColor(ctx, R.color.primary))
                    dialogBuilder.setTitle("Processing...")
                    // Must come before sendRecharge so progress is initialized before any callback
                    // checks it.
                    progress = dialogBuilder.show()
                    sendRecharge(operator.code, requireView().findViewById<EditText>(R.id.amountInput).getText().toString())
                }
            })
            warningDialogBuilder.setNegativeButton("Cancel", CancelClickListener())
            warningDialogBuilder.setMessage(msg)
            warningDialogBuilder.show()
        }
    }
}
