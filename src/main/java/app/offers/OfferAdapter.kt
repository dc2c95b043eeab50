/*
 * Shows a list of offers in a RecyclerView, one inflated offer_item row per entry, and turns a tap
 * on a row into a local broadcast carrying that offer's amount. Rows are bound by position from
 * the list given at construction. After sending, a tap asks the owning fragment to dismiss its
 * sheet, so that fragment needs a sheet attached before any row is tapped.
 */
package app.offers

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.galrelix.pprecharge.olive.R

class OfferAdapter (private val offers: ArrayList<Offer>, val context: Context, val fragment: OfferListFragment): RecyclerView.Adapter<OfferAdapter.OfferViewHolder>() {

    inner class OfferViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private fun onOfferClick(offer: Offer, adapter: OfferAdapter, it: View) {
            // The action and the extra key are both "amount", and the amount travels as text: 199
            // becomes "199". Receivers registered for that action on the local manager must read
            // it back as a string.
            with(Intent("amount")) {
                putExtra("amount", offer.amount.toString())
                LocalBroadcastManager.getInstance(adapter.context).sendBroadcast(this)
            }

            // The broadcast is sent before the sheet is dismissed.
            adapter.fragment.dismissSheet()
        }

        fun bind(offer: Offer){
            itemView.findViewById<TextView>(R.id.description1).text = offer.description1
            itemView.findViewById<TextView>(R.id.description2).text = offer.description2
            itemView.findViewById<TextView>(R.id.amount).text = offer.amount.toString()
            itemView.findViewById<TextView>(R.id.validity).text = offer.validity


            // The listener captures this offer, and a recycled row gets a new listener on each
            // bind, so a tap always acts on the offer currently shown.
            itemView.setOnClickListener { onOfferClick(offer, this@OfferAdapter, it) }
        }


    }

    override fun onBindViewHolder(holder: OfferAdapter.OfferViewHolder, position: Int) {
        holder.bind(offers[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferAdapter.OfferViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView adds the row itself; passing parent still
        // lets the row's layout params apply.
        val view =inflater.inflate(R.layout.offer_item, parent, false)
        return OfferViewHolder(view)
    }

    override fun getItemCount(): Int = offers.size
}
