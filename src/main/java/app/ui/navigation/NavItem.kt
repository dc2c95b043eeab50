/*
 * Holds one navigation entry: a title and an icon, plus an optional fragment or intent to open.
 */
package app.ui.navigation

import android.content.Intent
import android.graphics.drawable.Drawable
import androidx.fragment.app.Fragment

class NavItem {
    val title: String
    val icon: Drawable
    var fragment: Fragment? = null
        private set
    var intent: Intent? = null
        private set

    /**
     * The fragment and intent are set only here, because their setters are private.
     */
    constructor(title: String, icon: Drawable, fragment: Fragment? = null, intent: Intent? = null) {
        this.title = title
        this.icon = icon
        this.fragment = fragment
        this.intent = intent
    }
}
