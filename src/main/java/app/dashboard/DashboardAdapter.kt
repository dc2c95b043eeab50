/*
 * Shows dashboard cards in a RecyclerView list, with one inflated item per NavItem, each drawing
 * its title, its icon and a background color taken from the colors array at the card's position.
 * Binding attaches tap and long-press handlers to the item view. A tap starts the card's intent
 * when it has no fragment, shows a DialogFragment as a dialog, or otherwise swaps the fragment
 * into the activity's container through FragmentNavigator. A long press acts only for the
 * transaction history card.
 */
package app.dashboard

import android.content.res.TypedArray
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.ui.navigation.NavItem
import app.navigation.FragmentNavigator
import app.wallet.history.TransactionHistoryFragment
import com.galrelix.pprecharge.olive.R

/**
 * Card order sets both which NavItem and which color entry each row gets.
 */
class DashboardAdapter(private val cards: ArrayList<NavItem>, val activity: AppCompatActivity, val colors: TypedArray) : RecyclerView.Adapter<DashboardAdapter.CardViewHolder>() {

    inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(card: NavItem, position: Int) {
            itemView.apply {
                findViewById<AppCompatTextView>(R.id.cardTitle).text = card.title
                findViewById<AppCompatImageView>(R.id.cardIcon).setImageDrawable(card.icon)
                // 0 is the fallback color when the array has no color at this index.
                findViewById<RelativeLayout>(R.id.cardBackground).setBackgroundColor(colors.getColor(position, 0))
                // Listeners are set again on each bind, replacing those of whatever card this
                // recycled view showed before.
                setOnClickListener { onCardClick(card, activity, this, it) }
                setOnLongClickListener { onCardLongClick(card, activity, it) }
            }
        }

        private fun onCardClick(card: NavItem, activity: AppCompatActivity, itemView: View, view: View) {
            val fragment = card.fragment
            // A card with neither a fragment nor an intent does nothing when tapped.
            if (fragment == null) {
                card.intent?.let { itemView.context.startActivity(it) }
            } else if (fragment is DialogFragment) {
                // Dialog fragments are shown under the "about" tag instead of the container
                // swap.
                fragment.show(activity.supportFragmentManager, "about")
            } else {
                FragmentNavigator.replaceFragment(fragment, activity, R.id.container, card.title)
            }
        }

        // A long press on the history card opens it with preset arguments.
        private fun onCardLongClick(card: NavItem, activity: AppCompatActivity, view: View): Boolean {
            val fragment = card.fragment
            // The arguments go onto the card's own fragment instance, so they stay set for later
            // taps on the same card.
            if(fragment is TransactionHistoryFragment) {
                fragment.arguments = Bundle().apply {
                    putString("url", "received")
                    putBoolean("transfer", false)
                }
                FragmentNavigator.replaceFragment(fragment, activity, R.id.container, card.title)
            }
            // True consumes the long press, while every other card returns false and leaves it
            // unhandled.
            return fragment is TransactionHistoryFragment
        }
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        holder.bind(cards[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.dash_item2, parent, false)
        return CardViewHolder(view)
    }

    override fun getItemCount(): Int {
        return cards.size
    }
}
