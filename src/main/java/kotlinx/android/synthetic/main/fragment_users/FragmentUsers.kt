// Stand-in for kotlin-android-extensions: the fragment_users view accessors UserListFragment uses.
package kotlinx.android.synthetic.main.fragment_users

import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galrelix.pprecharge.olive.R

/**
 * Each accessor calls requireView().findViewById on every read and caches nothing, so it throws
 * IllegalStateException outside the fragment's view lifetime and fits any Fragment whose layout
 * holds the id.
 */
val Fragment.searchField: EditText get() = requireView().findViewById(R.id.searchField)
val Fragment.addUserButton: Button get() = requireView().findViewById(R.id.addUserButton)
val Fragment.refreshLayout: SwipeRefreshLayout get() = requireView().findViewById(R.id.refreshLayout)
val Fragment.usersList: RecyclerView get() = requireView().findViewById(R.id.usersList)
