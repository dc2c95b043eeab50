// Stand-in for kotlin-android-extensions: the fragment_recharge view accessors RechargeFragment uses.
package kotlinx.android.synthetic.main.fragment_recharge

import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galrelix.pprecharge.olive.R

/**
 * Every accessor searches requireView() anew on each read, so it is valid only while the fragment
 * has a view, and it serves any Fragment whose layout holds the id.
 */
val Fragment.title_text: TextView get() = requireView().findViewById(R.id.title_text)
val Fragment.number: EditText get() = requireView().findViewById(R.id.number)
val Fragment.contact: ImageView get() = requireView().findViewById(R.id.contact)
val Fragment.verify_button: Button get() = requireView().findViewById(R.id.verify_button)
val Fragment.verify_progress: ProgressBar get() = requireView().findViewById(R.id.verify_progress)
/**
 * RechargeFragmentTest reads the selectedItem of operator and circle as the operator and circle
 * names that verification fills in.
 */
val Fragment.operator: Spinner get() = requireView().findViewById(R.id.operator)
val Fragment.radio_group: RadioGroup get() = requireView().findViewById(R.id.radio_group)
val Fragment.topup: RadioButton get() = requireView().findViewById(R.id.topup)
val Fragment.other: RadioButton get() = requireView().findViewById(R.id.other)
val Fragment.circle: Spinner get() = requireView().findViewById(R.id.circle)
val Fragment.amount: EditText get() = requireView().findViewById(R.id.amount)
/**
 * RechargeFragmentTest waits for offer_button to turn VISIBLE after a number is typed, then clicks
 * it to open the offer sheet.
 */
val Fragment.offer_button: Button get() = requireView().findViewById(R.id.offer_button)
val Fragment.offer_progress: ProgressBar get() = requireView().findViewById(R.id.offer_progress)
val Fragment.submit: Button get() = requireView().findViewById(R.id.submit)
