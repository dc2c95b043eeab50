package app.ui

import android.view.View
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.LoginActivity
import org.jetbrains.anko.intentFor

/**
 * Dialog click listener that signs out and opens the login screen
 *
 * @property userList fragment that starts the login screen
 */
class LoginClickListener(val userList: UserListFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Signs out first, so the login screen opens with no session.
        Auth.logout()

        userList.startActivity(userList.context?.intentFor<LoginActivity>())
    }

}
