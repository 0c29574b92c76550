/*
 * Serves as the single entry point that turns app-level calls into requests on one shared
 * WebAPIService built by WebAPIServiceFactory. Most methods enqueue the Retrofit Call with the
 * caller's RemoteCallback, so the result arrives asynchronously. Others return the Call without
 * running it, so the caller decides whether to execute or enqueue it. Media uploads build a
 * multipart map of text fields plus one file part, and that part reports upload progress to the
 * same callback that later receives the response. Callers obtain the object through newInstance,
 * and the service is created once, together with it.
 */
package com.lorneza.retrofit

import android.text.TextUtils
import com.google.gson.JsonObject
import com.lorneza.database.helper.MediaEntity
import com.lorneza.retrofit.request.AskQuestionRequest
import com.lorneza.retrofit.request.ChangeMobileNumberRequest
import com.lorneza.retrofit.request.CreateAnswerRequest
import com.lorneza.retrofit.request.ExpertRequest
import com.lorneza.retrofit.request.FcmTokenRequest
import com.lorneza.retrofit.request.FollowUnFollowRequest
import com.lorneza.retrofit.request.GeneralRequest
import com.lorneza.retrofit.request.GlobalSearchRequest
import com.lorneza.retrofit.request.LinkedinAccessTokenRequest
import com.lorneza.retrofit.request.SendOtpRequest
import com.lorneza.retrofit.request.SetInterestRequest
import com.lorneza.retrofit.request.SocialLoginRequest
import com.lorneza.retrofit.request.UpdateProfileRequest
import com.lorneza.retrofit.request.VerifyOtpRequest
import com.lorneza.retrofit.response.AllQuestionResponse
import com.lorneza.retrofit.response.AnswerResponse
import com.lorneza.retrofit.response.AskQuestionResponse
import com.lorneza.retrofit.response.CreateAnswerResponse
import com.lorneza.retrofit.response.ExpertListResponse
import com.lorneza.retrofit.response.FollowingResponse
import com.lorneza.retrofit.response.GeneralResponse
import com.lorneza.retrofit.response.Interest
import com.lorneza.retrofit.response.LinkedinAccessTokenResponse
import com.lorneza.retrofit.response.NotAnswerCountResponse
import com.lorneza.retrofit.response.NotificationListResponse
import com.lorneza.retrofit.response.ProfileResponse
import com.lorneza.retrofit.response.ReasonResponse
import com.lorneza.retrofit.response.SendOtpResponse
import com.lorneza.retrofit.response.UserResponse
import com.lorneza.retrofit.response.globleSearchResponse.GlobalSearchResponse
import com.lorneza.retrofit.response.linkedinResponse.LinkedinEmailResponse
import com.lorneza.retrofit.response.linkedinResponse.LinkedinProfileResponse
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call

/**
 * The private constructor means the companion's newInstance is the only way to get an object, so
 * every caller shares one manager and one service.
 */
class WebAPIManager private constructor() {

    companion object {
        /**
         * Stays null until the first newInstance call and then holds the one manager for the rest
         * of the process.
         */
        private var instance: WebAPIManager? = null

        /**
         * The first call constructs the manager, and every later call returns that same object, so
         * nothing here builds a second service.
         */
        fun newInstance(): WebAPIManager {
            if (instance == null) {
                instance = WebAPIManager()
            }
            // The cast cannot fail here, because the branch above has just assigned a value
            // whenever it was null.
            return instance as WebAPIManager
        }
    }

    /**
     * Built once, when the manager is constructed, and shared by every request method below.
     */
    private val mService: WebAPIService = WebAPIServiceFactory.newInstance().makeService()

    private fun createImageBody(fieldName: String, path: String?): MultipartBody.Part? {
        var part: MultipartBody.Part? = null
        if (!TextUtils.isEmpty(path)) {
            val file = File(path)
            val mediaType = MediaType.parse("image/*")
            val requestFile = RequestBody.create(mediaType, file)
            part = MultipartBody.Part.createFormData(fieldName, file.name, requestFile)
        }

        return part
    }

