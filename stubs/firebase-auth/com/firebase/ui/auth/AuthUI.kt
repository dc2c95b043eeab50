// Stand-in for FirebaseUI Auth (com.firebase.ui:firebase-ui-auth): builds the intent of the stand-in phone sign-in screen.
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult

class AuthUI private constructor() {
    fun createSignInIntentBuilder() = SignInIntentBuilder()

    class SignInIntentBuilder internal constructor() {
        private var countries = ArrayList<String>()
        private var logo = 0

        fun setAvailableProviders(providers: List<IdpConfig>) = apply {
            countries = ArrayList(providers.flatMap { it.allowedCountries })
        }

        fun setLogo(logo: Int) = apply { this.logo = logo }

        // The intent has no component until the contract's createIntent aims it at
        // PhoneSignInActivity, while the library's builder returns an intent already aimed at its
        // own sign-in screen.
        fun build(): Intent = Intent()
            .putStringArrayListExtra(PhoneSignInActivity.EXTRA_COUNTRIES, countries)
            .putExtra(PhoneSignInActivity.EXTRA_LOGO, logo)
    }

    class IdpConfig internal constructor(internal val allowedCountries: List<String>) {
        class PhoneBuilder {
            private var countries = listOf<String>()

            fun setAllowedCountries(countries: List<String>) = apply { this.countries = countries }

            fun build() = IdpConfig(countries)
        }
    }

    companion object {
        private val instance = AuthUI()

        @JvmStatic
        fun getInstance(): AuthUI = instance
    }
}

/** Opens the stand-in sign-in screen with the built intent's extras. */
class FirebaseAuthUIActivityResultContract : ActivityResultContract<Intent, FirebaseAuthUIAuthenticationResult>() {
    override fun createIntent(context: Context, input: Intent): Intent =
        Intent(input).setClass(context, PhoneSignInActivity::class.java)

    override fun parseResult(resultCode: Int, intent: Intent?) =
        FirebaseAuthUIAuthenticationResult(resultCode, intent)
}
