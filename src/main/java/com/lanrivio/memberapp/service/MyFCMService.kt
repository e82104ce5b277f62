/*
 * Receives Firebase Cloud Messaging pushes and turns each data payload into a FirebaseMessage that
 * is both broadcast inside the app and shown as a system notification. onMessageReceived builds
 * the message, sends a broadcast limited to this package whose category is the message's
 * click_action, then posts a notification whose tap opens MainActivity with the message fields as
 * extras. Receivers subscribe through getBroadcastFilter and read the parcelable stored under
 * EXTRA_DATA. parseFiremsg rebuilds a message from an intent written by formatFiremsg. The
 * companion pushNotification repeats the notification path for callers that hold only a Context,
 * posting to the same channel id.
 */
package com.lanrivio.memberapp.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.features.main.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MyFCMService : FirebaseMessagingService() {
    private val TAG: String by lazy {
        javaClass.simpleName
    }

    /**
     * Each actionValue is compared against the click_action of incoming data payloads, because it
     * becomes an intent category on both the broadcast and the filter side.
     */
    enum class Action(val actionValue: String) {
        General("0"),
        Member("1"),
        Point("2"),
        ETicket("3"),
        Marketing("4"),
        ETicketExchange("5"),
        OrderCreated("6"),
        OrderCancel("7")
    }

    /**
     * Carries the five data-payload fields between the service, broadcast receivers and the
     * launched activity; Parcelable lets it travel as a single extra under EXTRA_DATA.
     */
    data class FirebaseMessage(
        val from: String,
        val title: String,
        val body: String,
        val click_action: String,
        val tag: String?
    ) : Parcelable {
        /**
         * Reads fields in exactly the order writeToParcel writes them; any null read, including a
         * null tag, becomes an empty string.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString()
                ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: ""
        ) {
        }

        /**
         * The write order here must stay in step with the parcel constructor, or fields would land
         * in the wrong properties.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(from)
            parcel.writeString(title)
            parcel.writeString(body)
            parcel.writeString(click_action)
            parcel.writeString(tag)
        }

        /**
         * Returns 0 because no file descriptors are written into the parcel.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Named CREATOR so the Android Parcelable machinery can find it when unparceling
         * EXTRA_DATA.
         */
        companion object CREATOR : Parcelable.Creator<FirebaseMessage> {
            override fun createFromParcel(parcel: Parcel): FirebaseMessage {
                return FirebaseMessage(parcel)
            }

            override fun newArray(size: Int): Array<FirebaseMessage?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The refreshed token is only logged here, not stored or sent anywhere.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "onNewToken: $token")
    }

    /**
     * Only data payloads produce a broadcast and a notification; a notification-only payload
     * reaches just the logging at the end.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        Log.d(TAG, "onMessageReceived: " + message.from)

        if (message.data.isNotEmpty()) {
            val firebase_msg = FirebaseMessage(
                message.from ?: "",
                message.data[KEY_TITLE] ?: "",
                message.data[KEY_BODY] ?: "",
                message.data[KEY_CLICK_ACTION] ?: "",
                message.data[KEY_TAG] ?: ""
            )

            // setPackage keeps the broadcast inside this app, so only its own receivers registered
            // with getBroadcastFilter get it.
            val broadcast_intent = Intent(ACTION)
            broadcast_intent.setPackage(packageName)
            // A filter matches only when this category is one it lists, so a receiver built for
            // Action.Point sees only messages whose click_action is "2".
            broadcast_intent.addCategory(firebase_msg.click_action)
            broadcast_intent.putExtra(EXTRA_DATA, firebase_msg)
            this.sendBroadcast(broadcast_intent)

            pushNotification(firebase_msg)

            for ((key, value) in message.data) {
                Log.d(TAG, "onMessageReceived: key is $key, value is $value")
            }
        }

        // Fields of the notification payload are logged but never shown or forwarded.
        message.notification?.apply {
            Log.d(TAG, "onMessageReceived: notification title is $title")
            Log.d(TAG, "onMessageReceived: notification body is $body")
            Log.d(TAG, "onMessageReceived: notification icon is $icon")
            Log.d(TAG, "onMessageReceived: notification action is $clickAction")
        }
    }

    /**
     * Built on first use; on Android O and later it also creates the channel that every
     * notification from this service posts to.
     */
    private val mNotificationManager: NotificationManager by lazy {
        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(
                getString(R.string.channel_id),
                "lanrivio",
                NotificationManager.IMPORTANCE_HIGH
            )
                .apply {
                    description = "lanrivio"
                    enableLights(true)
                    lightColor = this@MyFCMService.getColor(R.color.colorAppTheme)
                }
                .also(mNotificationManager::createNotificationChannel)
        }
        mNotificationManager
    }

    private fun pushNotification(message: FirebaseMessage) {

        // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity instance get the intent instead
        // of a new one stacking on top; the message fields ride along as extras.
        val intent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

            formatFiremsg(this, message)
        }

        // For 15 March, hour 14, second 05 and 7 ms the pattern gives "0315140507", which toLong
        // turns into 315140507; the month's leading zero is dropped and minutes are not part of
        // the stamp.
        val now = SimpleDateFormat("MMddHHssSS", Locale.getDefault()).format(Date())
        // Milliseconds can add a third digit, so the stamp may not fit an Int directly
        val id = now.toLong().toInt()

        // From Android 12 the system requires a mutability flag, so IMMUTABLE is chosen there;
        // older versions get ONE_SHOT, so the intent can be sent only once.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            /* Use PendingIntent.FLAG_IMMUTABLE to fit Android SDK 31 (Android 12)
             *
             * It is against security best practices to create mutable PendingIntent, where this behavior
             * may be exploited. Use PendingIntent.FLAG_IMMUTABLE, although note that it may break some
             * functionality.
             */
            PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_ONE_SHOT
        }

        // The stamp doubles as request code, so notifications with different stamps get separate
        // PendingIntents rather than overwriting one another's extras.
        val pendingIntent = PendingIntent.getActivity(
            this,
            id,
            intent,
            flag
        )

        // On Android O and later the channel's high importance outweighs this default priority;
        // setGroup uses the channel id as group key, so the system can bundle these notifications
        // together.
        val notification = NotificationCompat.Builder(this, getString(R.string.channel_id))
            .setSmallIcon(R.drawable.ic_notify_white)
            .setColor(getColor(R.color.colorAppTheme))
            .setContentTitle(message.title)
            .setContentText(message.body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setGroup(getString(R.string.channel_id))
            .build()

        // The same stamp is the notification id; a later post with an equal id replaces the
        // earlier one.
        mNotificationManager.notify(id, notification)
    }

    companion object {
        private const val ACTION = "com.lanrivio.memberapp.firebase"
        const val EXTRA_DATA = "EXTRA_DATA"

        private const val KEY_FROM = "from"
        private const val KEY_TITLE = "title"
        private const val KEY_BODY = "body"
        private const val KEY_CLICK_ACTION = "click_action"
        private const val KEY_TAG = "tag"

        /**
         * Builds a filter for the shared broadcast action plus one category per given Action;
         * passing no actions adds no categories.
         */
        fun getBroadcastFilter(vararg clickActionType: Action): IntentFilter {
            val intentFilter = IntentFilter()
            intentFilter.addAction(ACTION)
            clickActionType.forEach {
                intentFilter.addCategory(it.actionValue)
            }
            return intentFilter
        }

        /**
         * Writes each field under its own key, so parseFiremsg can later read them back from a
         * launch intent.
         */
        fun formatFiremsg(i: Intent, msg: FirebaseMessage) {
            i.apply {
                putExtra(KEY_FROM, msg.from)
                putExtra(KEY_TITLE, msg.title)
                putExtra(KEY_BODY, msg.body)
                putExtra(KEY_CLICK_ACTION, msg.click_action)
                putExtra(KEY_TAG, msg.tag)
            }
        }

        /**
         * Returns null unless all five keys are present; a key that formatFiremsg wrote with a
         * null tag still counts as present and is read back as an empty string.
         */
        fun parseFiremsg(i: Intent): FirebaseMessage? {
            i.apply {
                if (!hasExtra(KEY_FROM)) return null
                if (!hasExtra(KEY_TITLE)) return null
                if (!hasExtra(KEY_BODY)) return null
                if (!hasExtra(KEY_CLICK_ACTION)) return null
                if (!hasExtra(KEY_TAG)) return null

                return FirebaseMessage(
                    getStringExtra(KEY_FROM) ?: "",
                    getStringExtra(KEY_TITLE) ?: "",
                    getStringExtra(KEY_BODY) ?: "",
                    getStringExtra(KEY_CLICK_ACTION) ?: "",
                    getStringExtra(KEY_TAG) ?: ""
                )
            }
        }

        /**
         * Mirrors the instance pushNotification for callers holding only a Context, using the same
         * channel id, stamp-based id and PendingIntent flags.
         */
        fun pushNotification(context: Context, message: FirebaseMessage?) {
            // With a null message a fixed marketing notice is posted, with click_action "4" and
            // tag "272".
            val notifyMessage = message ?: FirebaseMessage(
                "", "AUTO NOTIFY", "自動通知",
                Action.Marketing.actionValue, "272"
            )

            // A local Lazy: the manager and channel are created only when value is read at the
            // final notify call.
            val mNotificationManager = lazy {
                val mNotificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel(
                        context.getString(R.string.channel_id),
                        "lanrivio",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                        .apply {
                            description = "lanrivio"
                            enableLights(true)
                            lightColor = context.getColor(R.color.colorAppTheme)
                        }
                        .also(mNotificationManager::createNotificationChannel)
                }
                mNotificationManager
            }

            val intent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

                formatFiremsg(this, notifyMessage)
            }

            val now = SimpleDateFormat("MMddHHssSS", Locale.getDefault()).format(Date())
            // Milliseconds can add a third digit, so the stamp may not fit an Int directly
            val id = now.toLong().toInt()

            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                /* Use PendingIntent.FLAG_IMMUTABLE to fit Android SDK 31 (Android 12)
                 *
                 * It is against security best practices to create mutable PendingIntent, where this behavior
                 * may be exploited. Use PendingIntent.FLAG_IMMUTABLE, although note that it may break some
                 * functionality.
                 */
                PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_ONE_SHOT
            }

            val pendingIntent = PendingIntent.getActivity(
                context,
                id,
                intent,
                flag
            )

            val notification =
                NotificationCompat.Builder(context, context.getString(R.string.channel_id))
                    .setSmallIcon(R.drawable.ic_notify_white)
                    .setColor(context.getColor(R.color.colorAppTheme))
                    .setContentTitle(notifyMessage.title)
                    .setContentText(notifyMessage.body)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setGroup(context.getString(R.string.channel_id))
                    .build()

            // Reading value runs the lazy block, so on Android O and later the channel exists
            // before the notification is posted.
            mNotificationManager.value.notify(id, notification)
        }
    }
}
