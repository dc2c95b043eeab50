/*
 * Shows offers in a full-screen dialog with one pager tab per entry of the "tabs" JSON argument.
 * Each tab is an OfferListFragment filtered by that entry's type. The arguments must hold "tabs",
 * "offer" and "type", and the pager adapter parses "tabs" again on every count, title and page
 * request. Each page gets the whole offer array plus a reference back to this sheet, which it
 * dismisses when a row is tapped.
 */
package app.offers

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.galrelix.pprecharge.olive.R

import org.json.JSONArray

class OffersSheetFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_offers, container)
    }

    override fun onStart() {
        super.onStart()
        // Sets the window to full screen each time the dialog starts.
        getDialog()?.getWindow()?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Jumps to page 1 and back to 0 without animation, then asks for a redraw. With a single tab,
     * ViewPager clamps item 1 to 0.
     */
    private fun refreshPager(pager: ViewPager) {
        pager.setCurrentItem(1, false)
        pager.setCurrentItem(0, false)
        pager.postInvalidate()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getDialog()?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        // A transparent window background leaves only the layout's own drawing visible.
        getDialog()?.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val dialog = getDialog()
        if (dialog != null) dialog.setCanceledOnTouchOutside(true)

        // requireArguments throws IllegalStateException if the sheet was shown without arguments.
        val type = requireArguments().getInt("type")

        // childFragmentManager makes the pages children of this dialog.
        sectionsPagerAdapter = OffersPagerAdapter(childFragmentManager)
        val viewPager = view.findViewById<ViewPager>(R.id.pager)
        viewPager.adapter = sectionsPagerAdapter
        // Posted so the refresh runs after the pager has been laid out with its adapter.
        viewPager.post {
            refreshPager(viewPager)
        }

    }


    /**
     * Assigned in onViewCreated; it is lateinit, so reading it earlier throws.
     */
    lateinit var sectionsPagerAdapter: FragmentPagerAdapter

    inner class OffersPagerAdapter(fm: FragmentManager): FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            // The tab count is the length of the tabs array: [{"type":"2"},{"type":"5"}] gives 2
            // tabs.
            return JSONArray(arguments?.getString("tabs")).length()
        }

        /**
         * The title is the entry's type text, so the tab for {"type":"2"} reads "2".
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return JSONArray(arguments?.getString("tabs"))
                .getJSONObject(position)
                .getString("type")
        }


        override fun getItem(position: Int): Fragment {
            val childFragment = OfferListFragment()
            childFragment.attachSheet(this@OffersSheetFragment)
            val bundle = Bundle().apply {
                // getInt gives 0 if the "type" key is missing.
                putInt("type", arguments?.getInt("type")!!)
                putString("offer", arguments?.getString("offer"))
                // opt(...).toString() turns any JSON value into text, which matches how
                // OfferListFragment compares optString values. Setting TYPE makes the page filter
                // by type rather than by validity.
                putString(
                    "TYPE", JSONArray(arguments?.getString("tabs"))
                        .getJSONObject(position)
                        .opt("type").toString()
                )

            }
            childFragment.arguments = bundle

            return childFragment
        }

    }
}
