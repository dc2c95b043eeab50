/*
 * Shows one recharge form for prepaid (type 1), postpaid (type 2) or DTH (type 4) numbers, chosen
 * by the integer "type" argument that onViewCreated reads before it sets up the views. The
 * operator and circle spinners are filled from Auth's JSON lists into parallel name and code
 * lists, each with a placeholder at index 0. For prepaid, typing or verifying a 10-digit number
 * and picking an operator and circle fetch carrier details and offers. Every network call goes
 * through sendRequest, which cancels pending requests and then updates the form according to a
 * key: "verify", "offer" or "recharge". Submitting checks the input, fills operatorInfo, asks for
 * confirmation, opens a progress dialog and posts the recharge; a local "amount" broadcast can
 * fill the amount and press submit. The listeners share verified, offer, tabs, operatorInfo,
 * circleInfo and progress.
 */
package app.model

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.navigation.ParamMapBuilder
import app.offers.OffersSheetFragment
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
import kotlinx.android.synthetic.main.fragment_recharge.*
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import org.json.JSONObject

class RechargeFragment : Fragment() {

    /**
     * Form kind: 1 prepaid, 2 postpaid, 4 DTH. It is set only from the fragment arguments in
     * onViewCreated, and it decides which form is built, which submit branch runs and how the
     * amount receiver checks the number. Any other value builds no form.
     */
    var type = 1
        private set

    /**
     * Set true by a successful verify response and cleared by number edits, by circle selections
     * and 2 seconds after the verify. While it is true, loadPrepaidOffers sends nothing, and the
     * prepaid spinner listeners show the offer button.
     */
    var verified = false
    /**
     * JSON array text from the last verify or offer response. It is handed to OffersSheetFragment
     * when the offer button is pressed.
     */
    var offer = ""
    /**
     * Tabs array text from the same responses. The string template stores the text "null" when the
     * field is absent.
     */
    var tabs = ""

