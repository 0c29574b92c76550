package com.lorneza.ui

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import com.crashlytics.android.Crashlytics
import com.google.a.j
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
         * Valid only after onCreate has run; before that, instance is null and the cast throws.
         */
        fun getInstance(): AppClass {
            return instance as AppClass
        }
    }

    private var questionUpload: QuestionUpload? = null
    private var answerUpload: AnswerUpload? = null


    /**
     * Created lazily, the same object is returned until it is replaced or cleared. After a clear,
     * the next call starts a fresh one.
     */
    fun getQuestionUpload(): QuestionUpload {
        if (questionUpload == null) {
            questionUpload = QuestionUpload()
        }
        return questionUpload!!
    }
    fun setQuestionUpload(question: QuestionUpload) {
        questionUpload = question
    }
    fun clearQuestionUpload() {
        questionUpload = null
    }
    fun getAnswerUpload(): AnswerUpload {
        if (answerUpload == null) {
            answerUpload = AnswerUpload()
        }
        return answerUpload!!
    }
    fun setAnswerUpload(answer: AnswerUpload) {
        answerUpload = answer
    }
    fun clearAnswerUpload() {
        answerUpload = null
    }

    fun getTopTaskActivityCount(): Int {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val taskInfo = am.getRunningTasks(10)
        // Reads the first task returned; an empty list throws here.
        return  taskInfo[0].numActivities
    }

    override fun onCreate() {
        super.onCreate()
        Fabric.with(this, Crashlytics())
        instance=this
    }

    fun uploadFcmTokenIfNeeded(){
        val isTokenUpdated=PreferenceHelper.getInstance().isFcmTokenUpdated()
        // A true flag means the stored token still has to be sent; a null flag throws here.
        if(isTokenUpdated!!){
            val fcmTokenRequest= FcmTokenRequest()
            fcmTokenRequest.setDevice_token(PreferenceHelper.getInstance().getFcmToken().toString())
            WebAPIManager.newInstance().updateFcmToken(fcmTokenRequest, FcmTokenCallback())

        }
    }

    class FcmTokenCallback:RemoteCallback(){
        override fun onInternetFailed() {

        }

        override fun onFailed(throwable: Throwable) {

        }

        override fun onEmptyResponse() {
        }

        override fun onUnauthorized(throwable: Throwable) {
        }

        override fun onSuccess(o: Any?) {
            handleResponse(o as j?)
        }

        fun handleResponse(response: j?) {
            // The flag is cleared only on success, so every failure path leaves it set and the
            // next call sends the token again.
            PreferenceHelper.getInstance().setFcmTokenUpdated(false)
        }

    }



}
