/*
 * Swaps fragments in an activity's container through delayed Handler posts and keeps one shared
 * stack-depth counter. replaceFragment first removes the visible fragment if it is of the same
 * class, then posts the replace-and-add-to-back-stack after addDelay milliseconds. The counter is
 * set to 1 on each add and lowered by one on each remove. Because the no-argument Handler binds to
 * the calling thread's Looper, calls must come from a thread that has one, usually the main
 * thread.
 */
package app.navigation

import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.galrelix.pprecharge.olive.R

object FragmentNavigator {

    private var stackDepth = 0

    fun replaceFragment(
        currentFragment: Fragment,
        activity: AppCompatActivity,
        containerId: Int,
        tag: String,
        addDelay: Long = 250L
    ) {
        val visibleFragment = activity.supportFragmentManager.findFragmentById(R.id.container)
        // Classes are compared by simple name only, so two classes with the same name in different
        // packages count as the same.
        if (visibleFragment != null && visibleFragment.javaClass.simpleName == currentFragment.javaClass.simpleName) {
            popFragmentDelayed(visibleFragment, activity, 1L)
            activity.supportFragmentManager.executePendingTransactions()
        }

        Handler().postDelayed({ addFragment(activity, containerId, currentFragment, tag) }, addDelay)
    }

    private fun addFragment(activity: AppCompatActivity, containerId: Int, fragment: Fragment, tag: String) {
        activity.supportFragmentManager.beginTransaction().apply {
            replace(containerId, fragment, tag)
            addToBackStack("") // unnamed back stack entry
            commit()
        }
        setStackDepth(1)
    }

    private fun removeFragment(activity: AppCompatActivity, fragment: Fragment) {
        activity.supportFragmentManager.beginTransaction().remove(fragment).commit()
        activity.supportFragmentManager.executePendingTransactions()
        setStackDepth(getStackDepth() - 1)
    }

    fun popFragmentDelayed(fragment: Fragment, activity: AppCompatActivity, delay: Long) {
        Handler().postDelayed({ removeFragment(activity, fragment) }, delay)
    }

    fun getStackDepth(): Int {
        return stackDepth
    }

    fun setStackDepth(stackDepth: Int) {
        this.stackDepth = stackDepth
    }
}