    companion object Factory {
        /**
         * Parses the type with toInt, so newInstance("4") gives a DTH form, and text that is not a
         * number throws NumberFormatException before any fragment is returned.
         */
        fun newInstance(type: String): RechargeFragment {
            val fragment = RechargeFragment()
            val args = Bundle().apply {
                putInt("type", type.toInt())
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Operator chosen for the next recharge. The spinner listeners, the verify response and the
     * submit handler assign it, and showConfirmDialog reads its code. Reading it before any
     * assignment throws UninitializedPropertyAccessException.
     */
    lateinit var operatorInfo: CodeNameImage
    /**
     * Circle for prepaid recharges. It is set by the circle spinner listener or by a verify
     * response, and read only in the kind-1 branch of showConfirmDialog.
     */
    lateinit var circleInfo: CodeName

    /**
     * Processing dialog created when a recharge is confirmed. Handlers check isInitialized before
     * dismissing it, because it doesn't exist until the first confirmation.
     */
    lateinit var progress: Dialog

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates without attaching to the container, as Fragment requires. The synthetic view
        // properties used everywhere below resolve against this view.
        return inflater.inflate(
            R.layout.fragment_recharge, container, false
        )
    }

    /**
     * Rebuilds the circle name and code lists from Auth.circles(), so they can be bound to the
     * circle spinner.
     */
    fun loadCircles() {

        circleNames = ArrayList()
        circleCodes = ArrayList()

        // Index 0 is a placeholder in both lists, which keeps names and codes index-aligned with
        // the spinner. Every listener treats only position > 0 as a real choice. With three
        // circles from Auth, both lists hold four entries, and position 2 is the second
        // circle.
        circleNames.add("--Circle--")
        circleCodes.add("--Circle--")

        // Reads each entry's "circle" and "circle_code" fields. optString gives an empty string
        // for a missing field, so the two lists stay the same length.
        for (i in 0 until Auth.circles().length()) {
            val circle = Auth.circles().optJSONObject(i)
            circleNames.add(circle.optString("circle"))
            circleCodes.add(circle.optString("circle_code"))
        }


    }

    /**
     * Rebuilds the DTH name and code lists from Auth.dthOperators(), with the same placeholder at
     * index 0 that keeps positions aligned with the spinner.
     */
    fun loadOperators() {

        dthNames = ArrayList()
        dthCodes = ArrayList()

        dthNames.add("--Operator--")
        dthCodes.add("--Operator--")

        for (i in 0 until Auth.dthOperators().length()) {
            val circle = Auth.dthOperators().optJSONObject(i)
            dthNames.add(circle.optString("operator"))
            dthCodes.add(circle.optString("operator_code"))
        }


    }

    /**
     * Rebuilds the postpaid name and code lists from Auth.postpaidOperators(), with the
     * placeholder at index 0.
     */
    fun loadPostpaidOperators() {

        postpaidNames = ArrayList()
        postpaidCodes = ArrayList()

        postpaidNames.add("--Operator--")
        postpaidCodes.add("--Operator--")

        for (i in 0 until Auth.postpaidOperators().length()) {
            val operator = Auth.postpaidOperators().optJSONObject(i)
            postpaidNames.add(operator.optString("operator"))
            postpaidCodes.add(operator.optString("operator_code"))
        }


    }

    /**
     * Unregisters the receiver registered in onViewCreated. Its onReceive touches the amount,
     * number and submit views, which no longer exist after this point.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(amountReceiver) }
    }

    /**
     * Rebuilds the prepaid lists, keeping only entries whose "parent" is the text "0". A position
     * in prepaidNames can therefore differ from the index of that operator in
     * Auth.prepaidOperators().
     */
    fun loadPrepaidOperators() {

        prepaidNames = ArrayList()
        prepaidCodes = ArrayList()

        prepaidNames.add("--Operator--")
        prepaidCodes.add("--Operator--")

        for (i in 0 until Auth.prepaidOperators().length()) {
            val operator = Auth.prepaidOperators().optJSONObject(i)
            // only top-level operators are listed; children are picked through the radio group
            if (operator.optString("parent") == "0") {
                prepaidNames.add(operator.optString("operator"))
                prepaidCodes.add(operator.optString("operator_code"))
            }
        }


    }

    /**
     * Posts to the fixed API base URL plus url. Query strings for verify and offers are built into
     * url, and the body fields come from pairing names with params. The key chooses what
     * onResponse does with the reply, so one listener serves all three calls.
     */
    fun sendRequest(
        url: String,
        key: String,
        names: ArrayList<String>,
        params: ArrayList<String>
    ) {
        // Cancels every pending AndroidNetworking request first, so a verify fired by typing can
        // be superseded by an offers request from a spinner, or by a recharge.
        AndroidNetworking.cancelAll()
        Log.w("URL", "https://recharge.example/api/" + url)
        val request = AndroidNetworking.post("https://recharge.example/api/" + url)
        request.addBodyParameter(ParamMapBuilder.buildParamMap(names, params))
        // Sends the current user's token as a header. It is null when no user is stored.
        request.addHeaders("token", Auth.currentUser()?.token)
        request.setPriority(Priority.HIGH)
        request.build().getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    Log.w(key, response.toString())
                    // Hides both progress indicators on every reply, whatever the key was.
                    verify_progress.visibility = View.GONE
                    offer_progress.visibility = View.GONE
                    // A missing or non-boolean "error" field counts as an error. The warning's Ok
                    // button logs the user out and opens LoginActivity, for any key.
                    if (response.optBoolean("error", true)) {
                        context?.let { context ->
                            LovelyStandardDialog(context)
                                .setTopColor(ContextCompat.getColor(context, R.color.color_deep_orange))
                                .setIcon(R.drawable.ic_warning)
                                .setNegativeButtonColor(resources.getColor(R.color.black))
                                .setPositiveButtonColor(resources.getColor(R.color.black))
                                .setTitle("Warning...!")
                                .setPositiveButton("Ok", object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        Auth.logout()
                                        startActivity(
                                            this@RechargeFragment.context?.intentFor<LoginActivity>()
                                        )
                                    }
                                })
                                .setMessage(response.optString("message"))
                                .show()
                        }
                    } else {
                        // An unmatched key does nothing beyond hiding the indicators.
                        when (key) {
                            "verify" -> {
                                // Set before the spinner selections below, so that listener calls
                                // they cause skip loadPrepaidOffers while the offers come from
                                // this response.
                                verified = true
                                verify_button.setTextColor(resources.getColor(R.color.color_green))
                                // A null or absent "circle" leaves circleInfo as it was.
                                if (!response.isNull("circle")) {
                                    val circleInfoObtained =
                                        response.optJSONObject("circle").optString("circle")
                                    val circleCodeObtained =
                                        response.optJSONObject("circle").optString("circle_code")
                                    circleInfo = CodeName(circleInfoObtained, circleCodeObtained)
                                }
                                if (!response.isNull("operator")) {
                                    val operatorInfoObtained =
                                        response.optJSONObject("operator").optString("operator")
                                    val operatorCodeObtained =
                                        response.optJSONObject("operator").optString("operator_code")
                                    val operatorPosition =
                                        response.optJSONObject("operator").optString("id")
                                    val operatorImage =
                                        response.optJSONObject("operator").optString("image_url")
                                    val operatorParent =
                                        response.optJSONObject("operator").optString("parent")
                                    // Arguments in order: display name, operator code, server id,
                                    // image URL, parent id.
                                    operatorInfo = CodeNameImage(
                                        operatorInfoObtained,
                                        operatorCodeObtained,
                                        operatorPosition,
                                        operatorImage,
                                        operatorParent
                                    )
                                }
                                if (!response.isNull("operator"))
                                    // Selects the spinner row whose text equals the returned name
                                    // exactly. indexOf gives -1 when no row matches.
                                    operator.setSelection(prepaidNames.indexOf(operatorInfo.name))
                                if (!response.isNull("circle"))
                                    circle.setSelection(circleNames.indexOf(circleInfo.name))
                                // The offers and tabs come with the verify reply itself, so the
                                // button is shown without a separate offers call.
                                offer = response.optJSONArray("offer").toString()
                                tabs = "${response.optJSONArray("tabs")}"
                                offer_button.visibility = View.VISIBLE
                                // keep the verified state while the spinner selections above settle
                                Handler().postDelayed({
                                    verified = false
                                }, 2000)
                            }
                            "offer" -> {
                                // Resets the colour the verify button got when a verify started,
                                // since an offers call may have cancelled that verify.
                                verify_button.setTextColor(resources.getColor(R.color.color_green))
                                offer = response.optJSONArray("offer").toString()
                                tabs = "${response.optJSONArray("tabs")}"
                                // The button is shown only when the array has at least one offer,
                                // unlike the verify branch, which always shows it.
                                if (response.optJSONArray("offer").length() > 0)
                                    offer_button.visibility = View.VISIBLE
                                else
                                    offer_button.visibility = View.GONE

                            }
                            "recharge" -> {
                                // Saves the returned user and news, then broadcasts "balance" with
                                // the new balance as whole units: a balance of 125.75 becomes
                                // 125.75f, then 125, and is sent as "125".
                                if (response.has("user") && !response.isNull("user")) {
                                    val user = response.optJSONObject("user")
                                    Auth.saveUser("" + user, "${response.opt("news")}")
                                    val intent = Intent("balance")
                                    intent.putExtra("balance",
                                        Auth.currentUser()!!.balance.toFloat().toInt().toString())
                                    context?.let {
                                        LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
                                    }
                                }
                                // Clears the form for the next recharge. The empty number text
                                // also clears verified through the number watcher on prepaid
                                // forms.
                                number.setText("")
                                amount.setText("")
                                radio_group.visibility = View.GONE
                                operator.setSelection(0)
                                if (type == 1) {
                                    circle.setSelection(0)
                                    offer_button.visibility = View.GONE
                                }
                                circle.setSelection(0)
                                // Dismisses the processing dialog from showConfirmDialog before
                                // the status dialog opens.
                                if (::progress.isInitialized && progress.isShowing)
                                    progress.dismiss()
                                context?.let { context ->
                                    LovelyStandardDialog(context)
                                        .setTitle("Recharge status")
                                        .setNegativeButtonColor(resources.getColor(R.color.black))
                                        .setPositiveButtonColor(resources.getColor(R.color.black))
                                        .setPositiveButton("Ok", object : View.OnClickListener {
                                            override fun onClick(v: View?) {
                                            }
                                        })
                                        .setMessage(response.optString("message"))
                                        .apply {
                                            // The status chooses the icon. A status other than
                                            // SUCCESS, PENDING or FAILURE replaces the server
                                            // message with a prompt to check the history.
                                            val status = response.optString("status")
                                            when (status) {
                                                "SUCCESS" -> {
                                                    setTopColor(
                                                        ContextCompat.getColor(
                                                            context, android.R.color.white
                                                        )
                                                    )
                                                    setIcon(R.drawable.ic_success)
                                                }
                                                "PENDING" -> {
                                                    setTopColor(
                                                        ContextCompat.getColor(
                                                            context, android.R.color.white
                                                        )
                                                    )
                                                    setIcon(R.drawable.ic_warning)
                                                }
                                                "FAILURE" -> {
                                                    setTopColor(
                                                        ContextCompat.getColor(
                                                            context, android.R.color.white
                                                        )
                                                    )
                                                    setIcon(R.drawable.ic_error)
                                                }
                                                else -> {
                                                    setTopColor(
                                                        ContextCompat.getColor(
                                                            context, android.R.color.white
                                                        )
                                                    )
                                                    setIcon(R.drawable.ic_info)
                                                    setMessage("Please check in recharge history!")
                                                }
                                            }
                                            show()
                                        }
                                }
                            }
                        }
                    }
                }

