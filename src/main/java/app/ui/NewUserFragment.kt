/*
 * Shows a full-screen dialog that collects a new user's name, email, mobile, username and
 * password, adds a fixed role, and posts them to the user/signup endpoint. A click on the create
 * button runs submitNewUser, which opens a progress dialog, stores it in progress and calls
 * sendRequest. The response listener dismisses that same dialog, so progress must be assigned
 * before any response arrives. A reply whose error flag is false shows a result dialog whose Ok
 * closes this fragment. Any other reply logs the user out and opens the login screen, and a
 * network failure shows a toast instead.
 */
package app.ui

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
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

class NewUserFragment : DialogFragment(){

    /**
     * Assigned only in submitNewUser and read by both request callbacks; reading it before the
     * first submit would throw UninitializedPropertyAccessException.
     */
    lateinit var progress: Dialog
    /**
     * Always 2, which is sent as the text "2" in the role field of every signup.
     */
    val roleId: Int
        get() = 2

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_new_user, container, false)
    }

    override fun onResume() {
        // The dialog window is resized on every resume so that it fills the screen; if there is no
        // dialog, the safe calls skip the resize.
        super.onResume()
        // MATCH WINDOW SIZE
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each click sends its own request and replaces progress with a new dialog.
        requireView().findViewById<Button>(R.id.createUserButton).setOnClickListener {
            submitNewUser(it)
        }

    }

    private fun submitNewUser(view: View) {
        // When the fragment is not attached, context is null, so nothing is shown or sent.
        context?.let{ context ->

            progress = LovelyProgressDialog(context).apply {
                setTopColor(ContextCompat.getColor(context, R.color.primary))
                setTitle("Creating user...")
            }.show()

            // Keys and values are listed in the same order, from name to role, so each value sits
            // at the same index as its key.
            val requestKeys = arrayListOf(
                "name",
                "email",
                "mobile",
                "username",
                "password",
                "role"
            )

            val requestValues = arrayListOf(
                requireView().findViewById<EditText>(R.id.name).text.toString(),
                requireView().findViewById<EditText>(R.id.email).text.toString(),
                requireView().findViewById<EditText>(R.id.mobile).text.toString(),
                requireView().findViewById<EditText>(R.id.username).text.toString(),
                requireView().findViewById<EditText>(R.id.password).text.toString(),
                roleId.toString()
            )

            sendRequest("user/signup", "create", requestKeys, requestValues)
        }

    }

    fun sendRequest(
        url: String,
        key: String,
        names: ArrayList<String>,
        params: ArrayList<String>
    ) {

        // The url argument is appended to the base path, so "user/signup" posts to
        // .../api/user/signup; the token header comes from the current user and is null when no
        // one is logged in.
        AndroidNetworking.post("https://topup.example/api/$url")
            .addBodyParameter(ParamMapBuilder.buildParamMap(names, params))
            .setPriority(Priority.HIGH)
            .addHeaders("token", Auth.currentUser()?.token)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {

                override fun onResponse(response: JSONObject) {
                    // The reply can arrive after the fragment has been detached; this check skips
                    // the dialogs, resources and startActivity, which need an attached fragment.
                    if (isAdded) {

                        Log.w("FFD", response.toString())

                        if (progress.isShowing) {
                            progress.dismiss()
                        }

                        // A missing or non-boolean error field defaults to true, so such replies
                        // take the logout branch.
                        if (!response.optBoolean("error", true)) {
                            context?.let { context ->
                                LovelyStandardDialog(context)
                                    .apply {
                                        // The dialog title is the raw status string and the body
                                        // is the server's message.
                                        setTitle(response.optString("status"))
                                        setNegativeButtonColor(this@NewUserFragment.resources.getColor(R.color.black))
                                        setPositiveButtonColor(this@NewUserFragment.resources.getColor(R.color.black))
                                        // Ok closes the result dialog and also this whole signup
                                        // fragment.
                                        setPositiveButton("Ok") { this@NewUserFragment.dismiss() }
                                        setMessage(response.optString("message"))
                                    }
                                    .run {
                                        // Only "SUCCESS" and "FAILURE" get a white top and an
                                        // icon; any other status shows the dialog with default
                                        // styling and no icon.
                                        if (response.optString("status") == "SUCCESS") {
                                            setTopColor(ContextCompat.getColor(context, android.R.color.white))
                                            setIcon(R.drawable.ic_success)
                                        } else if (response.optString("status") == "FAILURE") {
                                            setTopColor(ContextCompat.getColor(context, android.R.color.white))
                                            setIcon(R.drawable.ic_error)
                                        }
                                        show()
                                    }
                            }
                        } else {
                            // Every reply flagged as an error ends the session here, whatever the
                            // cause, and then sends the user to the login screen.
                            Auth.logout()

                            startActivity(context?.intentFor<LoginActivity>())
                        }

                    }
                }

                override fun onError(error: ANError?) {
                    // The progress dialog is dismissed only while the fragment is still attached.
                    if (isAdded && progress.isShowing) {
                        progress.dismiss()
                    }
                    if (isAdded) ToastMessage.show(context, "Network error! Please check the user list before trying again.", 3000, true)
                }
            })
    }

}
