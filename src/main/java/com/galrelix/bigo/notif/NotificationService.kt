/*
 * Handles incoming push messages. When the data map is non-empty and a user is logged in, it first
 * stores any non-empty "user" value through Auth. It then picks a custom layout from the "type"
 * key, fills in its text from other keys and posts it as a high-importance notification. The
 * contentView field carries the chosen layout from the type switch to the posting step. A "logout"
 * message signs out and ends the process instead, and new push tokens are handed to Auth.
 */
package com.galrelix.bigo.notif

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galrelix.bigo.auth.Auth
import com.galrelix.pprecharge.olive.R
import kotlin.random.Random

class NotificationService : FirebaseMessagingService() {

    /**
     * The builder and the channel created on API 26 and later both use this id, so the two must
     * match for the notification to land in that channel.
     */
    val channelId = "10001"
    /**
     * Only the branches of the type switch that go on to post assign this. It is lateinit, so
     * reading it unassigned throws, which is why posting checks isInitialized first.
     */
    lateinit var contentView : RemoteViews

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.w("RDATE",message.data.toString())

        // Messages with no data, or received while logged out, are dropped. The user update below
        // is skipped for them too.
        if(message.data !=null && message.data.size > 0 && Auth.isLoggedIn()){

            // An empty string counts as absent here, so only a non-empty payload replaces the
            // stored user.
            if(message.data.containsKey("user") && message.data.get("user") != null && message.data.get("user") != ""){
                Log.w("USER", "found")
                message.data["user"]?.let { Auth.saveUser(it) }
            }else{
                Log.w("USER","NOT")
            }

            // Only the five types below are handled. A missing "type" falls into else and returns.
            when(message.data["type"]){
                "recharge" -> {

                    val number = message.data["number"]
                    val status = message.data["status"]
                    val amount = message.data["amount"]
                    val refId = message.data["optr_txn_id"]
                    val operator = message.data["operator"]

                    // Statuses other than SUCCESS or FAILURE return at once, so no layout or
                    // notification is made for them. For example, status "PENDING" posts nothing.
                    if(status == "SUCCESS") {
                        contentView = RemoteViews(packageName,R.layout.recharge_success)
                    } else if(status == "FAILURE") {
                        contentView = RemoteViews(packageName,R.layout.recharge_failure)
                    } else { return }

                    // Missing keys show up as the text "null" through the string templates. For
                    // example, number 123, status SUCCESS and no amount give "123 SUCCESS null".
                    contentView.setTextViewText(R.id.message,"$number $status $amount")
                    contentView.setTextViewText(R.id.message2,"$operator $refId")

                }

                "fund" -> {
                    contentView = RemoteViews(packageName,R.layout.fund_noti)
                    val fromUser = message.data["from_user"]
                    val amount = message.data["amount"]
                    val fundMsg = message.data["message"]
                    contentView.setTextViewText(R.id.message,"Rs $amount $fundMsg from $fromUser")
                }

                "dth_util" -> {

                    val number = message.data["number"]
                    val status = message.data["status"]
                    // This branch is reached only when type is "dth_util", so the first text line
                    // always ends in "DTH_UTIL".
                    val type = message.data["type"]
                    val refId = message.data["optr_txn_id"]
                    val operator = message.data["operator"]

                   if(status == "SUCCESS") {
                       contentView = RemoteViews(packageName,R.layout.recharge_success)
                   } else if(status == "FAILURE") {
                       contentView = RemoteViews(packageName,R.layout.recharge_failure)
                   } else { return }

                    contentView.setTextViewText(R.id.message,"$number $status ${type?.toUpperCase()}")
                    contentView.setTextViewText(R.id.message2,"$operator $refId")

                }

                "general" -> {
                    contentView = RemoteViews(packageName,R.layout.fund_noti)
                    val msg = message.data["message"]
                    // toString turns a missing message into the text "null" instead of failing.
                    contentView.setTextViewText(R.id.message,msg.toString())

                }

                "logout" -> {
                    // The process is killed right after sign-out, so the posting code after the
                    // switch never runs for this type.
                    Auth.logout()
                    android.os.Process.killProcess(android.os.Process.myPid())
                }

                // Any other type has no content of its own, so nothing is posted for it.
                else -> return

            }

            if(::contentView.isInitialized) {
                //build the notification
                val builder = NotificationCompat.Builder(this,channelId)
                builder.setSmallIcon(R.drawable.icon_release)
                builder.setContent(contentView)

                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


                val notification = builder.build()
                // Auto-cancel removes the notification when it is tapped. The sound and vibration
                // defaults are OR'd into whatever the builder set.
                notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
                notification.defaults = notification.defaults or Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE

                // Channels exist only from API 26, so there the channel is registered under the
                // same id before notify is called.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    val channel = NotificationChannel(channelId,"BIGO_NOTI",NotificationManager.IMPORTANCE_HIGH)
                    channel.enableLights(true)
                    channel.lightColor = Color.RED
                    channel.enableVibration(true)
                    channel.vibrationPattern = longArrayOf(100,200,300,400,500,400,300,200,400)
                    builder.setChannelId(channelId)
                    manager.createNotificationChannel(channel)
                }

                // A random id from 0 up to 998 lets several notifications stay visible side by
                // side, since the upper bound 999 is exclusive.
                manager.notify(Random.nextInt(0, 999),notification)

            }else{
                Log.w("NOTI","not init")
            }

        }
    }



    /**
     * Called when the messaging token changes. The new token is stored through Auth and logged.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Auth.saveFcmToken(token)
        Log.w("FCM",token)
    }

}
