/*
 * Serializable holder for a question's text, description, tags, interests, answer settings and
 * media fields, with plain getters and setters that store and return values without any check.
 */
package com.lorneza.retrofit;

import com.lorneza.retrofit.model.DataImage;
import com.lorneza.retrofit.response.Interest;

import java.io.Serializable;
import java.util.ArrayList;

public final class QuestionUpload implements Serializable {

    private String actionType;
    private Integer answerAs;
    /**
     * Starts at 1 from the constructor and is otherwise only stored and returned, under the same
     * name in getAsked_to and setAsked_to.
     */
    private Integer asked_to;
    private Integer audioMediaId;
    private String audioUrl;
    private String deleteMediaIds;
    private String description;
    private String id;
    /**
     * Serializing an instance also serializes the images and interests lists, so their elements
     * must be serializable too.
     */
    private ArrayList<DataImage> images;
    /**
     * interests holds Interest objects, while prviousInterestsIds holds plain integer ids. The
     * class keeps both lists separately and never derives one from the other.
     */
    private ArrayList<Interest> interests;
    /**
     * mediaType and question start null, as do description, id, tags, both URLs and all three
     * lists until they are set.
     */
    private Integer mediaType = null;
    private ArrayList<Integer> prviousInterestsIds;
    private String question = null;
    private String tags;
    private String videoUrl;
    private Integer videoMediaId;

    /**
     * Sets the defaults: actionType ADD, both media ids 0, asked_to 1, answerAs 2, and
     * deleteMediaIds an empty string rather than null.
     */
    public QuestionUpload() {
        this.deleteMediaIds = "";
        this.actionType = "ADD";
        this.videoMediaId = 0;
        this.audioMediaId = 0;
        this.asked_to = 1;
        this.answerAs = 2;
    }

    public final String getActionType() {
        return this.actionType;
    }

    public final Integer getAnswerAs() {
        return this.answerAs;
    }

    public final Integer getAsked_to() {
        return this.asked_to;
    }

    public final Integer getAudioMediaId() {
        return this.audioMediaId;
    }

    public final String getAudioUrl() {
        return this.audioUrl;
    }

    public final String getDeleteMediaIds() {
        return this.deleteMediaIds;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getId() {
        return this.id;
    }

    public final ArrayList<DataImage> getImages() {
        return this.images;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this object.
     */
    public final ArrayList<Interest> getInterests() {
        return this.interests;
    }

    public final Integer getMediaType() {
        return this.mediaType;
    }

    public final ArrayList<Integer> getPrviousInterestsIds() {
        return this.prviousInterestsIds;
    }

    public final String getQuestion() {
        return this.question;
    }

    public final String getTags() {
        return this.tags;
    }

    public final Integer getVideoMediaId() {
        return this.videoMediaId;
    }

    public final String getVideoUrl() {
        return this.videoUrl;
    }

    public final void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public final void setAnswerAs(Integer answerAs) {
        this.answerAs = answerAs;
    }

    public final void setAsked_to(Integer asked_to) {
        this.asked_to = asked_to;
    }

    public final void setAudioMediaId(Integer audioMediaId) {
        this.audioMediaId = audioMediaId;
    }

    public final void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public final void setDeleteMediaIds(String deleteMediaIds) {
        this.deleteMediaIds = deleteMediaIds;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setId(String id) {
        this.id = id;
    }

    /**
     * Lists are kept by reference, so later changes to the caller's list show through the getters.
     */
    public final void setImages(ArrayList<DataImage> images) {
        this.images = images;
    }

    public final void setInterests(ArrayList<Interest> interests) {
        this.interests = interests;
    }

    public final void setMediaType(Integer mediaType) {
        this.mediaType = mediaType;
    }

    public final void setPrviousInterestsIds(ArrayList<Integer> prviousInterestsIds) {
        this.prviousInterestsIds = prviousInterestsIds;
    }

    public final void setQuestion(String question) {
        this.question = question;
    }

    public final void setTags(String tags) {
        this.tags = tags;
    }

    public final void setVideoMediaId(Integer videoMediaId) {
        this.videoMediaId = videoMediaId;
    }

    public final void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