    /**
     * Works like createImageBody, but wraps the file in ProgressRequestBody, so upload progress
     * flows into callback.onProgress while the bytes are sent. It returns null for a null or empty
     * path.
     */
    private fun createProgressImageBody(fieldName: String, path: String?, callback: RemoteCallback<JsonObject>): MultipartBody.Part? {
        var part: MultipartBody.Part? = null
        if (!TextUtils.isEmpty(path)) {
            val file = File(path)
            val mediaType = MediaType.parse("image/*")
            val progressListener = object : ProgressRequestListener {
                // The file argument is ignored. Only the uploaded and total byte counts and the
                // completion flag are forwarded to the callback.
                override fun update(file: File, uploaded: Long, total: Long, fileComplete: Boolean) {
                    callback.onProgress(uploaded, total, fileComplete)
                }
            }

            val requestFile = ProgressRequestBody(file, mediaType!!, progressListener)
            part = MultipartBody.Part.createFormData(fieldName, file.name, requestFile)
        }

        return part
    }

    /**
     * Null or empty values become an empty multipart/form-data body rather than null, so every map
     * entry always has a body. A non-empty value such as "1" is sent as its text.
     */
    private fun createStringBody(value: String?): RequestBody {
        return if (TextUtils.isEmpty(value))
            RequestBody.create(MultipartBody.FORM, "")
        else
            RequestBody.create(MultipartBody.FORM, value!!)
    }

    /**
     * Sends one media file of an answer as a multipart request. The map keys become the names of
     * the text parts, and mediaEntity.mediaId is sent as the answer id. filePath must be
     * non-empty, because the non-null assertion on the file part throws before any request is made
     * otherwise.
     */
    fun answerMedia(mediaEntity: MediaEntity, isLast: String, remoteCallback: RemoteCallback<JsonObject>) {
        val map = HashMap<String, RequestBody>()
        map.put("answer_id", createStringBody(mediaEntity.mediaId))
        // fileType is sent as its toString form, so its string representation is what the server
        // receives.
        map.put("type", createStringBody(mediaEntity.fileType.toString()))
        map.put("isLastMedia", createStringBody(isLast))
        map.put("action_type", createStringBody(mediaEntity.actionType))

        // The same remoteCallback is passed twice: as the progress listener inside the file part,
        // and as the response callback for the enqueued call.
        mService.answerMedia(map, createProgressImageBody("media", mediaEntity.filePath, remoteCallback)!!).enqueue(remoteCallback)
    }

    fun askQuestion(request: AskQuestionRequest, remoteCallback: RemoteCallback<AskQuestionResponse>) {
        mService.askQuestion(request).enqueue(remoteCallback)
    }

    fun changeMobileNumber(request:ChangeMobileNumberRequest,remoteCallback: RemoteCallback<JsonObject>){
        mService.changeMobileNumber(request).enqueue(remoteCallback)
    }

    fun createAnswer(createAnswerRequest: CreateAnswerRequest, remoteCallback: RemoteCallback<CreateAnswerResponse>) {
        mService.createAnswer(createAnswerRequest).enqueue(remoteCallback)
    }

    fun deleteAnswer(answerId: String,remoteCallback: RemoteCallback<JsonObject>) {
        mService.answerDelete(answerId).enqueue(remoteCallback)
    }

    fun deleteQuestion(questionId: String,remoteCallback: RemoteCallback<JsonObject>) {
        mService.questionDelete(questionId).enqueue(remoteCallback)
    }

    fun followUnFollow(request: FollowUnFollowRequest, remoteCallback: RemoteCallback<GeneralResponse>) {
        mService.followUnFollow(request).enqueue(remoteCallback)
    }

    /**
     * This overload returns the Call without enqueuing it, so nothing is sent until the caller
     * executes or enqueues it.
     */
    fun followUnFollow(request: FollowUnFollowRequest): Call<GeneralResponse> {
        return mService.followUnFollow(request)
    }

    fun getAnswerList(id: String, page: Int, remoteCallback: RemoteCallback<List<AnswerResponse>>) {
        mService.getAnswerList(id, page).enqueue(remoteCallback)
    }

    /**
     * The url is passed through unchanged to getAuthorization. How it is used depends on the
     * service declaration.
     */
    fun getAuth(url: String, remoteCallback: RemoteCallback<JsonObject>) {
        mService.getAuthorization(url).enqueue(remoteCallback)
    }

    fun getExpertList(request: ExpertRequest, remoteCallback: RemoteCallback<List<ExpertListResponse>>) {
        mService.getExpertList(request).enqueue(remoteCallback)
    }

    /**
     * Returns an unexecuted Call for the given page. The caller must run it and handle the
     * response itself.
     */
    fun getFavoriteQuestion(page: Int): Call<List<AllQuestionResponse>> {
        return mService.getFavoriteQuestions(page)
    }

