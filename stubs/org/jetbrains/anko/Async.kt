// Stand-in for Anko commons (org.jetbrains.anko): doAsync and uiThread.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors

class AnkoAsyncContext<T>(val receiver: T)

private val asyncExecutor = Executors.newFixedThreadPool(4) { task ->
    Thread(task, "doAsync").apply { isDaemon = true }
}

// Runs task on a background thread; an exception it throws is logged, not rethrown.
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext(this)
    asyncExecutor.execute {
        try {
            context.task()
        } catch (e: Exception) {
            Log.e("doAsync", "Background task failed", e)
        }
    }
}

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    Handler(Looper.getMainLooper()).post { f(receiver) }
}
