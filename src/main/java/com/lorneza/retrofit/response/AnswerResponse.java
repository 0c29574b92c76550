/*
 * Holds one answer record as Gson maps it from JSON: each field's @SerializedName gives the key it
 * reads and writes. Serializable lets the whole object, including its list of MediaResposne items,
 * go through Java serialization. Every field has a plain getter and setter that only reads or
 * stores that one field, and no method combines values.
 */
package com.lorneza.retrofit.response;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable reaches the media list's elements too, which works because MediaResposne also
 * implements Serializable; a new field whose type is not serializable would make writing the
 * object throw NotSerializableException.
 */
public final class AnswerResponse implements Serializable {

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("user_id")
    private Integer userId;

    @Expose
    @SerializedName("answer")
    private String answer;

    @Expose
    @SerializedName("status")
    private Integer status;

    @Expose
    @SerializedName("audio")
    private String audio;

    @Expose
    @SerializedName("video")
    private String video;

    /**
     * audioId, videoId and video_thumb_url start as empty strings rather than null, so when a
     * response omits the key and Gson builds the object through the no-arg constructor, callers
     * read "" instead of null.
     */
    @Expose
    @SerializedName("audio_id")
    private String audioId = "";

    @Expose
    @SerializedName("video_id")
    private String videoId = "";

    @Expose
    @SerializedName("video_thumb_url")
    private String video_thumb_url = "";

    @Expose
    @SerializedName("image")
    private String image;

    /**
     * height and width are primitives, so a missing key or JSON null leaves 0, while Integer
     * fields such as id and status stay null in the same case.
     */
    @Expose
    @SerializedName("height")
    private int height;

    @Expose
    @SerializedName("width")
    private int width;

    @Expose
    @SerializedName("type")
    private String type;

    /**
     * isExpert is a primitive boolean that defaults to false, whereas favorite and abuse are
     * Boolean and can be null, so callers must null-check those before unboxing.
     */
    @Expose
    @SerializedName("is_expert")
    private boolean isExpert;

    @Expose
    @SerializedName("media")
    private List<MediaResposne> media;

    @Expose
    @SerializedName("favorite")
    private Boolean favorite;

    @Expose
    @SerializedName("abuse")
    private Boolean abuse;

    @Expose
    @SerializedName("created_by")
    private String createdBy;

    @Expose
    @SerializedName("created_ts")
    private String createdTs;

    public final Boolean getAbuse() {
        return this.abuse;
    }

    public final String getAnswer() {
        return this.answer;
    }

    public final String getAudio() {
        return this.audio;
    }

    public final String getAudioId() {
        return this.audioId;
    }

    public final String getCreatedBy() {
        return this.createdBy;
    }

    public final String getCreatedTs() {
        return this.createdTs;
    }

    public final Boolean getFavorite() {
        return this.favorite;
    }

    public final int getHeight() {
        return this.height;
    }

    public final Integer getId() {
        return this.id;
    }

    public final String getImage() {
        return this.image;
    }

    public final List<MediaResposne> getMedia() {
        return this.media;
    }

    public final Integer getStatus() {
        return this.status;
    }

    public final String getType() {
        return this.type;
    }

    public final Integer getUserId() {
        return this.userId;
    }

    public final String getVideo() {
        return this.video;
    }

    public final String getVideoId() {
        return this.videoId;
    }

    public final String getVideo_thumb_url() {
        return this.video_thumb_url;
    }

    public final int getWidth() {
        return this.width;
    }

    /**
     * The is_expert accessors are named isExpert and setExpert; the getter keeps the field's name
     * and the setter drops the "is" prefix.
     */
    public final boolean isExpert() {
        return this.isExpert;
    }

    public final void setAbuse(Boolean abuse) {
        this.abuse = abuse;
    }

    public final void setAnswer(String answer) {
        this.answer = answer;
    }

    public final void setAudio(String audio) {
        this.audio = audio;
    }

    /**
     * setAudioId, setVideoId and setVideo_thumb_url are the only setters here that pass the value
     * to Intrinsics.checkParameterIsNotNull before storing it.
     */
    public final void setAudioId(String audioId) {
        // checkParameterIsNotNull throws when given null, so through these setters the three
        // fields keep a non-null value; only Gson reading an explicit JSON null can still store
        // null.
        Intrinsics.checkParameterIsNotNull(audioId, "<set-?>");
        this.audioId = audioId;
    }

    public final void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public final void setCreatedTs(String createdTs) {
        this.createdTs = createdTs;
    }

    public final void setExpert(boolean isExpert) {
        this.isExpert = isExpert;
    }

    public final void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final void setId(Integer id) {
        this.id = id;
    }

    public final void setImage(String image) {
        this.image = image;
    }

    /**
     * The list is stored by reference, so later changes to the caller's list show through
     * getMedia.
     */
    public final void setMedia(List<MediaResposne> media) {
        this.media = media;
    }

    public final void setStatus(Integer status) {
        this.status = status;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final void setUserId(Integer userId) {
        this.userId = userId;
    }

    public final void setVideo(String video) {
        this.video = video;
    }

    public final void setVideoId(String videoId) {
        Intrinsics.checkParameterIsNotNull(videoId, "<set-?>");
        this.videoId = videoId;
    }

    public final void setVideo_thumb_url(String video_thumb_url) {
        Intrinsics.checkParameterIsNotNull(video_thumb_url, "<set-?>");
        this.video_thumb_url = video_thumb_url;
    }

    public final void setWidth(int width) {
        this.width = width;
    }
}
