package com.galrelix.bigo.auth

import android.content.Context
import android.content.SharedPreferences
import com.galrelix.bigo.auth.model.User
import com.google.gson.Gson
import org.json.JSONArray

/**
 * The session store: the logged-in user's JSON as the server sends it, the operator and circle
 * lists of the login and dashboard replies, and the FCM token, kept in the app's SharedPreferences.
 */
object Auth {

    /** The application context, set by the Application class. */
    var context: Context? = null

    private val prefs: SharedPreferences
        get() = context!!.getSharedPreferences("auth", Context.MODE_PRIVATE)

    fun currentUser(): User? =
        prefs.getString("user", null)?.let { Gson().fromJson(it, User::class.java) }

    fun saveUser(userJson: String) {
        prefs.edit().putString("user", userJson).apply()
    }

    fun saveUser(userJson: String, news: String) {
        prefs.edit().putString("user", userJson).putString("news", news).apply()
    }

    fun isLoggedIn(): Boolean = prefs.contains("user")

    fun logout() {
        prefs.edit().remove("user").apply()
    }

    fun savePrepaid(json: String) = save("prepaid", json)
    fun savePostpaid(json: String) = save("postpaid", json)
    fun saveDth(json: String) = save("dth", json)
    fun saveEb(json: String) = save("eb", json)
    fun saveCircle(json: String) = save("circle", json)
    fun saveService(json: String) = save("service", json)
    fun savePrivilege(json: String) = save("privilege", json)

    fun prepaidOperators(): JSONArray = list("prepaid")
    fun postpaidOperators(): JSONArray = list("postpaid")
    fun dthOperators(): JSONArray = list("dth")
    fun circles(): JSONArray = list("circle")

    /** The electricity board operators. */
    fun operators(): JSONArray = list("eb")

    fun saveFcmToken(token: String) = save("fcm_token", token)

    fun getFcmToken(): String = prefs.getString("fcm_token", "") ?: ""

    /** The app's versionCode from the manifest. */
    @Suppress("DEPRECATION")
    fun getVersion(): Int = context!!.packageManager.getPackageInfo(context!!.packageName, 0).versionCode

    private fun save(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    private fun list(key: String): JSONArray = JSONArray(prefs.getString(key, null) ?: "[]")
}
