/*
 * Builds and posts one high-priority system notification that opens the given intent as an
 * activity when tapped. Callers fill in the nested Builder, whose build passes its values to the
 * constructor, and then call show. show fills in defaults, assembles the NotificationCompat
 * notification, makes sure the channel exists and posts the result under the notification id. The
 * channel id and the builder's channel argument both come from the app name string, which keeps
 * the two matched.
 */
package com.e.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.app.NotificationCompat
import android.text.TextUtils
import com.lorneza.R
import java.util.Random

class NotificationHelper(context: Context, private var title: String?, private val description: String, private val intent: Intent?, private var notificationId: Int) {

    /**
     * Holds the application context taken in init, so a pending notification does not keep an
     * activity alive.
     */
    private val context: Context

    init {
        this.context = context.applicationContext
    }

    private fun getIcon(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            R.mipmap.ic_launcher
        else
            R.mipmap.ic_launcher
    }

    /**
     * From Android O on, a notification needs a channel. This one uses the app name as its id,
     * name and description. Because the channel sound is null, the builder's sound is not played
     * there. Below O nothing happens here.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val CHANNEL_ID = context.getString(R.string.app_name)
            val CHANNEL_NAME = context.getString(R.string.app_name)
            val CHANNEL_DESC = context.getString(R.string.app_name)
            var notificationChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.setDescription(CHANNEL_DESC)
            notificationChannel.setSound(null, null)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }


    fun show() {

        // An empty description stops show at once, so nothing is posted and no channel is created.
        if (TextUtils.isEmpty(description)) return

        // No id given: pick a random one
        if (notificationId == 0) {
            notificationId = Random().nextInt(1000) + Integer.MAX_VALUE
        }

        // A null or empty title falls back to the app name.
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.app_name)
        }

        val isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        val icon = BitmapFactory.decodeResource(context.resources,
                R.mipmap.ic_launcher)

        val builder = NotificationCompat.Builder(context, context.getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(title)
                .setContentText(description)
                .setLargeIcon(icon)
                .setSmallIcon(getIcon())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(description))


        // A null intent throws here. NEW_TASK lets the activity start from the application
        // context, which is not an activity. CLEAR_TOP clears the activities above an existing
        // instance of the target.
        intent!!.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Using the notification id as the request code gives each id its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same id.
        builder.setContentIntent(
                PendingIntent.getActivity(
                        context,
                        notificationId,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT)
        )
        // From Lollipop on, ic_notification replaces the small icon set in the builder chain.
        if (isLollipop) {
            builder.setSmallIcon(R.drawable.ic_notification)
        }

        val notification = builder.build()
        // The channel is created before notify, so on O and later the notification is posted into
        // a channel that already exists.
        createNotificationChannel()
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        val notificationManager = NotificationManagerCompat.from(context)
        // Posting again with the same id replaces the notification already shown under that id.
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Collects the values for NotificationHelper. setDescription must be called before build,
     * because the description!! there throws otherwise.
     */
    class Builder(private val context: Context) {
        private var icon: Int = 0
        private var title: String? = null
        private var description: String? = null
        private var intent: Intent? = null

        fun setIcon(icon: Int): Builder {
            this.icon = icon
            return this
        }

        fun setIntent(notificationIntent: Intent): Builder {
            intent = notificationIntent
            return this
        }

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun build(): NotificationHelper {
            return NotificationHelper(context, title, description!!, intent, icon)
        }

        fun setDescription(desc: String): Builder {
            description = desc
            return this
        }
    }

    companion object {

        private val TAG = NotificationHelper::class.java.simpleName
    }


}
