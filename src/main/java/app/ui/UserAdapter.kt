/*
 * Lists users in a RecyclerView and lets the caller narrow them with filter, which swaps
 * filteredUsers, the list that binding and item counting read. Each row shows a user's contact
 * details and balance, plus a creator name that is fetched in the background when the current user
 * has role "1" and did not create that user. The row's open button shows DepositFragment for that
 * user. Its status button posts the opposite status to user/status/update and, once the server
 * confirms, writes the new status into the shared User object and swaps the row's icon. Error
 * replies raise a warning dialog whose Ok logs out.
 */
package app.ui

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import fund.deposit.DepositFragment
import app.navigation.ParamMapBuilder
import app.widgets.toast.ToastMessage
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.LoginActivity
import com.galrelix.bigo.auth.model.User
import com.galrelix.pprecharge.olive.R
import com.yarolegovich.lovelydialog.LovelyStandardDialog
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import java.net.URL

/**
 * users is the full, unfiltered list; fragmentManager is passed to every bind so rows can open
 * DepositFragment.
 */
class UserAdapter(private val users: ArrayList<User>, private val fragmentManager: FragmentManager) : RecyclerView.Adapter<UserAdapter.UserViewHolder>() {

    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Every view is looked up and set on each bind, so a recycled row never keeps the previous
         * user's values.
         */
        fun bind(user: User, fm: FragmentManager) {
            with(itemView) {
                findViewById<TextView>(R.id.name).text = user.name
                findViewById<TextView>(R.id.email).text = user.email
                findViewById<TextView>(R.id.mobile).text = user.mobile

                // The balance is truncated toward zero for display, so 12.75 shows as 12.
                findViewById<TextView>(R.id.balance).text = user.balance.toFloat().toInt().toString()
                // Marks the row's user, so a creator lookup that ends after the row is rebound is dropped.
                tag = user

                // The creator's name is fetched only when the current user has role "1" and is not
                // the creator; in every other case name2 shows the current user's own name.
                if (Auth.currentUser()?.role == "1" && user.createdBy != Auth.currentUser()?.id) {
                    // Looks up the creator's name in the background
                    this@UserViewHolder.doAsync {
                        // Token and creator id travel in the query string, and the whole response
                        // body is used as the name text.
                        val url = URL("https://topup.example/api/user/get/name?token=${Auth.currentUser()?.token}&parent=${user.createdBy}")
                        val userName = url.readText()
                        uiThread { if (itemView.tag === user) itemView.findViewById<TextView>(R.id.name2).text = userName }
                    }
                } else {
                    findViewById<TextView>(R.id.name2).text = Auth.currentUser()?.name
                }

                // The click captures this bind's user, so after a rebind it opens the newly bound
                // user.
                findViewById<Button>(R.id.openBtn).setOnClickListener { openUserDetails(user, fm, it) }

                // A status of "0" shows the error icon; any other value shows the success icon.
                if(user.status == "0") findViewById<ImageButton>(R.id.userStatusButton).setImageResource(R.drawable.ic_error) else findViewById<ImageButton>(R.id.userStatusButton).setImageResource(R.drawable.ic_success)
                findViewById<ImageButton>(R.id.userStatusButton).setOnClickListener { toggleStatus(user, it) }
            }
        }

        /**
         * Swaps the status button for a spinner before posting, and the request callbacks undo
         * that swap. The new status is the opposite of the current one: "0" becomes "1", and any
         * other value becomes "0".
         */
        private fun toggleStatus(user: User, view: View) {

            itemView.findViewById<ImageButton>(R.id.userStatusButton).setImageResource(R.drawable.ic_warning)
            itemView.findViewById<ImageButton>(R.id.userStatusButton).setVisibility(View.GONE)
            itemView.findViewById<ProgressBar>(R.id.userStatusProgressBar).setVisibility(View.VISIBLE)

            val status = if (user.status == "0") "1" else "0"

            val requestKeys = arrayListOf(
                "user",
                "status"
            )

            val requestValues = arrayListOf(
                user.id,
                status
            )

            // The "status" key tells updateUser's response handler which reply branch to run.
            updateUser(
                "user/status/update",
                "status",
                requestKeys,
                requestValues,
                user,
                itemView.context
            )

        }

        /**
         * The user travels to DepositFragment in its arguments bundle under the key "user".
         */
        private fun openUserDetails(user: User, fm: FragmentManager, view: View) {
            DepositFragment().apply {
                arguments = bundleOf("user" to user)
                show(fm, "")
            }
        }

