/*
 * Confirms the user's mobile number with FirebaseUI phone sign-in and reports the result to the
 * server. onCreate starts the sign-in. A successful result leads to a forced ID-token refresh, and
 * onTokenResult stores the token, phone number and provider uid in fields and posts them with
 * sendVerification. The server's reply then leads to HomeActivity, another sign-in, or a logout to
 * LoginActivity. Because back is ignored, each failing step goes through offerRetry, whose Retry
 * reruns that step and whose Logout goes to LoginActivity.
 */
package com.galrelix.bigo.auth

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.navigation.ParamMapBuilder
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.galrelix.bigo.home.HomeActivity
import com.galrelix.pprecharge.olive.R
import com.yarolegovich.lovelydialog.LovelyStandardDialog
import org.jetbrains.anko.intentFor
import org.json.JSONObject

class VerifyMobileActivity : AppCompatActivity() {
    // Back navigation is ignored on this screen
    override fun onBackPressed() { }

    /**
     * Registered as a field initializer so that it exists before the activity starts, as the
     * Activity Result API requires; each result goes to onSignInResult.
     */
    private val signInLauncher = registerForActivityResult(FirebaseAuthUIActivityResultContract()) { res -> this.onSignInResult(res) }
    /**
     * These three hold empty strings until onTokenResult fills them from a successful token
     * request; the same values are then sent as the request body.
     */
    var idToken: String = ""
    var mobile: String = ""
    var uid: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_mobile)
        launchPhoneSignIn()
    }

    private fun launchPhoneSignIn() {
        // Clears any existing Firebase session so that each launch, retries included, starts from
        // a signed-out state.
        FirebaseAuth.getInstance().signOut()
        // Only the phone provider is offered, and only numbers for country code IN may be entered.
        val providers = arrayListOf(
            AuthUI.IdpConfig.PhoneBuilder()
                .setAllowedCountries(listOf("IN"))
                .build())

        // Create and launch sign-in intent
        val signInIntent = AuthUI.getInstance()
            .createSignInIntentBuilder()
            .setAvailableProviders(providers)
            .setLogo(R.drawable.logo)
            .build()
        signInLauncher.launch(signInIntent)
    }

    private fun onSignInResult(res: FirebaseAuthUIAuthenticationResult) {
        val response = res.idpResponse
        // Any result other than RESULT_OK sends nothing and offers sign-in again.
        if (res.resultCode == Activity.RESULT_OK) {
            // Successfully signed in
            val user: FirebaseUser? = FirebaseAuth.getInstance().currentUser
            Log.w("user", user.toString())
            // Passing true forces a fresh ID token instead of a cached one; the result arrives
            // asynchronously in onTokenResult.
            user?.getIdToken(true)?.addOnCompleteListener { task ->
                onTokenResult(user, task)
            }
        } else {
            offerRetry("Mobile number verification is required.") { launchPhoneSignIn() }
        }
    }

    private fun onTokenResult(user: FirebaseUser, task: Task<GetTokenResult>) {
        if (task.isSuccessful) {
            idToken = task.result!!.token.toString();
            mobile = user.phoneNumber!!
            // uid comes from the first entry of providerData, while mobile is the phone number on
            // the Firebase user itself.
            uid = user.providerData.first().uid
            sendVerification("verify/success", "verify",
                arrayListOf(
                    "id_token",
                    "uid",
                    "mobile"
                ), arrayListOf(idToken, uid, mobile)
            )
        } else {
            offerRetry("Could not confirm the mobile number, please try again.") { launchPhoneSignIn() }
        }
    }

    /**
     * Back is ignored here, so a step that fails offers Retry, or Logout to leave as the error
     * replies do.
     */
    private fun offerRetry(message: String, retry: () -> Unit) {
        // Builds a two-button warning dialog. Retry runs the given lambda, so each caller chooses
        // whether to restart sign-in or resend the request. Logout clears Auth, opens
        // LoginActivity and finishes this screen.
        LovelyStandardDialog(this).apply {
            setTopColor(ContextCompat.getColor(this@VerifyMobileActivity, R.color.color_orange))
            setIcon(R.drawable.ic_warning)
            setTitle("Warning...!")
            setNegativeButtonColor(resources.getColor(R.color.black))
            setPositiveButtonColor(resources.getColor(R.color.black))
            setPositiveButton("Retry", View.OnClickListener { retry() })
            setNegativeButton("Logout", View.OnClickListener {
                Auth.logout()
                startActivity(intentFor<LoginActivity>())
                finish()
            })
            setMessage(message)
            show()
        }
    }

    fun sendVerification(url: String, key: String, names: ArrayList<String>, params: ArrayList<String>)
    {
        // For url "verify/success", the request goes to the api base followed by verify/success;
        // the stored user's token goes in a header named token, and the body is built from the
        // parallel names and params lists.
        AndroidNetworking.post("https://service-host.example/api/$url")
            .addBodyParameter(ParamMapBuilder.buildParamMap(names, params))
            .addHeaders("token", Auth.currentUser()?.token)
            .setPriority(Priority.HIGH)
            .build().getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // Skipping work once the activity is finishing keeps dialogs from being shown
                    // on a closing window.
                    if (!isFinishing) {
                        Log.w("DASH", response.toString())
                        if (key == "verify") {
                            // A reply is accepted only when error is present and false; its status
                            // becomes the dialog title.
                            if (!response.optBoolean("error", true)) {
                                LovelyStandardDialog(this@VerifyMobileActivity).apply {
                                    setTopColor(ContextCompat.getColor(this@VerifyMobileActivity, R.color.color_orange))
                                    setIcon(R.drawable.ic_info)
                                    setNegativeButtonColor(resources.getColor(R.color.black))
                                    setPositiveButtonColor(resources.getColor(R.color.black))
                                    setTitle(response.optString("status"))
                                    setPositiveButton(
                                        "Ok",
                                        View.OnClickListener()
                                        {
                                            // Only a status of exactly "success" opens
                                            // HomeActivity and finishes here; any other status,
                                            // including an empty one, restarts phone sign-in,
                                            // which first signs out of Firebase.
                                            if (response.optString("status") == "success") {
                                                startActivity(
                                                    this@VerifyMobileActivity.intentFor<HomeActivity>()
                                                )
                                                finish()
                                            } else {
                                                launchPhoneSignIn()
                                            }
                                        })
                                    setMessage(response.optString("message"))
                                    show()
                                }
                            } else {
                                // An error reply, or one without an error field, shows its
                                // message, and its Ok button logs out of Auth.
                                LovelyStandardDialog(this@VerifyMobileActivity).apply {
                                    setTopColor(
                                        ContextCompat.getColor(
                                            this@VerifyMobileActivity,
                                            R.color.color_orange
                                        ))
                                    setIcon(R.drawable.ic_warning)
                                    setTitle("Warning...!")
                                    setNegativeButtonColor(
                                        resources.getColor(R.color
                                            .black))
                                    setPositiveButtonColor(
                                        resources.getColor(R.color
                                            .black))
                                    setPositiveButton(
                                        "Ok",
                                        View.OnClickListener() {
                                            // The error path logs out and opens LoginActivity from
                                            // the application context, without finishing this
                                            // screen.
                                            Auth.logout()
                                            startActivity(
                                                Auth.context!!.intentFor<LoginActivity>()
                                            )
                                        })
                                    setMessage(response.optString("message"))
                                    show()
                                }
                            }
                        }
                    }

                }
                // Network failures are logged and offer the same request again.
                override fun onError(error: ANError?) {
                    // The retry reuses the captured url, key, names and params, so the same
                    // idToken is sent again; no new token is fetched.
                    Log.w("DASH", "${error?.errorBody}\n${error?.errorDetail}")
                    if (!isFinishing) offerRetry("Network error! Please try again.") { sendVerification(url, key, names, params) }
                }
            })
    }
}
