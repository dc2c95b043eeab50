/*
 * Shows one tab's offers. It reads a JSON array of offers from its arguments, keeps those that
 * match a type or a validity period, and lists them through OfferAdapter. The filter is chosen
 * once in onViewCreated, after the view exists, because both filters look up the list view with !!
 * and would throw earlier. Each filter call builds a new list that the new adapter shares. The
 * sheet set by attachSheet is the one a row tap closes.
 */
package app.offers

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galrelix.pprecharge.olive.R

import java.util.Locale

import org.json.JSONArray

class OfferListFragment: Fragment() {

    /**
     * These are lowercase periods, matched as substrings of each offer's lowercased validity. The
     * "other" filter keeps only offers that match none of them.
     */
    private val validityOptions = arrayOf(
        "1 month", "3 month", "6 month", "12 month"
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_offer_child, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no arguments, nothing is filtered and the list gets no adapter.
        with(arguments) {
            if (this == null) {
                return
            }

            // A TYPE key takes precedence over VALIDITY. A missing string becomes the text "null"
            // through toString.
            if (containsKey("TYPE")) {
                filterByType(getString("offer").toString(), getString("TYPE").toString())
            }else {
                filterByValidity(getString("offer").toString(), getString("VALIDITY").toString().lowercase(Locale.getDefault()))
            }
        }

    }




    /**
     * Replaced by a fresh list on each filter call. It is lateinit, so reading it before any
     * filter has run throws.
     */
    lateinit var offers: ArrayList<Offer>

    /**
     * Set through attachSheet; dismissSheet throws if it was never set.
     */
    lateinit var sheet: DialogFragment
    fun dismissSheet() {
        sheet.dismiss()
    }

    /**
     * type must already be lowercase, as onViewCreated passes it. For example, "3 month" keeps an
     * offer whose validity is "3 Months", because "3 months" contains "3 month".
     */
    fun filterByValidity(offer: String, type: String) {
        offers = ArrayList()

        // Throws JSONException if offer is not the text of a JSON array.
        val array = JSONArray(offer)
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i)
            if (type == "other") {
                // Keep only offers whose validity matches none of the listed periods
                if (obj.optString("validity").lowercase(Locale.getDefault()).contains(validityOptions[0])
                    || obj.optString("validity").lowercase(Locale.getDefault()).contains(validityOptions[1])
                    || obj.optString("validity").lowercase(Locale.getDefault()).contains(validityOptions[2])
                    || obj.optString("validity").lowercase(Locale.getDefault()).contains(validityOptions[3])
                ) {

                } else offers.add(
                    Offer(
                        obj.optString("description"),
                        obj.optString("description_1"),
                        obj.optInt("amount"),
                        obj.optString("validity"),
                        obj.optInt("type")
                    )
                )

            } else {
                // This is a substring match, so a type of "1 month" also keeps a validity of "11
                // months".
                if (obj.optString("validity").lowercase(Locale.getDefault()).contains(type)) {
                    offers.add(
                        Offer(
                            obj.optString("description"),
                            obj.optString("description_1"),
                            obj.optInt("amount"),
                            obj.optString("validity"),
                            obj.optInt("type")
                        )
                    )
                }
            }

        }

        // Null when the fragment has no context; the list is then given a null adapter.
        val adapter = context?.let { OfferAdapter(offers, it, this) }

        // The !! throws if this runs before the view is created or after it is destroyed.
        view?.findViewById<RecyclerView>(R.id.offerList)!!.apply {
            layoutManager = LinearLayoutManager(this@OfferListFragment.context, RecyclerView.VERTICAL, false)
        }
        view?.findViewById<RecyclerView>(R.id.offerList)!!.adapter = adapter
    }

    /**
     * Keeps offers whose type equals the tab's type, compared as text. A numeric 2 in the JSON
     * gives "2" through optString, so it matches a tab type of "2".
     */
    fun filterByType(offer: String, type: String) {

        Log.w("ARRAY", type)
        offers = ArrayList()

        val array = JSONArray(offer)
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i)
            // Kept offers are built with type 0, not their JSON type.
            if (obj.optString("type") == type) offers.add(
                Offer(
                    obj.optString("description"),
                    obj.optString("description_1"),
                    obj.optInt("amount"),
                    obj.optString("validity"),
                    0
                )
            )
        }

        val adapter = context?.let { OfferAdapter(offers, it, this) }

        view?.findViewById<RecyclerView>(R.id.offerList)!!.apply {
            layoutManager = LinearLayoutManager(this@OfferListFragment.context, RecyclerView.VERTICAL, false)
        }
        view?.findViewById<RecyclerView>(R.id.offerList)!!.adapter = adapter
    }

    /**
     * Called by the pager adapter in getItem, before the page is returned.
     */
    fun attachSheet(frag: DialogFragment) {
        sheet = frag
    }

}
