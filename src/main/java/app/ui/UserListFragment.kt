/*
 * Loads the user list from the server and shows it in a searchable, pull-to-refresh list.
 * requestUsers sets dataRequested, shows a progress dialog and sends a GET with the current user's
 * token. On a reply it stops the refresh spinner and dismisses that dialog. A reply without
 * "error" becomes User objects and a new UserAdapter; a reply with "error" opens a warning whose
 * Ok button logs out. onPause and showNewUserDialog clear dataRequested so that the next onResume
 * fetches the list again.
 */
package app.ui

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.model.User
import com.galrelix.pprecharge.olive.R
import com.yarolegovich.lovelydialog.LovelyProgressDialog
import com.yarolegovich.lovelydialog.LovelyStandardDialog
import kotlinx.android.synthetic.main.fragment_users.*
import org.json.JSONArray
import org.json.JSONObject

class UserListFragment : Fragment() {

    /**
     * Replaced on every request; the callbacks dismiss whichever dialog this field holds when they
     * run.
     */
    lateinit var progress: Dialog
    /**
     * Set true by requestUsers and set false by onPause and showNewUserDialog; onResume fetches
     * only while it is false.
     */
    var dataRequested = false
    /**
     * Stays null until the first successful load, so search does nothing before then.
     */
    var adapter: UserAdapter? = null
        private set

    /**
     * Replaced by a fresh list on every showUsers call rather than cleared.
     */
    private var users = ArrayList<User>()

    private fun refreshUsers() {
        requestUsers("user/list", "rh")
    }

    private fun showNewUserDialog(view: View) {
        // Clearing the flag lets the next onResume reload the list, which can then include a user
        // added in the dialog.
        dataRequested = false
        NewUserFragment().show(childFragmentManager, "new_user")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_users, container, false)
    }

    override fun onPause() {
        super.onPause()
        dataRequested = false
    }

    override fun onResume() {
        super.onResume()
        // On first creation onViewCreated has already called requestUsers and set the flag, so the
        // first resume does not fetch a second time.
        if (!dataRequested) {
            requestUsers("user/list", "rh")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        usersList.apply {
            layoutManager = LinearLayoutManager(this@UserListFragment.context, RecyclerView.VERTICAL, false)
        }

        requestUsers("user/list", "rh")

        refreshLayout.setOnRefreshListener {
            refreshUsers()
        }

        val user = Auth.currentUser()
        if (user != null && user.role == "4") { // accounts of type "4" cannot add users
            addUserButton.visibility = View.GONE
        }

        addUserButton.setOnClickListener {
            showNewUserDialog(it)
        }

        searchField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (adapter != null) {
                    // The typed text is lowercased before it goes to the adapter's filter.
                    adapter!!.filter(("" + s).lowercase())
                }
            }

        })
    }

    fun showUsers(data: JSONArray) {
        users = ArrayList()
        for (x in 0 until data.length()) {
            // Each array element is turned back into a JSON string and parsed by Gson into a User.
            users.add(Gson().fromJson("" + data.optJSONObject(x), User::class.java))
        }
        // A new adapter is built on each load, which drops any filter applied to the old one.
        adapter = UserAdapter(users, childFragmentManager)
        usersList?.adapter = adapter
        adapter?.notifyDataSetChanged()
    }

    fun requestUsers(url: String, key: String) {
        dataRequested = true
        // The !! throws if the fragment has no context when a request starts.
        progress = this.context?.let {
            LovelyProgressDialog(it).setTopColor(ContextCompat.getColor(it, R.color.primary))
                .setTitle("Getting Data...")
                .show()
        }!!

        val request = AndroidNetworking.get("https://service.example/api/" + url)
        request.addHeaders("token", Auth.currentUser()?.token)
        request.setPriority(Priority.HIGH).build().getAsJSONObject(object : JSONObjectRequestListener {
            override fun onError(e: ANError) {
                // Replies can arrive after the fragment is detached, when its views and resources
                // are unavailable, so they are ignored.
                if (!isAdded) return

                if (refreshLayout.isRefreshing) {
                    refreshLayout.setRefreshing(false)
                }

                progress.dismiss()
            }

            override fun onResponse(response: JSONObject) {

                if (!isAdded) return

                if (refreshLayout.isRefreshing) {
                    refreshLayout.setRefreshing(false)
                }

                progress.dismiss()

                // Only the key "rh" is handled; for any other key the reply is dropped once the
                // spinner and dialog are cleared.
                when (key) {

                    "rh" -> if (!response.has("error")) {
                        val json = response.optJSONArray("users")
                        showUsers(json)
                    } else {
                        this@UserListFragment.context?.let {
                            LovelyStandardDialog(it).setTopColor(ContextCompat.getColor(it, R.color.color_orange))
                                .setIcon(R.drawable.ic_warning)
                                .setTitle("Warning...!")
                                .apply {
                                    setNegativeButtonColor(this@UserListFragment.resources.getColor(R.color.black))
                                    setPositiveButtonColor(this@UserListFragment.resources.getColor(R.color.black))
                                    // Ok runs LoginClickListener, which logs out and opens the
                                    // login screen.
                                    setPositiveButton("Ok", LoginClickListener(this@UserListFragment))
                                    setMessage(response.optString("message"))
                                }
                                .show()
                        }!!
                    }
                }
            }
        })

    }

}
