/*
 * Signs a user in with username and password and, on success, stores the server's reply through
 * Auth before opening HomeActivity. onCreate skips the form when Auth already reports a login.
 * Otherwise the button runs validateAndLogin, which checks both fields, shows a progress dialog
 * and passes the credentials to sendRequest. sendRequest posts them as form fields, and its
 * listener closes that dialog before acting on the JSON reply, so the dialog must be shown before
 * the request is sent.
 */
package com.galrelix.bigo.auth

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.navigation.ParamMapBuilder
import app.widgets.toast.ToastMessage
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.galrelix.bigo.home.HomeActivity
import com.galrelix.pprecharge.olive.R
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import com.yarolegovich.lovelydialog.LovelyProgressDialog
import com.yarolegovich.lovelydialog.LovelyStandardDialog
import org.jetbrains.anko.intentFor
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * Wrapping the base context with ViewPump lets its interceptors act on the views this activity
     * inflates; the wrap has to happen here, before the activity uses its context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
    /**
     * Assigned only by showProgressDialog, and both sendRequest callbacks dismiss it, so reading
     * it before the dialog has been shown throws UninitializedPropertyAccessException.
     */
    lateinit var progress: Dialog

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A stored login sends the user straight to HomeActivity and finishes this screen.
        if(Auth.isLoggedIn())
        {
            startActivity(intentFor<HomeActivity>())
            finish()
        }
        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.loginButtonId).setOnClickListener{validateAndLogin(it)}
    }

    private fun validateAndLogin(view: View) {
        // Fields are checked in order, and only the first failing one gets an error marker;
        // whitespace-only input such as "  " counts as blank, so nothing is sent until both fields
        // hold visible text.
        if (findViewById<EditText>(R.id.usernameId).text.toString().isBlank()||
                findViewById<EditText>(R.id.usernameId).text.isEmpty()
        ) {
            findViewById<EditText>(R.id.usernameId).error = "Invalid Username"
        }
        else if (findViewById<EditText>(R.id.passwordId).text.toString().isBlank()||
                findViewById<EditText>(R.id.passwordId).text.isEmpty()
        ) {
            findViewById<EditText>(R.id.passwordId).error = "Invalid Password"
        }
        else
        {
            // Keys and values are parallel lists matched by position, so a new field needs an
            // entry at the same index in both; iex is always sent as "9".
            val keys =
                arrayListOf("username",
                            "password",
                            "iex")
            val values =
                arrayListOf(findViewById<EditText>(R.id.usernameId).text.toString(),
                            findViewById<EditText>(R.id.passwordId).text.toString(),
                            "9")
            showProgressDialog()
            sendRequest("https://service-host.example/api/login", "login", keys, values)
        }
    }

    fun showProgressDialog() {
        progress = LovelyProgressDialog(this).apply {
            setTitle("Please Wait..")
            setMessage("Authenticating...")
            setTopColor(ContextCompat.getColor(this@LoginActivity,
                R.color.primary))
        }.show()
    }

    fun sendRequest(url: String, key: String, names: ArrayList<String>, params: ArrayList<String>)
    {
        AndroidNetworking.post(url)
            .addBodyParameter(ParamMapBuilder.buildParamMap(names, params))
            .setPriority(Priority.HIGH)
            .build().getAsJSONObject(object : JSONObjectRequestListener {
                // A reply without an error field counts as a failure because optBoolean defaults
                // to true here, and its message appears in a warning dialog whose Ok button only
                // closes it.
                override fun onResponse(response: JSONObject) {
                    progress.dismiss()
                    if (key == "login")
                    {
                        if (response.optBoolean("error", true)) {
                            LovelyStandardDialog(this@LoginActivity).apply {
                                setTopColor(ContextCompat.getColor(this@LoginActivity,
                                    R.color.color_deep_orange))
                                setIcon(R.drawable.ic_warning)
                                setTitle("Warning...!")
                                setNegativeButtonColor(resources.getColor(R.color.black))
                                setPositiveButtonColor(resources.getColor(R.color.black))
                                setPositiveButton("Ok", View.OnClickListener { })
                                setMessage(response.optString("message"))
                                show()
                            }
                        } else {
                            // On success, each section of the reply is stored through Auth as JSON
                            // text; then HomeActivity opens and this screen finishes.
                            Auth.saveUser(response.optJSONObject("user").toString())
                            Auth.savePrepaid(response.optJSONArray("prepaid").toString())
                            Auth.savePostpaid(response.optJSONArray("postpaid").toString())
                            Auth.saveDth(response.optJSONArray("dth").toString())
                            Auth.saveEb(response.optJSONArray("eb").toString())
                            Auth.saveCircle(response.optJSONArray("circle").toString())
                            Auth.saveService(response.optJSONArray("service").toString())
                            Auth.savePrivilege(response.optJSONArray("privilege").toString())
                            ToastMessage.show(this@LoginActivity, "Welcome ", 1000, true)
                            startActivity(intentFor<HomeActivity>())
                            finish()
                        }
                    }
                }

                // A network or HTTP failure only closes the progress dialog, which leaves the form
                // as it was for another try.
                override fun onError(error: ANError?) {
                    progress.dismiss()
                }

            })
    }
}
