// Stand-in for FirebaseUI Auth's phone sign-in screens: takes a number of an allowed country and signs it in, no SMS.
package com.firebase.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.firebase.auth.FirebaseAuth

class PhoneSignInActivity : Activity() {
    private lateinit var phone: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val countries = intent.getStringArrayListExtra(EXTRA_COUNTRIES).orEmpty()
        val logo = intent.getIntExtra(EXTRA_LOGO, 0)
        phone = EditText(this).apply {
            hint = "Phone number"
            inputType = InputType.TYPE_CLASS_PHONE
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            if (logo != 0) addView(ImageView(context).apply { setImageResource(logo) })
            addView(phone)
            addView(Button(context).apply {
                text = "Verify"
                setOnClickListener { verify(countries) }
            })
            addView(Button(context).apply {
                text = "Cancel"
                setOnClickListener { finish() }
            })
        })
    }

    // Back and Cancel finish with the default result, RESULT_CANCELED.
    private fun verify(countries: List<String>) {
        val number = phone.text.toString().replace(" ", "")
        val normalised = countries.firstNotNullOfOrNull { country ->
            DIAL_CODES[country]?.let { code ->
                number.removePrefix(code).takeIf { Regex("\\d{10}").matches(it) }?.let { code + it }
            }
        }
        if (normalised == null) {
            phone.error = "Enter a valid phone number"
            return
        }
        FirebaseAuth.getInstance().signInWithPhoneNumber(normalised)
        setResult(RESULT_OK, Intent())
        finish()
    }

    companion object {
        const val EXTRA_COUNTRIES = "allowed_countries"
        const val EXTRA_LOGO = "logo"
        /**
         * Only India has a dial code here, so a number for any other allowed country is always
         * rejected, while the library's screens accept numbers from every country.
         */
        private val DIAL_CODES = mapOf("IN" to "+91")
    }
}
