/*
 * Maps one question entry of the search result. Gson copies each JSON key named in @SerializedName
 * into the matching field, and the getters and setters read and write those fields with no checks.
 * Numbers and flags use boxed types, so a key missing from the JSON leaves null rather than 0 or
 * false, and callers must unbox with care. The nested Interest type maps each element of the
 * "interests" array.
 */
package com.lorneza.retrofit.response.globleSearchResponse;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Question {
    /**
     * This is a boxed Boolean and is null when "abuse" is absent, so unboxing it straight into a
     * boolean throws NullPointerException.
     */
    @SerializedName("abuse")
     private Boolean mAbuse;
    @SerializedName("audio")
     private String mAudio;
    @SerializedName("audio_id")
     private String mAudioId;
    @SerializedName("created_by")
     private String mCreatedBy;
    /**
     * The timestamp is kept as the raw JSON string, and no date parsing happens here.
     */
    @SerializedName("created_ts")
     private String mCreatedTs;
    @SerializedName("favorite")
     private Boolean mFavorite;
    @SerializedName("id")
     private Long mId;
    @SerializedName("image")
     private String mImage;
    @SerializedName("interests")
     private List<Interest> mInterests = null;
    /**
     * Declared as List<Object>, so Gson turns each element into a generic value such as a map, a
     * list, a string, a Double or a Boolean, not into a typed media class.
     */
    @SerializedName("media")
     private List<Object> mMedia = null;
    @SerializedName("question")
     private String mQuestion;
    @SerializedName("status")
     private Long mStatus;
    @SerializedName("tags")
     private List<String> mTags = null;
    @SerializedName("type")
     private String mType;
    @SerializedName("user_id")
     private Long mUserId;
    @SerializedName("video")
     private String mVideo;
    @SerializedName("video_id")
     private String mVideoId;

    public String getSelectedInterestId() {
        return selectedInterestId;
    }

    public void setSelectedInterestId(String selectedInterestId) {
        this.selectedInterestId = selectedInterestId;
    }

    /**
     * Mapped like the other fields, so a value set through the setter is also written under
     * "selectedInterestId" when the object is serialized with Gson.
     */
    @SerializedName("selectedInterestId")
    private String selectedInterestId;
    public Boolean getAbuse() {
        return mAbuse;
    }

    public void setAbuse(Boolean abuse) {
        mAbuse = abuse;
    }

    public String getAudio() {
        return mAudio;
    }

    public void setAudio(String audio) {
        mAudio = audio;
    }

    public String getAudioId() {
        return mAudioId;
    }

    public void setAudioId(String audioId) {
        mAudioId = audioId;
    }

    public String getCreatedBy() {
        return mCreatedBy;
    }

    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    public String getCreatedTs() {
        return mCreatedTs;
    }

    public void setCreatedTs(String createdTs) {
        mCreatedTs = createdTs;
    }

    public Boolean getFavorite() {
        return mFavorite;
    }

    public void setFavorite(Boolean favorite) {
        mFavorite = favorite;
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public List<Interest> getInterests() {
        return mInterests;
    }

    public void setInterests(List<Interest> interests) {
        mInterests = interests;
    }

    public List<Object> getMedia() {
        return mMedia;
    }

    public void setMedia(List<Object> media) {
        mMedia = media;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public void setQuestion(String question) {
        mQuestion = question;
    }

    public Long getStatus() {
        return mStatus;
    }

    public void setStatus(Long status) {
        mStatus = status;
    }

    public List<String> getTags() {
        return mTags;
    }

    public void setTags(List<String> tags) {
        mTags = tags;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public Long getUserId() {
        return mUserId;
    }

    public void setUserId(Long userId) {
        mUserId = userId;
    }

    public String getVideo() {
        return mVideo;
    }

    public void setVideo(String video) {
        mVideo = video;
    }

    public String getVideoId() {
        return mVideoId;
    }

    public void setVideoId(String videoId) {
        mVideoId = videoId;
    }


    /**
     * Declared as an inner class rather than a static nested one, so code outside Question can
     * only create an instance through an existing Question, as in question.new Interest().
     */
    public class Interest {
        @SerializedName("interest")
         private String mInterest;
        /**
         * The interest id is a Long here, while User.Interest keeps its id as a String.
         */
        @SerializedName("interest_id")
         private Long mInterestId;

        public String getInterest() {
            return mInterest;
        }

        public void setInterest(String interest) {
            mInterest = interest;
        }

        public Long getInterestId() {
            return mInterestId;
        }

        public void setInterestId(Long interestId) {
            mInterestId = interestId;
        }

    }
}
