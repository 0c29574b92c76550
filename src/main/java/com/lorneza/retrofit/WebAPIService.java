/*
 * Declares the HTTP endpoints the client calls, as a Retrofit interface. A Retrofit instance turns
 * each method into a Call, and the reply body is parsed into the named type. Callers supply the
 * request data in one of several forms: a request object from the request package as a JSON body,
 * form fields, multipart parts, path segments or a page query. They then execute or enqueue the
 * returned Call. Paths are relative and resolve against that instance's base URL, except in the
 * four @Url methods, which take a full address on each call.
 */
package com.lorneza.retrofit;

import com.google.gson.JsonObject;
import com.lorneza.retrofit.request.AskQuestionRequest;
import com.lorneza.retrofit.request.ChangeMobileNumberRequest;
import com.lorneza.retrofit.request.CreateAnswerRequest;
import com.lorneza.retrofit.request.ExpertRequest;
import com.lorneza.retrofit.request.FcmTokenRequest;
import com.lorneza.retrofit.request.FollowUnFollowRequest;
import com.lorneza.retrofit.request.GeneralRequest;
import com.lorneza.retrofit.request.GlobalSearchRequest;
import com.lorneza.retrofit.request.SendOtpRequest;
import com.lorneza.retrofit.request.SetInterestRequest;
import com.lorneza.retrofit.request.SocialLoginRequest;
import com.lorneza.retrofit.request.UpdateProfileRequest;
import com.lorneza.retrofit.request.VerifyOtpRequest;
import com.lorneza.retrofit.response.AllQuestionResponse;
import com.lorneza.retrofit.response.AnswerResponse;
import com.lorneza.retrofit.response.AskQuestionResponse;
import com.lorneza.retrofit.response.CreateAnswerResponse;
import com.lorneza.retrofit.response.ExpertListResponse;
import com.lorneza.retrofit.response.FollowingResponse;
import com.lorneza.retrofit.response.GeneralResponse;
import com.lorneza.retrofit.response.Interest;
import com.lorneza.retrofit.response.LinkedinAccessTokenResponse;
import com.lorneza.retrofit.response.NotAnswerCountResponse;
import com.lorneza.retrofit.response.NotificationListResponse;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.retrofit.response.ReasonResponse;
import com.lorneza.retrofit.response.SendOtpResponse;
import com.lorneza.retrofit.response.UserResponse;
import com.lorneza.retrofit.response.globleSearchResponse.GlobalSearchResponse;
import com.lorneza.retrofit.response.linkedinResponse.LinkedinEmailResponse;
import com.lorneza.retrofit.response.linkedinResponse.LinkedinProfileResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface WebAPIService {
    @Multipart
    @POST("question/media/")
    Call<JsonObject> questionMedia(@PartMap Map<String, RequestBody> params, @Part MultipartBody.Part bodyObject);

    @POST("social_media_login/")
    Call<ProfileResponse> socialLogin(@Body SocialLoginRequest socialLoginRequest);

    @POST("auth/update-token/")
    Call<JsonObject> updateFcmToken(@Body FcmTokenRequest fcmTokenRequest);

    @POST("auth/otp/")
    Call<SendOtpResponse> sendOtp(@Body SendOtpRequest sendOtpRequest);

    /**
     * Replies with the same ProfileResponse type as socialLogin and getProfile, so one handler can
     * consume all three.
     */
    @POST("auth/verify-otp/")
    Call<ProfileResponse> verifyOtp(@Body VerifyOtpRequest verifyOtpRequest);

    @GET("profile/manage/")
    Call<ProfileResponse> getProfile();


    /**
     * ResponseBody leaves the reply unparsed, and a caller that reads it must close it.
     */
    @POST("auth/logout/")
    Call<ResponseBody> logout();

    /**
     * PUT on the same path that getProfile reads with GET.
     */
    @PUT("profile/manage/")
    Call<ProfileResponse> updateProfile(@Body UpdateProfileRequest updateProfileRequest);

    /**
     * Single file part, which like the one in questionMedia must carry its own part name.
     */
    @Multipart
    @POST("profile/image/")
    Call<ProfileResponse> updateProfileImage(@Part MultipartBody.Part imageBody);

    @POST("profile/change_mobile_number/")
    Call<JsonObject> changeMobileNumber(@Body ChangeMobileNumberRequest changeMobileNumberRequest);


    @GET("interest/list/")
    Call<ArrayList<Interest>> getInterestList();

    @POST("interest/set/")
    Call<GeneralResponse> setInterest(@Body SetInterestRequest request);

    @POST("question/create/")
    Call<AskQuestionResponse> askQuestion(@Body AskQuestionRequest request);

    /**
     * Reuses AskQuestionRequest as the PUT body. Retrofit URL-encodes questionId into the path and
     * throws if it is null.
     */
    @PUT("question/update/{questionId}/")
    Call<JsonObject> updateQuestion(@Path("questionId") String questionId, @Body AskQuestionRequest request);

    @DELETE("question/delete/{question_id}/")
    Call<JsonObject> questionDelete(@Path("question_id") String questionId);

    @FormUrlEncoded
    @POST("question/abuse/")
    Call<GeneralResponse> setQuestionAbuse(@Field("id") String id, @Field("reason_id") String reason_id, @Field("reason_text") String reason_text);

    /**
     * The page is appended as a query: uid "7" and page 2 give question/list/7/?page=2. Because
     * page is an int, it is always sent.
     */
    @GET("question/list/{id}/")
    Call<List<AllQuestionResponse>> getQuestionList(@Path("id") String uid,@Query("page") int page);

    @GET("question/answer_list/{id}/")
    Call<List<AnswerResponse>> getAnswerList(@Path("id") String id,@Query("page") int page);

    @GET("question/favorite/list")
    Call<List<AllQuestionResponse>> getFavoriteQuestions(@Query("page") int page);

    /**
     * type travels as its decimal text in the form body. For example, 1 becomes type=1.
     */
    @FormUrlEncoded
    @POST("question/favorite/")
    Call<ResponseBody> setFavourite(@Field("id") String questionId, @Field("type") int type);

    @FormUrlEncoded
    @POST("answer/favorite/")
    Call<ResponseBody> setFavouriteAns(@Field("id") String answerId, @Field("type") int type);

    @FormUrlEncoded
    @POST("answer/abuse/")
    Call<GeneralResponse> setAnswerAbuse(@Field("id") String id, @Field("reason_id") String reason_id, @Field("reason_text") String reason_text);


    @POST("answer/create/")
    Call<CreateAnswerResponse> createAnswer(@Body CreateAnswerRequest request);

    @POST("profile/follow/")
    Call<GeneralResponse> followUnFollow(@Body FollowUnFollowRequest request);

    @PUT("answer/update/{answer_id}/")
    Call<CreateAnswerResponse> updateAnswer(@Path("answer_id") String answerId, @Body CreateAnswerRequest request);

    /**
     * Same shape as questionMedia: named text parts plus one self-named file part.
     */
    @Multipart
    @POST("answer/media/")
    Call<JsonObject> answerMedia(@PartMap Map<String, RequestBody> params, @Part MultipartBody.Part bodyObject);

    @DELETE("answer/delete/{answer_id}/")
    Call<JsonObject> answerDelete(@Path("answer_id") String answerId);

    @GET("notification/list/")
    Call<List<NotificationListResponse>> getNotificationList(@Query("page") int page);

    @GET("notification_read_status/{notificatioId}")
    Call<JsonObject> readUnreadNotification(@Path("notificatioId") String notificatioId);

    @GET("profile/reason_list")
    Call<List<ReasonResponse>> getReason();

    @GET("question/question_by_id/{id}")
    Call<AllQuestionResponse> getQuestionData(@Path("id") String id);

    /**
     * The other user's id travels in a JSON body, {"user_id": ...}, built from GeneralRequest, not
     * in the path.
     */
    @POST("profile/other/")
    Call<JsonObject> getOtherProfile(@Body GeneralRequest other_user_id);

    @POST("question/list_by_interest/{interestId}/")
    Call<List<AllQuestionResponse>> getQuestionByInterestList(@Path("interestId") String interestId,@Query("page") int page);

    @GET("question/answered_by_list/{id}")
    Call<List<AllQuestionResponse>> getQuestionAnswered(@Path("id") String uid,@Query("page") int page);

    @GET("profile/follower/")
    Call<List<UserResponse>> getFollower();

    @GET("profile/other/follower/{id}/")
    Call<List<UserResponse>> getOtherFollower(@Path("id") String user_id);

    @GET("profile/other/following/{userId}/")
    Call<List<FollowingResponse>> getOtherFollowing(@Path("userId") String user_id);

    @GET("profile/following/")
    Call<List<FollowingResponse>> getFollowing();

    @GET("question/experts_question_list/{userId}")
    Call<List<AllQuestionResponse>> getNonAnswerQuestionList(@Path("userId") String user_id,@Query("page") int page);

    @GET("answer/total_not_answers/{userId}")
    Call<NotAnswerCountResponse> getNonAnsweredQuestionCount(@Path("userId") String user_id);

    @POST("profile/expert/list")
    Call<List<ExpertListResponse>> getExpertList(@Body ExpertRequest expertRequest);

    @FormUrlEncoded
    @POST
    Call<LinkedinAccessTokenResponse> getLinkedinAccessTokenNew(@Url String url, @Field("code") String code,
                                                                   @Field("client_id") String client_id, @Field("redirect_uri") String redirect_uri, @Field("grant_type") String grant_type
            , @Field("client_secret") String client_secret);

    /**
     * The Authorization header value is sent exactly as given, so the caller must build the full
     * value, including any scheme prefix.
     */
    @GET
    Call<LinkedinEmailResponse> getMyLinkedinEmail(@Header("Authorization") String Authorization, @Url String url);

    @GET
    Call<LinkedinProfileResponse> getMyLinkedinProfile(@Header("Authorization") String Authorization, @Url String url);

    /**
     * Plain GET to any absolute URL, with the reply left as a generic JsonObject.
     */
    @GET
    Call<JsonObject> getAuthorization(@Url String url);

    /**
     * Mixes a query with a JSON body. Page 1 gives question/search/?page=1 with {"search_type":
     * ..., "search_text": ...} in the body.
     */
    @POST("question/search/")
    Call<GlobalSearchResponse>getSearchData(@Query("page") int page,@Body GlobalSearchRequest request);




}
