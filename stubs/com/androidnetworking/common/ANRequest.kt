// Stand-in for Fast Android Networking (com.androidnetworking.common.ANRequest): runs a request over HttpURLConnection.
package com.androidnetworking.common

import android.os.Handler
import android.os.Looper
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class ANRequest internal constructor(
    private val method: String,
    private val url: String,
    private val headers: Map<String, String>,
    private val body: Map<String, String>?
) {
    // The request runs on a background thread; the listener is called on the main thread.
    fun getAsJSONObject(listener: JSONObjectRequestListener) {
        val startGeneration = generation.get()
        executor.execute {
            val result = execute()
            Handler(Looper.getMainLooper()).post {
                if (startGeneration == generation.get()) {
                    if (result is JSONObject) listener.onResponse(result) else listener.onError(result as ANError)
                }
            }
        }
    }

    private fun execute(): Any {
        val text: String?
        val code: Int
        try {
            // Sends the request through HttpURLConnection with fixed 15-second timeouts, where the
            // library uses OkHttp.
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                val form = body.entries.joinToString("&") {
                    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
                }
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                connection.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            }
            code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
            connection.disconnect()
        } catch (e: Exception) {
            return ANError(null, "connectionError")
        }
        // Only the reply body and a detail string reach the listener, while the library's ANError
        // also gives the HTTP status code through getErrorCode.
        if (code !in 200..299) return ANError(text, "responseFromServerError")
        return try {
            JSONObject(text ?: "")
        } catch (e: JSONException) {
            ANError(text, "parseError")
        }
    }

    class PostRequestBuilder(private val url: String) {
        private val headers = LinkedHashMap<String, String>()
        private val body = LinkedHashMap<String, String>()

        fun addBodyParameter(params: Map<String, String>) = apply { body.putAll(params) }

        fun addHeaders(name: String, value: String?) = apply { if (value != null) headers[name] = value }

        /**
         * The priority is ignored, so queued requests run in submission order on four threads,
         * while the library uses it to order its queue.
         */
        fun setPriority(priority: Priority) = this

        fun build() = ANRequest("POST", url, headers, body)
    }

    class GetRequestBuilder(private val url: String) {
        private val headers = LinkedHashMap<String, String>()

        fun addHeaders(name: String, value: String?) = apply { if (value != null) headers[name] = value }

        fun setPriority(priority: Priority) = this

        fun build() = ANRequest("GET", url, headers, null)
    }

    internal companion object {
        val generation = AtomicInteger()
        private val executor = Executors.newFixedThreadPool(4) { task ->
            Thread(task, "ANRequest").apply { isDaemon = true }
        }
    }
}
