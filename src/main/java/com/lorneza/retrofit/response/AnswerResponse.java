package com.lorneza.retrofit.response;

import b.c.a.b_2;

import com.google.a.a.a_2;
import com.google.a.a.c_2;

import java.io.Serializable;
import java.util.List;

/**
 * Implements Serializable, so every field type must be serializable too. The media list holds
 * MediaResposne, which also implements it. Swapping in an element type that does not would make
 * Java serialization fail with NotSerializableException.
 */
public final class AnswerResponse implements Serializable {

    @a_2
    @c_2(a = "id")
    private Integer id;

    @a_2
    @c_2(a = "user_id")
    private Integer userId;

    @a_2
    @c_2(a = "answer")
    private String answer;

    @a_2
    @c_2(a = "status")
    private Integer status;

    @a_2
    @c_2(a = "audio")
    private String audio;

    @a_2
    @c_2(a = "video")
    private String video;

    /**
     * audioId, videoId and video_thumb_url start as empty strings. The other strings in this class
     * start as null.
     */
    @a_2
    @c_2(a = "audio_id")
    private String audioId = "";

    @a_2
    @c_2(a = "video_id")
    private String videoId = "";

    @a_2
    @c_2(a = "video_thumb_url")
    private String video_thumb_url = "";

    @a_2
    @c_2(a = "image")
    private String image;

    /**
     * height and width are primitives, so they read 0 when never set. favorite and abuse are boxed
     * and stay null in that case.
     */
    @a_2
    @c_2(a = "height")
    private int height;

    @a_2
    @c_2(a = "width")
    private int width;

    @a_2
    @c_2(a = "type")
    private String type;

    /**
     * Primitive, so it defaults to false. ProfileResponse holds the same flag as a Boolean that
     * can be null.
     */
    @a_2
    @c_2(a = "is_expert")
    private boolean isExpert;

    @a_2
    @c_2(a = "media")
    private List<MediaResposne> media;

    @a_2
    @c_2(a = "favorite")
    private Boolean favorite;

    @a_2
    @c_2(a = "abuse")
    private Boolean abuse;

    @a_2
    @c_2(a = "created_by")
    private String createdBy;

    @a_2
    @c_2(a = "created_ts")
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
     * to b_2.b before storing it.
     */
    public final void setAudioId(String audioId) {
        b_2.b(audioId, "<set-?>");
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
        b_2.b(videoId, "<set-?>");
        this.videoId = videoId;
    }

    public final void setVideo_thumb_url(String video_thumb_url) {
        b_2.b(video_thumb_url, "<set-?>");
        this.video_thumb_url = video_thumb_url;
    }

    public final void setWidth(int width) {
        this.width = width;
    }
}