                // Clears both progress indicators and the processing dialog so the form can be
                // used again. A failed recharge may still have gone through, so the user is sent to
                // the history.
                override fun onError(error: ANError?) {
                    verify_progress.visibility = View.GONE
                    verify_button.setTextColor(resources.getColor(R.color.color_green))
                    offer_progress.visibility = View.GONE
                    if (::progress.isInitialized && progress.isShowing)
                        progress.dismiss()
                    // isAdded guards the toast against a detached fragment. Failed verify and
                    // offer calls only reset the indicators.
                    if (key == "recharge" && isAdded)
                        ToastMessage.show(context, "Network error! Please check in recharge history before trying again.", 3000, true)
                }
            })
    }

    /**
     * Each names/codes pair is index-aligned with its spinner's adapter. The setters are private,
     * so only the load methods replace the lists.
     */
    var prepaidNames: ArrayList<String> = ArrayList()
        private set
    var prepaidCodes: ArrayList<String> = ArrayList()
        private set
    /**
     * Scratch holders for findChildOperators, reset at the start of every call.
     */
    private var parentOperator = JSONObject()
    private var childOperator1 = JSONObject()
    private var childOperator2 = JSONObject()
    var dthNames: ArrayList<String> = ArrayList()
        private set
    var dthCodes: ArrayList<String> = ArrayList()
        private set
    var postpaidNames: ArrayList<String> = ArrayList()
        private set
    var postpaidCodes: ArrayList<String> = ArrayList()
        private set
    var circleNames: ArrayList<String> = ArrayList()
        private set
    var circleCodes: ArrayList<String> = ArrayList()
        private set

    /**
     * kind follows the type values. Ok opens the processing dialog and sends the matching
     * recharge; Cancel only closes the confirmation.
     */
    fun showConfirmDialog(msg: String, kind: Int) {

        context?.let { context ->

            LovelyStandardDialog(context)
                .setTopColor(ContextCompat.getColor(context, R.color.color_light_blue))
                .setIcon(R.drawable.ic_warning)
                .setTitle("Are You Sure...?")
                .setNegativeButtonColor(resources.getColor(R.color.black))
                .setPositiveButtonColor(resources.getColor(R.color.black))
                .setPositiveButton("Ok", object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        // Assigned before the request goes out, so both response paths can find
                        // the dialog and dismiss it.
                        progress = LovelyProgressDialog(context)
                            .setTopColor(ContextCompat.getColor(context, R.color.primary))
                            .setTitle("Processing...")
                            .show()

                        when (kind) {
                            // Prepaid also needs circleInfo.code. The operator code comes from
                            // operatorInfo, which submit has just set, so a chosen child
                            // operator's code is sent.
                            1 -> submitPrepaid(
                                operatorInfo.code,
                                circleInfo.code,
                                amount.text.toString()
                            )
                            2 -> submitPostpaid(operatorInfo.code, amount.text.toString())
                            4 -> submitDth(operatorInfo.code, amount.text.toString())
                        }
                    }
                })
                .setNegativeButton("Cancel", object : View.OnClickListener {
                    override fun onClick(v: View?) {

                    }
                })
                .setMessage(msg)
                .show()
        }
    }

    /**
     * Posts a DTH recharge. The number is read from the field at send time, not at confirmation
     * time.
     */
    fun submitDth(opr: String, amt: String) {
        sendRequest(
            "recharge/dth",
            "recharge",
            arrayListOf("operator", "amount", "number"),
            arrayListOf(opr, amt, number.text.toString())
        )
    }

    /**
     * Posts a postpaid recharge with operator, amount and the current number.
     */
    fun submitPostpaid(opr: String, amt: String) {
        sendRequest(
            "recharge/postpaid",
            "recharge",
            arrayListOf("operator", "amount", "number"),
            arrayListOf(opr, amt, number.text.toString())
        )
    }

    /**
     * Posts a prepaid recharge with four fields, the circle being the only one the other kinds
     * lack.
     */
    fun submitPrepaid(opr: String, cir: String, amt: String) {
        sendRequest(
            "recharge/prepaid",
            "recharge",
            arrayListOf("operator", "circle", "amount", "number"),
            arrayListOf(opr, cir, amt, number.text.toString())
        )
    }

    /**
     * Child operator codes for the selected prepaid operator: always two entries after a
     * selection, with an empty string for any that are missing.
     */
    var childCodes = arrayOf<String>()

    // Returns the operator codes of the first two children of the operator with the given code.
    fun findChildOperators(optr: String): Array<String> {
        // Resetting all three means a code with no match leaves parentOperator empty, so its "id"
        // reads as an empty string in the second loop.
        parentOperator = JSONObject()
        childOperator1 = JSONObject()
        childOperator2 = JSONObject()
        for (i in 0 until Auth.prepaidOperators().length()) {
            val operator = Auth.prepaidOperators().optJSONObject(i)
            if (operator.optString("operator_code") == optr) {
                parentOperator = operator
                break
            }
        }
        // Children are entries whose "parent" equals the parent's "id". The first goes to
        // childOperator1 and each later one overwrites childOperator2, so with children A, B and C
        // the result is A's and C's codes.
        for (i in 0 until Auth.prepaidOperators().length()) {
            val operator = Auth.prepaidOperators().optJSONObject(i)
            if (operator.optString("parent") == parentOperator.optString("id")) {
                if (!childOperator1.has("id")) {
                    childOperator1 = operator
                } else {
                    childOperator2 = operator
                }
            }

        }
        // optString on an empty object gives "", which the caller tests with isNotEmpty.
        return arrayOf(
            childOperator1.optString("operator_code"),
            childOperator2.optString("operator_code")
        )
    }

    /**
     * Asks for DTH offers for the chosen operator and the typed number. Position 0, the
     * placeholder, sends nothing.
     */
    fun loadDthOffers(position: Int) {
        if (position > 0) {
            offer_progress.visibility = View.VISIBLE
            sendRequest(
                "ajax/offers?operator=" + dthCodes[position] + "&service=dth&number=" + number.text,
                "offer",
                arrayListOf(), arrayListOf()
            )
        }
    }

    /**
     * Needs a real circle, a real operator and no recent verify. Each spinner passes its own new
     * position and reads the other's current one.
     */
    fun loadPrepaidOffers(circlePosition: Int, operatorPosition: Int) {
        if (circlePosition > 0 && operatorPosition > 0 && !verified) {
            offer_progress.visibility = View.VISIBLE
            sendRequest(
                "ajax/offers?operator=" + prepaidCodes[operatorPosition] + "&circle=" + circleCodes[circlePosition] + "&number=" + number.text + "&service=prepaid",
                "offer",
                arrayListOf(), arrayListOf()
            )
        }
    }

    /**
     * DTH uses no circle, allows up to 20 characters for the number and starts with the offer
     * button hidden.
     */
    private fun setupDthForm() {
        title_text.text = "DTH"
        circle.visibility = View.GONE
        offer_button.visibility = View.GONE
        number.filters = arrayOf(InputFilter.LengthFilter(20))

        loadOperators()
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, dthNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        operator.adapter = adapter

        operator.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 stores empty strings, so a placeholder choice replaces any earlier
                // operator. Real choices also fetch DTH offers.
                if (position > 0) {
                    operatorInfo = CodeNameImage(dthNames[position], dthCodes[position], "", "", "")
                    loadDthOffers(position)
                } else {
                    operatorInfo = CodeNameImage("", "", "", "", "")
                }

            }

        }
    }

    /**
     * Postpaid has no circle and no offers, and limits the number to 10 characters.
     */
    private fun setupPostpaidForm() {
        title_text.text = "POSTPAID"
        circle.visibility = View.GONE
        offer_button.visibility = View.GONE
        number.filters = arrayOf(InputFilter.LengthFilter(10))

        loadPostpaidOperators()
        val adapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, postpaidNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        operator.adapter = adapter

        operator.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The name and code come from the same index, which the placeholder keeps aligned
                // with the spinner rows.
                if (position > 0) {
                    operatorInfo =
                        CodeNameImage(postpaidNames[position], postpaidCodes[position], "", "", "")
                } else {
                    operatorInfo = CodeNameImage("", "", "", "", "")
                }

            }

        }
    }

    /**
     * Prepaid adds the verify button, binds operator and circle spinners and attaches the number
     * watcher, which is the only form to get one.
     */
    private fun setupPrepaidForm() {
        title_text.text = "PREPAID"
        verify_button.visibility = View.VISIBLE
        verify_button.setOnClickListener {

            // A manual verify needs exactly 10 characters; shorter input gets a field error and no
            // request.
            if (number.text.length == 10) {
                verify_progress.visibility = View.VISIBLE
                // Red marks a verify in flight. onError and the "offer" branch set it back to
                // green.
                verify_button.setTextColor(resources.getColor(R.color.color_red))
                sendRequest(
                    "ajax/number/verify?number=" + number.text,
                    "verify",
                    arrayListOf(), arrayListOf()
                )
            } else {
                number.error = "Please Enter 10 Digit Number!"
            }
        }
        number.filters = arrayOf(InputFilter.LengthFilter(10))

        loadPrepaidOperators()
        loadCircles()
        val adapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, prepaidNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        operator.adapter = adapter

        operator.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {

                // For a real operator this asks for offers when a circle is chosen, and works out
                // the radio group's child codes.
                if (position > 0) {
                    loadPrepaidOffers(circle.selectedItemPosition, position)
                    childCodes = findChildOperators(prepaidCodes[position])
                    // the radio buttons carry the child operator codes as their tags
                    if (childCodes[0].isNotEmpty()) {
                        radio_group.visibility = View.VISIBLE
                        topup.tag = childCodes[0]
                        other.tag = childCodes[1]
                    } else {
                        radio_group.visibility = View.GONE
                        topup.tag = ""
                        other.tag = ""
                    }
                    operatorInfo =
                        CodeNameImage(prepaidNames[position], prepaidCodes[position], "", "", "")
                } else {
                    operatorInfo = CodeNameImage("", "", "", "", "")
                }
                // The offer button shows only while a verify response is recent. Otherwise any
                // earlier button is hidden.
                if (verified) offer_button.visibility = View.VISIBLE else offer_button.visibility =
                    View.GONE

            }
        }
        val circleAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item,
            circleNames)
        circleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        circle.adapter = circleAdapter

        circle.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // A real circle asks for offers and stores the chosen circle. The placeholder
                // stores empty strings.
                if (position > 0) {
                    loadPrepaidOffers(position, operator.selectedItemPosition)
                    circleInfo = CodeName(circleNames[position], circleCodes[position])
                } else {
                    circleInfo = CodeName("", "")
                }
                if (verified) offer_button.visibility = View.VISIBLE else offer_button.visibility =
                    View.GONE
                // Clears the flag after every circle event, so a selection made by a verify
                // response also ends the verified state.
                verified = false
            }

        }
        addNumberWatcher()
    }

    /**
     * Sends a verify on each edit that leaves exactly 10 characters, including text set by the
     * contact picker.
     */
    private fun addNumberWatcher() {
        number.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?,
                                           start: Int,
                                           count: Int,
                                           after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    // Every edit, even one that keeps the same length, invalidates the previous
                    // verify.
                    verified = false
                    if (s.length == 10 && !verified) {
                        verify_progress.visibility = View.VISIBLE
                        verify_button.setTextColor(resources.getColor(R.color.color_red))
                        sendRequest(
                            "ajax/number/verify?number=" + number.text,
                            "verify",
                            arrayListOf(), arrayListOf()
                        )
                    }
                }
            }
        })
    }

    /**
     * Registered in onViewCreated and unregistered in onDestroyView. An "amount" broadcast fills the
     * amount and, if the number is long enough, presses submit.
     */
    val amountReceiver = object : BroadcastReceiver() {
        // Prepaid needs exactly 10 characters and the other types at least 6. The click then runs
        // the submit checks, which need at least 10 for postpaid and 7 for DTH. Too short a number
        // only moves focus to the number field.
        override fun onReceive(context: Context?, intent: Intent?) {
            amount.setText(intent?.getStringExtra("amount"))
            if (type == 1) {
                if (number.text.length == 10) {
                    submit.performClick()
                } else {
                    number.requestFocus()
                }
            } else {
                if (number.text.length >= 6) {
                    submit.performClick()
                } else {
                    number.requestFocus()
                }
            }
        }
    }

    /**
     * type is read first, because the contact button, the form setup and the submit branches all
     * depend on it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // Takes 1 when the argument bundle lacks "type".
        type = arguments?.getInt("type", 1) as Int

        // Registered here and unregistered in onDestroyView, matching the view lifecycle that the
        // receiver's view access needs.
        context?.apply {
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(amountReceiver, IntentFilter("amount"))
        }

        // The contact picker is offered only for prepaid and postpaid. INVISIBLE hides it on DTH
        // but keeps its layout space. Request code 0 is the one onActivityResult handles.
        if (type == 1 || type == 2)
            contact.setOnClickListener {
                val intent = Intent(
                    Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI
                )
                intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
                startActivityForResult(intent, 0)
            }
        else
            contact.visibility = View.INVISIBLE

        when (type) {
            1 -> {
                setupPrepaidForm()
            }
            2 -> {
                setupPostpaidForm()
            }
            4 -> {
                setupDthForm()
            }
        }

        // Passes the stored offer and tabs text, plus the form type, to the bottom sheet.
        offer_button.setOnClickListener {
            val offersModal = OffersSheetFragment()
            offersModal.arguments =
                bundleOf("offer" to offer, "type" to type, "tabs" to tabs)
            offersModal.show(parentFragmentManager, "offer")
        }

        submit.setOnClickListener {
            when (type) {
                1 -> {
                    if (number.text.length == 10) {
                        // The amount must parse to an integer above 9: 10 passes, 9 shows the
                        // amount error.
                        if (amount.text.isNotEmpty() && amount.text
                                .toString().toInt() > 9
                        ) {
                            // The code sent is a child operator's tag when the radio group is
                            // visible (topup's if it is checked, otherwise other's); otherwise it
                            // is the spinner's own code. Example: position 3 with children and
                            // "other" checked sends childCodes[1].
                            operatorInfo = CodeNameImage(
                                operator.selectedItem.toString(),
                                if (radio_group.visibility == View.VISIBLE) if (radio_group.checkedRadioButtonId == R.id.topup) topup.tag.toString() else other.tag.toString() else prepaidCodes[operator.selectedItemPosition], "", "", ""
                            )
                            val msg =
                                "Number:" + number.text + "\nAmount:" + amount.text + "\nOperator:" + operator.selectedItem + "\nCircle:" + circle.selectedItem
                            showConfirmDialog(msg, 1)
                        } else {
                            amount.error = "Please enter amount above 10 Rs"
                        }
                    } else {
                        number.error = "Please enter 10 digit number"
                    }
                }
                2 -> {
                    // Postpaid accepts 10 or more characters; the input filter caps the field at
                    // 10.
                    if (number.text.length >= 10) {
                        if (amount.text.isNotEmpty() && amount.text
                                .toString().toInt() > 9
                        ) {
                            operatorInfo = CodeNameImage(
                                operator.selectedItem.toString(),
                                postpaidCodes[operator.selectedItemPosition], "", "", ""
                            )
                            val msg = "Number:" + number.text + "\nAmount:" + amount.text + "\nOperator:" + operator.selectedItem
                            showConfirmDialog(msg, 2)
                        } else {
                            amount.error = "Please enter amount above 10 Rs"
                        }
                    } else {
                        number.error = "Please enter a valid number"
                    }
                }
                4 -> {
                    // DTH accepts 7 to 20 characters, the cap being set in setupDthForm.
                    if (number.text.length >= 7) {
                        if (amount.text.isNotEmpty() && amount.text
                                .toString().toInt() > 9
                        ) {
                            operatorInfo = CodeNameImage(
                                operator.selectedItem.toString(),
                                dthCodes[operator.selectedItemPosition], "", "", ""
                            )
                            val msg = "Number:" + number.text + "\nAmount:" + amount.text + "\nOperator:" + operator.selectedItem
                            showConfirmDialog(msg, 4)
                        } else {
                            amount.error = "Please enter amount above 10 Rs"
                        }
                    } else {
                        number.error = "Please enter a valid number"
                    }
                }
            }
        }
    }

    /**
     * Handles the contact pick started with request code 0 and puts a 10-digit number in the
     * field, or clears it with a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                when (requestCode) {
                    0 -> {
                        // Returns before any query when the result has no URI or the fragment has
                        // no context.
                        val contactData = data.data ?: return
                        val cursor = context?.contentResolver
                            ?.query(contactData, null, null, null, null) ?: return
                        cursor.moveToFirst()
                        val columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA)
                        var phoneNo = cursor.getString(columnIndex)
                        // Strips dashes and spaces and keeps the last 10 characters: "+1
                        // 555-123-4567" becomes "+15551234567" (12 characters) and then
                        // "5551234567".
                        if (phoneNo.contains("-")) {
                            phoneNo = phoneNo.replace("-", "").trim()
                        }
                        if (phoneNo.contains(" ")) {
                            phoneNo = phoneNo.replace(" ", "")
                        }
                        if (phoneNo.length > 10) {
                            phoneNo = phoneNo.substring(phoneNo.length - 10)
                        }
                        // Only exactly 10 characters are accepted. Setting the text runs the
                        // prepaid number watcher, which starts a verify.
                        if (phoneNo != null && phoneNo.length == 10) {
                            number.setText(phoneNo)
                        } else {
                            ToastMessage.show(context,
                                "Please choose a valid contact",
                                3000,
                                true)
                            number.setText("")
                        }
                        // The cursor is closed only on this path. The earlier returns happen
                        // before a cursor exists.
                        cursor.close()
                    }
                }
            }
        }
    }
}
