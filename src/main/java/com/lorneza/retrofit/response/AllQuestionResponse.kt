/*
 * Describes one question record sent by the server, which Gson fills from JSON. Each property is
 * bound to a JSON key by @SerializedName, and @Expose keeps it when Gson is set to honour only
 * exposed fields. Both the class and its nested interest type implement Serializable, so a parsed
 * question can be passed on through Java serialization.
 */
package com.lorneza.retrofit.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AllQuestionResponse(
    @Expose
    @SerializedName("id")
    var id: Int,
    @Expose
    @SerializedName("question")
    var question: String,
    @Expose
    @SerializedName("type")
    var type: String,
    @Expose
    @SerializedName("tags")
    var tags: List<String>,
    @Expose
    @SerializedName("status")
    var status: Int,
    @Expose
    @SerializedName("media")
    var media: List<MediaResposne>,
    @Expose
    @SerializedName("favorite")
    var favorite: Boolean,
    @Expose
    @SerializedName("abuse")
    var abuse: Boolean,
    @Expose
    @SerializedName("created_ts")
    var createdTs: String,
    @Expose
    @SerializedName("user_id")
    var userId: Int,
    @Expose
    @SerializedName("image")
    var image: String,
    @Expose
    @SerializedName("created_by")
    var createdBy: String,
    @Expose
    @SerializedName("total_answered")
    var totalAnswered: String,
    @Expose
    @SerializedName("total_favourite")
    var totalFavourite: String,
    @Expose
    @SerializedName("video")
    var video: String,
    @Expose
    @SerializedName("width")
    var width: Int,
    @Expose
    @SerializedName("height")
    var height: Int,
    @Expose
    @SerializedName("video_thumb_url")
    var video_thumb_url: String,
    @Expose
    @SerializedName("audio")
    var audio: String,
    @Expose
    @SerializedName("interests")
    var interests: List<AllQuestionResponse.Interest>,
    @Expose
    @SerializedName("audio_id")
    var audioId: String,
    @Expose
    @SerializedName("video_id")
    var videoId: String,
    @Expose
    @SerializedName("selectedInterestId")
    var selectedInterestId: String,
    @Expose
    @SerializedName("can_answer")
    var can_answer: Boolean,
    @Expose
    @SerializedName("answered_by_expert")
    var answered_by_expert: Boolean,
    @Expose
    @SerializedName("asked_to")
    var asked_to: String
) : Serializable {

    // One element of the interests array. It is Serializable because serializing a question also
    // writes this list.
    data class Interest(
        @Expose
        @SerializedName("interest")
        var interest: String,
        @Expose
        @SerializedName("interest_id")
        var interestId: Int
    ) : Serializable
}
