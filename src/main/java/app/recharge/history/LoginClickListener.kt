/*
 * Click handler that signs the current user out through Auth and then starts LoginActivity from
 * the given fragment's context.
 */
package app.recharge.history

import android.view.View

import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.LoginActivity

import org.jetbrains.anko.intentFor

class LoginClickListener(private val fragment: RechargeHistoryFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        Auth.logout()
        fragment.startActivity(fragment.context?.intentFor<LoginActivity>())
    }

}
