/*
 * Holds the process-wide application object, which is reachable statically once onCreate has run.
 * It keeps one lazily created question draft and one answer draft that screens share until
 * cleared. It also reports the activity count of the top task, and sends the stored FCM token when
 * a preference flag asks for it, clearing the flag only on success.
 */
package com.lorneza.ui

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import com.crashlytics.android.Crashlytics
import com.google.gson.JsonObject
import com.lorneza.retrofit.AnswerUpload
import com.lorneza.retrofit.QuestionUpload
import com.lorneza.retrofit.RemoteCallback
import com.lorneza.retrofit.WebAPIManager
import com.lorneza.retrofit.request.FcmTokenRequest
import com.lorneza.util2.PreferenceHelper
import io.fabric.sdk.android.Fabric

// The base context for the running application
class AppClass: Application() {

    companion object{
        private var instance: AppClass? = null

        /**
         * Casts the field set in onCreate, so calling this before onCreate throws.
         */
        fun getInstance(): AppClass {
            return instance as AppClass
        }
    }

    private var questionUploadValue: QuestionUpload? = null
    private var answerUploadValue: AnswerUpload? = null


    /**
     * The getter builds an empty QuestionUpload on first read or after clearQuestionUpload, so
     * callers never see null; answerUpload works the same way.
     */
    var questionUpload: QuestionUpload
        get() {
        if (questionUploadValue == null) {
            questionUploadValue = QuestionUpload()
        }
        return questionUploadValue!!
    }
        set(question) {
        questionUploadValue = question
    }
    fun clearQuestionUpload() {
        questionUploadValue = null
    }
    var answerUpload: AnswerUpload
        get() {
        if (answerUploadValue == null) {
            answerUploadValue = AnswerUpload()
        }
        return answerUploadValue!!
    }
        set(answer) {
        answerUploadValue = answer
    }
    fun clearAnswerUpload() {
        answerUploadValue = null
    }

    fun getTopTaskActivityCount(): Int {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only the first entry, the top task, is read.
        val taskInfo = am.getRunningTasks(10)
        return  taskInfo[0].numActivities
    }

    override fun onCreate() {
        super.onCreate()
        Fabric.with(this, Crashlytics())
        instance=this
    }

    fun uploadFcmTokenIfNeeded(){
        val isTokenUpdated=PreferenceHelper.getInstance().isFcmTokenUpdated
        // True means the token still needs uploading; a null flag makes the !! throw.
        if(isTokenUpdated!!){
            val fcmTokenRequest= FcmTokenRequest()
            fcmTokenRequest.setDevice_token(PreferenceHelper.getInstance().fcmToken.toString())
            WebAPIManager.newInstance().updateFcmToken(fcmTokenRequest, FcmTokenCallback())

        }
    }

    /**
     * Only onSuccess acts, so after any failure the flag stays true and the next
     * uploadFcmTokenIfNeeded call sends the token again.
     */
    class FcmTokenCallback:RemoteCallback<JsonObject>(){
        override fun onInternetFailed() {

        }

        override fun onFailed(throwable: Throwable) {

        }

        override fun onEmptyResponse() {
        }

        override fun onUnauthorized(throwable: Throwable) {
        }

        override fun onSuccess(body: JsonObject?) {
            handleResponse(body)
        }

        fun handleResponse(response: JsonObject?) {
            PreferenceHelper.getInstance().isFcmTokenUpdated = false
        }

    }



}