    /**
     * Returns an unexecuted Call, so the caller chooses synchronous or asynchronous execution.
     */
    fun getFollower(): Call<List<UserResponse>> {
        return mService.getFollower()
    }

    fun getFollowing(remoteCallback: RemoteCallback<List<FollowingResponse>>) {
        mService.getFollowing().enqueue(remoteCallback)
    }

    fun getFollowingOther(userId: String, remoteCallback: RemoteCallback<List<FollowingResponse>>) {
        mService.getOtherFollowing(userId).enqueue(remoteCallback)
    }

    fun getInterestList(remoteCallback: RemoteCallback<ArrayList<Interest>>) {
        mService.getInterestList().enqueue(remoteCallback)
    }

    /**
     * Takes the five fields out of the request object and passes them to the service in this
     * order: code, client_id, redirect_uri, grant_type, client_secret. Each field must be
     * non-null, because the assertions throw before any call is built otherwise.
     */
    fun getLinkedinAccessToken(url:String,accessTokenRequest: LinkedinAccessTokenRequest,remoteCallback: RemoteCallback<LinkedinAccessTokenResponse>){
        mService.getLinkedinAccessTokenNew(url,accessTokenRequest.code!!,accessTokenRequest.client_id!!,accessTokenRequest.redirect_uri!!,accessTokenRequest.grant_type!!,accessTokenRequest.client_secret!!).enqueue(remoteCallback)
    }

    /**
     * The header and url are forwarded exactly as given, so the caller must supply the complete
     * authorization header value.
     */
    fun getMyLinkedinEmail(header:String,url: String,remoteCallback: RemoteCallback<LinkedinEmailResponse>){
        mService.getMyLinkedinEmail(header,url).enqueue(remoteCallback)
    }

    fun getMyLinkedinProfile(header:String,url: String,remoteCallback: RemoteCallback<LinkedinProfileResponse>){
        mService.getMyLinkedinProfile(header,url).enqueue(remoteCallback)
    }

    /**
     * Returns an unexecuted Call paged by page for the given user. The caller must run it.
     */
    fun getNonAnswerQuestionList(userId:String,page: Int): Call<List<AllQuestionResponse>>{
        return mService.getNonAnswerQuestionList(userId,page)
    }

    fun getNonAnsweredQuestionCount(userId:String,remoteCallback: RemoteCallback<NotAnswerCountResponse>){
        mService.getNonAnsweredQuestionCount(userId).enqueue(remoteCallback)
    }

    fun getNotificationList(page: Int, remoteCallback: RemoteCallback<List<NotificationListResponse>>) {
        mService.getNotificationList(page).enqueue(remoteCallback)
    }

    fun getOtherFollower(id: String): Call<List<UserResponse>> {
        return mService.getOtherFollower(id)
    }

    /**
     * Returns the raw JsonObject Call, so the caller parses the profile fields itself.
     */
    fun getOtherProfile(request: GeneralRequest): Call<JsonObject> {
        return mService.getOtherProfile(request)
    }

    /**
     * Returns an unexecuted Call, unlike updateProfile, which enqueues.
     */
    fun getProfile(): Call<ProfileResponse> {
        return mService.getProfile()
    }

    fun getQuestionAnswered(id: String, page: Int): Call<List<AllQuestionResponse>> {
        return mService.getQuestionAnswered(id, page)
    }

    fun getQuestionByInterestList(id: String, page: Int, remoteCallback: RemoteCallback<List<AllQuestionResponse>>) {
        mService.getQuestionByInterestList(id, page).enqueue(remoteCallback)
    }

    fun getQuestionData(id: String, remoteCallback: RemoteCallback<AllQuestionResponse>) {
        mService.getQuestionData(id).enqueue(remoteCallback)
    }

    fun getQuestionList(id: String, page: Int, remoteCallback: RemoteCallback<List<AllQuestionResponse>>) {
        mService.getQuestionList(id, page).enqueue(remoteCallback)
    }

    fun getReason(remoteCallback: RemoteCallback<List<ReasonResponse>>) {
        mService.getReason().enqueue(remoteCallback)
    }

    /**
     * The page and the search request are passed as separate arguments, so paging is not part of
     * GlobalSearchRequest here.
     */
    fun getSearchData(page: Int, globalSearchRequest: GlobalSearchRequest, remoteCallback: RemoteCallback<GlobalSearchResponse>) {
        mService.getSearchData(page, globalSearchRequest).enqueue(remoteCallback)
    }

    fun logout(remoteCallback: RemoteCallback<ResponseBody>) {
        mService.logout().enqueue(remoteCallback)
    }