        /**
         * Posts names and params as form fields and handles the reply according to key. Only
         * "status" is handled; for any other key, a successful reply does nothing.
         */
        fun updateUser(
            url: String,
            key: String,
            names: ArrayList<String>,
            params: ArrayList<String>,
            user: User,
            context: Context
        ) {

            // Cancels every outstanding AndroidNetworking request, including ones started by other
            // rows or screens, before this one is sent.
            AndroidNetworking.cancelAll()
            AndroidNetworking.post("https://topup.example/api/$url")
                .addBodyParameter(ParamMapBuilder.buildParamMap(names, params))
                .addHeaders("token", Auth.currentUser()?.token)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {

                        Log.w("DASH", response.toString())

                        if (key == "status") {

                            // As in the signup flow, a missing error field counts as an error.
                            if (!response.optBoolean("error", true)) {

                                // The map is rebuilt from the same lists to read back the status
                                // that was sent; for example, a request that sent "0" stores "0".
                                val map = ParamMapBuilder.buildParamMap(names, params);
                                // The User object is shared with users and filteredUsers, so later
                                // binds and filters see the new status without a reload.
                                user.status = map["status"]!!

                                if(map["status"] == "0") itemView.findViewById<ImageButton>(R.id.userStatusButton).setImageResource(R.drawable.ic_error) else itemView.findViewById<ImageButton>(R.id.userStatusButton).setImageResource(R.drawable.ic_success)
                                itemView.findViewById<ImageButton>(R.id.userStatusButton).setVisibility(View.VISIBLE)
                                itemView.findViewById<ProgressBar>(R.id.userStatusProgressBar).setVisibility(View.GONE)

                                val message = response.optString("message")
                                ToastMessage.show(context, message, 2000, true)

                            } else {
                                // The warning dialog appears only when Auth.context is non-null;
                                // Ok logs the user out and opens the login screen.
                                Auth.context?.let {
                                    LovelyStandardDialog(it).apply {
                                        setTopColor(ContextCompat.getColor(it, R.color.color_orange))
                                        setIcon(R.drawable.ic_warning)
                                        setTitle("Warning...!")
                                        setNegativeButtonColor(Auth.context!!.resources.getColor(R.color.black))
                                        setPositiveButtonColor(Auth.context!!.resources.getColor(R.color.black))
                                        setPositiveButton("Ok") {
                                            Auth.logout()
                                            context.startActivity(Auth.context?.intentFor<LoginActivity>())
                                        }
                                        setMessage(response.optString("message"))
                                        show()
                                    }
                                }
                            }

                        }

                    }

                    // On failure the status button returns with a warning icon, and user.status
                    // keeps its old value.
                    override fun onError(error: ANError?) {
                        itemView.findViewById<ImageButton>(R.id.userStatusButton).setImageResource(R.drawable.ic_warning)
                        itemView.findViewById<ImageButton>(R.id.userStatusButton).setVisibility(View.VISIBLE)
                        itemView.findViewById<ProgressBar>(R.id.userStatusProgressBar).setVisibility(View.GONE)
                        Log.w("DASH", "${error?.errorBody}\n${error?.errorDetail}")
                    }
                })
        }

    }

    /**
     * Starts as the same list instance as users, not a copy.
     */
    private var filteredUsers = users

    /**
     * An empty keyword restores the full list. Otherwise, a user is kept if any of six fields,
     * once lowercased, contains the keyword as given. Because the keyword itself is not
     * lowercased, "ann" matches "Anna" but "Ann" matches nothing.
     */
    fun filter(keyword: String) {
        filteredUsers = if (keyword == "") {
            users
        } else {
            val newUsers =
                users.filter { user ->
                        user.name.toLowerCase().contains(keyword)
                        ||
                        user.email.toLowerCase().contains(keyword)
                        ||
                        user.mobile.toLowerCase().contains(keyword)
                        ||
                        user.shopName.toLowerCase().contains(keyword)
                        ||
                        user.username.toLowerCase().contains(keyword)
                        ||
                        user.address.toLowerCase().contains(keyword) }
            // The matches are copied into a new ArrayList, so users itself is never changed by
            // filtering.
            ArrayList(newUsers)
        }
        // Rebinds every visible row, since the whole backing list may have changed.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {

        // Positions index into filteredUsers, matching getItemCount.
        holder.bind(filteredUsers[position], fragmentManager)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        // The row is inflated without being attached, because RecyclerView adds it to the parent
        // itself.
        return UserViewHolder(LayoutInflater.from(parent.context).inflate(
            R.layout.user_item,
            parent,
            false
        ))
    }

    override fun getItemCount(): Int {
        return filteredUsers.size
    }
}
