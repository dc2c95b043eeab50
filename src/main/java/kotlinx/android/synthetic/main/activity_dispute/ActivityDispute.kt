// Stand-in for kotlin-android-extensions: the activity_dispute view accessors DisputeActivity uses.
package kotlinx.android.synthetic.main.activity_dispute

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.galrelix.pprecharge.olive.R

/**
 * Each accessor runs findViewById on every read and caches nothing, so it serves any Activity
 * whose content view holds that id.
 */
val Activity.backButton: Button get() = findViewById(R.id.backButton)
val Activity.submitButton: Button get() = findViewById(R.id.submitButton)
val Activity.complaintInput: EditText get() = findViewById(R.id.complaintInput)