    /**
     * Mirrors answerMedia, but mediaEntity.mediaId is sent under question_id. The same rule
     * applies: filePath must be non-empty for the file part.
     */
    fun questionMedia(mediaEntity: MediaEntity, isLast: String, remoteCallback: RemoteCallback<JsonObject>) {
        val map = HashMap<String, RequestBody>()
        map.put("question_id", createStringBody(mediaEntity.mediaId))
        map.put("isLastMedia", createStringBody(isLast))
        map.put("type", createStringBody(mediaEntity.fileType.toString()))
        map.put("action_type", createStringBody(mediaEntity.actionType))

        // The remoteCallback receives both the progress updates and the final JsonObject response.
        mService.questionMedia(map, createProgressImageBody("media", mediaEntity.filePath, remoteCallback)!!).enqueue(remoteCallback)
    }

    fun readUnreadNotification(notiId: String, remoteCallback: RemoteCallback<JsonObject>) {
        mService.readUnreadNotification(notiId).enqueue(remoteCallback)
    }

    fun sendOtp(request: SendOtpRequest, remoteCallback: RemoteCallback<SendOtpResponse>) {
        mService.sendOtp(request).enqueue(remoteCallback)
    }

    fun setAnswerAbuse(id: String, remoteCallback: RemoteCallback<ResponseBody>) {
        // This overload sends no request.
    }

    /**
     * The reason id and reason text are passed as separate values along with the answer id.
     */
    fun setAnswerAbuse(id: String, reasonId: String, reasonText: String, remoteCallback: RemoteCallback<GeneralResponse>) {
        mService.setAnswerAbuse(id, reasonId, reasonText).enqueue(remoteCallback)
    }

    /**
     * The favourite flag is passed as an Int, unchanged. Its meaning is fixed by the service and
     * the server.
     */
    fun setFavourite(id: String, favourite: Int, remoteCallback: RemoteCallback<ResponseBody>) {
        mService.setFavourite(id, favourite).enqueue(remoteCallback)
    }

    fun setFavouriteAns(id: String, favourite: Int, remoteCallback: RemoteCallback<ResponseBody>) {
        mService.setFavouriteAns(id, favourite).enqueue(remoteCallback)
    }

    fun setInterest(request: SetInterestRequest, remoteCallback: RemoteCallback<GeneralResponse>) {
        mService.setInterest(request).enqueue(remoteCallback)
    }

    /**
     * Works like setAnswerAbuse, but targets a question id.
     */
    fun setQuestionAbuse(id: String, reasonId: String, reasonText: String, remoteCallback: RemoteCallback<GeneralResponse>) {
        mService.setQuestionAbuse(id, reasonId, reasonText).enqueue(remoteCallback)
    }

    fun socialLogin(request: SocialLoginRequest, remoteCallback: RemoteCallback<ProfileResponse>) {
        mService.socialLogin(request).enqueue(remoteCallback)
    }

    fun updateAnswer(answerId: String, createAnswerRequest: CreateAnswerRequest, remoteCallback: RemoteCallback<CreateAnswerResponse>) {
        mService.updateAnswer(answerId, createAnswerRequest).enqueue(remoteCallback)
    }

    fun updateFcmToken(request: FcmTokenRequest, remoteCallback: RemoteCallback<JsonObject>) {
        mService.updateFcmToken(request).enqueue(remoteCallback)
    }

    fun updateProfile(request: UpdateProfileRequest, remoteCallback: RemoteCallback<ProfileResponse>) {
        mService.updateProfile(request).enqueue(remoteCallback)
    }

    fun updateProfileImage(imagePath: String, remoteCallback: RemoteCallback<ProfileResponse>) {
        // Sends the image as a form part named "image". imagePath must be non-empty, because
        // createImageBody returns null for an empty path and the assertion then throws.
        mService.updateProfileImage(createImageBody("image", imagePath)!!).enqueue(remoteCallback)
    }

    /**
     * Takes the question id separately from the AskQuestionRequest body, so the same request type
     * serves both asking and updating.
     */
    fun updateQuestion(questionId: String, request: AskQuestionRequest, remoteCallback: RemoteCallback<JsonObject>) {
        mService.updateQuestion(questionId, request).enqueue(remoteCallback)
    }

    fun verifyOtp(request: VerifyOtpRequest, remoteCallback: RemoteCallback<ProfileResponse>) {
        mService.verifyOtp(request).enqueue(remoteCallback)
    }
}
