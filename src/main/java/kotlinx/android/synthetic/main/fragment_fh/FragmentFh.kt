// Stand-in for kotlin-android-extensions: the fragment_fh view accessors TransactionHistoryFragment uses.
package kotlinx.android.synthetic.main.fragment_fh

import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galrelix.pprecharge.olive.R

/**
 * Each accessor looks up its id in requireView() on every read and caches nothing, so it works
 * only while the fragment has a view; outside that span requireView() throws
 * IllegalStateException.
 */
val Fragment.from: EditText get() = requireView().findViewById(R.id.from)
val Fragment.to: EditText get() = requireView().findViewById(R.id.to)
val Fragment.search: Button get() = requireView().findViewById(R.id.search)
val Fragment.user: Spinner get() = requireView().findViewById(R.id.user)
val Fragment.fhistory_rv: RecyclerView get() = requireView().findViewById(R.id.fhistory_rv)
