/*
 * Runs as a foreground service that uploads media rows stored in the local database one at a time,
 * showing progress in a single notification. A start command loads the rows through
 * LoadMediaListTask and adds new ones to mediaQueue. It then starts a chain: uploadMedia takes one
 * row, marks it as uploading and sends it to the question or answer endpoint, and each success
 * deletes the row and calls uploadMedia for the next. takenIds records the rows the running chain
 * has taken and also serves as the flag that a chain is active. Any failure, an empty queue or a
 * lost network ends the chain through stopUpload.
 */
package com.lorneza.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import com.google.gson.JsonObject
import com.lorneza.R
import com.lorneza.database.ResultCallback
import com.lorneza.database.helper.DatabaseHelper
import com.lorneza.database.helper.MediaEntity
import com.lorneza.database.tasks.LoadMediaListTask
import com.lorneza.retrofit.RemoteCallback
import com.lorneza.retrofit.WebAPIManager
import com.lorneza.util2.NetworkUtils
import java.util.concurrent.LinkedBlockingQueue

class MediaUploadService : Service() {
    companion object {
        const val ACTION_START_MEDIA_UPLOAD = "ACTION_START_MEDIA_UPLOAD"
        const val ACTION_STOP_MEDIA_UPLOAD = "ACTION_STOP_MEDIA_UPLOAD"

        private val TAG = MediaUploadService::class.java.simpleName

        /**
         * startForegroundService obliges the service to call startForeground soon after on Android
         * O and later, which onCreate does.
         */
        fun startMediaUpload(context: Context) {
            val intent = Intent(context, MediaUploadService::class.java)
            intent.action = ACTION_START_MEDIA_UPLOAD
            ContextCompat.startForegroundService(context, intent)
        }
    }

    /**
     * Kept so stopUpload can cancel a database load; replaced on every start command.
     */
    private var uploadTask: LoadMediaListTask? = null
    /**
     * Unbounded, so any number of pending rows can be queued.
     */
    private val mediaQueue = LinkedBlockingQueue<MediaEntity>()
    // Ids of the rows this run has taken from the queue; empty while no upload chain runs.
    private val takenIds = HashSet<Int>()

