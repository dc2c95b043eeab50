/*
 * Shows the bill payments layout and, when the electricity option is tapped, opens an
 * ElectricityFragment with a "type" argument of 11 through FragmentNavigator, replacing what is
 * shown in R.id.container.
 */
package app.billpayments.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import app.navigation.FragmentNavigator
import app.recharge.electricity.ElectricityFragment
import com.galrelix.pprecharge.olive.R

class BillPaymentsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
// Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_billpayments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LinearLayoutCompat>(R.id.electricityOption).setOnClickListener{
            onPaymentClicked(it)
        }
    }

    private fun onPaymentClicked(view: View) {

        val fragment = ElectricityFragment()
        val bundle = Bundle()
        // The argument bundle is attached before navigation, so it is already in place when the
        // transaction creates the new fragment's view.
        bundle.putInt("type", 11)
        fragment.arguments = bundle
        // The host activity is cast to AppCompatActivity, so hosting this fragment in any other
        // activity type throws here.
        FragmentNavigator.replaceFragment(fragment, requireActivity() as AppCompatActivity, R.id.container, "frag")

    }
}