    override fun onCreate() {
        super.onCreate()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
            val notification = NotificationCompat.Builder(this, "Upload Media").build()
            // Notification id 101 is shared by every notification method here, so each one
            // replaces or removes this same notification.
            startForeground(101, notification)
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    // start or stop uploading the question and answer media stored in the database
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action matches neither branch and does nothing.
        when(intent?.action) {
            ACTION_START_MEDIA_UPLOAD -> startUpload()
            ACTION_STOP_MEDIA_UPLOAD -> stopUpload()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun showForegroundNotification(msg: String) {
        val channelName = getString(R.string.app_name)
        // The channel is registered again here, so this method does not rely on onCreate having
        // done it first.
        createNotificationChannel()
        val builder = NotificationCompat.Builder(this, "Upload Media")
                .setContentTitle(channelName)
                .setContentText(msg)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                .setAutoCancel(true)

        // notificationId is a unique int for each notification that you must define
        startForeground(101, builder.build())
    }

    // update notification message
    private fun notifyProgress(msg: String) {
        val channelName = getString(R.string.app_name)
        val builder = NotificationCompat.Builder(this, "Upload Media")
                .setContentTitle(channelName)
                .setContentText(msg)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                .setAutoCancel(true)

        // notify with the same id 101 updates the text of the foreground notification without
        // calling startForeground again.
        with(NotificationManagerCompat.from(this)) {
            // notificationId is a unique int for each notification that you must define
            notify(101, builder.build())
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val description = getString(R.string.app_name)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("Upload Media", name, importance)
            channel.description = description
            // With no sound set, progress updates on this channel stay silent at default
            // importance.
            channel.setSound(null, null)

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    // remove the upload notification and leave the foreground state
    private fun cancelNotification() {
        with(NotificationManagerCompat.from(this)) {
            cancel(101)
        }
        // Passing true also removes the notification when leaving the foreground state.
        stopForeground(true)
    }

    // stop the service and upload task
    private fun stopUpload() {
        cancelNotification()
        // uploadTask is null until the first start command, and the safe call skips it then.
        uploadTask?.cancel(true)
        // Once takenIds is empty, the next start command's load begins a new chain instead of
        // assuming one is running.
        takenIds.clear()
        stopSelf()
    }

    // start upload
    private fun startUpload() {
        showForegroundNotification("Uploading media")

        // get the media files from database and upload
        uploadTask = LoadMediaListTask(this, object : ResultCallback<List<MediaEntity>> {
            override fun onSuccess(result: List<MediaEntity>?) {
                Log.v("MediaUploadService", "onSuccess - ${result?.size}")
                if (result != null && result.size > 0) {
                    for(media in result) {
                        Log.v(TAG, "${media.filePath}, ${media.id}, ${media.fileType}")
                        // A row already queued, or taken by this run, is not queued twice when a
                        // later start command loads it again.
                        if (!mediaQueue.contains(media) && !takenIds.contains(media.id)) {
                            mediaQueue.add(media)
                        }
                    }
                    // Starts a single sequential chain unless one runs already. Each successful
                    // upload calls uploadMedia again for the next item.
                    if (takenIds.isEmpty()) uploadMedia()
                } else if (takenIds.isEmpty()) stopUpload()
            }
            // A failed database load stops the whole service, including any running chain.
            override fun onError(error: Throwable) {
                Log.e(TAG, error.message)
                stopUpload()
            }
        })

        uploadTask?.execute()
    }

    // upload the next media from the queue
    private fun uploadMedia() {
        // without network the queue is dropped and the service stops
        if (!NetworkUtils.getInstance().isNetworkAvailable()) {
            // The queued rows are dropped from memory only; they stay in the database.
            mediaQueue.clear()
            stopUpload()
            return
        }

        // take blocks on an empty queue, so the size check comes first.
        if (mediaQueue.size == 0) {
            stopUpload()
            return
        }

        Log.v("MediaUploadService", "uploadMedia - ${mediaQueue.size}")
        val media = mediaQueue.take()
        // Adding the id makes takenIds non-empty, which startUpload's callback treats as a running
        // chain.
        takenIds.add(media.id)
        Log.e(TAG, "Uploading: ${media.filePath}")
        media.isUploading = true
        // The uploading flag is written back to the database before the request starts.
        DatabaseOperationIntentService.companion.startUpdate(this, media)
        // uploadType 1 goes to the question endpoint and 2 to the answer endpoint.
        if (media.uploadType == 1) {
            uploadQuestionMedia(media)
        } else if (media.uploadType == 2) {
            uploadAnswerMedia(media)
        }
    }

    private fun uploadQuestionMedia(media: MediaEntity) {
        Log.v("MediaUploadService", "uploadQuestionMedia - ${media.filePath}")
        var isLast : String
        val dbHelper = DatabaseHelper.getInstance(this)
        // The !! operators throw if mediaId or actionType is null, before any request is made.
        val remaining = dbHelper.getDatabase().mediaDao().countMatching(media.uploadType, media.mediaId!!, media.actionType!!)
        Log.v("MediaUploadService", "remainingCount - ${remaining}")
        // A count of exactly 1 sends isLast "1"; any other count, including 0, sends "0". The row
        // being sent is deleted only after its upload succeeds.
        if (remaining == 1) {
            isLast = "1"
        } else {
            isLast = "0"
        }

        WebAPIManager.newInstance().questionMedia(media, isLast, object : RemoteCallback<JsonObject>() {
            override fun onSuccess(res: JsonObject) {
                Log.v("MediaUploadService", " uploadQuestionMedia onSuccess -"+media.filePath)
                // Deleting the row before calling uploadMedia keeps later counts for the same
                // mediaId and actionType from including it.
                DatabaseHelper.getInstance(this@MediaUploadService).getDatabase().mediaDao().delete(media)
                uploadMedia()
            }

            override fun onFailed(throwable: Throwable) {
                Log.v("MediaUploadService", " uploadQuestionMedia onFailed -"+media.filePath)
                Log.e(TAG, throwable.message)
                // On any failure the row is not deleted; it is written back with isUploading false
                // and the service stops.
                media.isUploading = false
                DatabaseOperationIntentService.companion.startUpdate(this@MediaUploadService, media)
                stopUpload()
            }

            override fun onUnauthorized(throwable: Throwable) {
                Log.v("MediaUploadService", " uploadQuestionMedia onUnauthorized -"+media.filePath)
                Log.e(TAG, throwable.message)
                media.isUploading = false
                DatabaseOperationIntentService.companion.startUpdate(this@MediaUploadService, media)
                stopUpload()
            }

            override fun onEmptyResponse() {
                Log.e(TAG, "No Data")
                media.isUploading = false
                DatabaseOperationIntentService.companion.startUpdate(this@MediaUploadService, media)
                stopUpload()
            }

            override fun onInternetFailed() {
                Log.e(TAG, "No Internet")
                media.isUploading = false
                DatabaseOperationIntentService.companion.startUpdate(this@MediaUploadService, media)
                stopUpload()
            }

            override fun onProgress(progress: Long, total: Long, done: Boolean) {
                // Integer division truncates; progress 512 of total 2048 gives 51200 / 2048 = 25,
                // shown as "Uploading 25%: ".
                val percentage = progress * 100 / total
                val msg = "Uploading %d%%: ".format(percentage)
                notifyProgress(msg)
                Log.e(TAG, "Uploading %d%%: ".format(percentage))
            }
        })
    }

    /**
     * Uses the same count, delete and failure handling as uploadQuestionMedia, but sends to the
     * answer endpoint and labels progress as an answer.
     */
    private fun uploadAnswerMedia(media: MediaEntity) {
        var isLast : String
        val dbHelper = DatabaseHelper.getInstance(this)
        val remaining = dbHelper.getDatabase().mediaDao().countMatching(media.uploadType, media.mediaId!!, media.actionType!!)
        if (remaining == 1) {
            isLast = "1"
        } else {
            isLast = "0"
        }

        WebAPIManager.newInstance().answerMedia(media, isLast, object : RemoteCallback<JsonObject>() {
            override fun onSuccess(res: JsonObject) {
                Log.e(TAG, "onSuccess: $res")
                // The row is deleted before the next row is taken, so the chain moves on one row
                // at a time.
                DatabaseHelper.getInstance(this@MediaUploadService).getDatabase().mediaDao().delete(media)
                uploadMedia()
            }

            override fun onFailed(throwable: Throwable) {
                Log.e(TAG, throwable.message)
                media.isUploading = false
                DatabaseOperationIntentService.companion.startUpdate(this@MediaUploadService, media)
                stopUpload()
            }

            override fun onUnauthorized(throwable: Throwable) {
                Log.e(TAG, throwable.message)
                media.isUploading = false
                DatabaseOperationIntentService.companion.startUpdate(this@MediaUploadService, media)
                stopUpload()
            }

            override fun onEmptyResponse() {
                Log.e(TAG, "No Data")
                media.isUploading = false
                DatabaseOperationIntentService.companion.startUpdate(this@MediaUploadService, media)
                stopUpload()
            }

            override fun onInternetFailed() {
                Log.e(TAG, "No Internet")
                media.isUploading = false
                DatabaseOperationIntentService.companion.startUpdate(this@MediaUploadService, media)
                stopUpload()
            }

            override fun onProgress(progress: Long, total: Long, done: Boolean) {
                // Example: progress 300 of total 1200 gives 30000 / 1200 = 25, shown as "Uploading
                // answer 25%: ".
                val percentage = progress * 100 / total
                val msg = "Uploading answer %d%%: ".format(percentage)
                notifyProgress(msg)
                Log.e(TAG, "Uploading answer %d%%: ".format(percentage))
            }
        })
    }
}
