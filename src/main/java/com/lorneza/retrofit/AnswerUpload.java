/*
 * Serializable holder for an answer's text, target question and media fields, with plain getters
 * and setters that store and return values without any check.
 */
package com.lorneza.retrofit;

import com.lorneza.retrofit.model.DataImage;

import java.io.Serializable;
import java.util.ArrayList;

public final class AnswerUpload implements Serializable {
    /**
     * Starts as ADD from the constructor.
     */
    private String actionType;
    private Integer answerAs;
    private String answerId;
    private Integer audioMediaId;
    private String audioUrl;
    private String deleteMediaIds;
    /**
     * Serializing an instance also serializes this list, so its elements must be serializable too.
     */
    private ArrayList<DataImage> images;
    /**
     * answer, questionId and mediaType start null, so their getters return null until the matching
     * setter runs.
     */
    private String answer = null;
    private String questionId = null;
    private Integer mediaType = null;

    /**
     * videoUrl, audioUrl, answerId and images have no default and stay null until set, while
     * videoMediaId and audioMediaId start at 0.
     */
    private String videoUrl;
    private Integer videoMediaId;

    /**
     * Sets the defaults: actionType ADD, both media ids 0, answerAs 2, and deleteMediaIds an empty
     * string rather than null, so these read as non-null from the start.
     */
    public AnswerUpload() {
        this.deleteMediaIds = "";
        this.actionType = "ADD";
        this.videoMediaId = 0;
        this.audioMediaId = 0;
        this.answerAs = 2;
    }

    public final String getActionType() {
        return this.actionType;
    }

    public final String getAnswer() {
        return this.answer;
    }

    public final Integer getAnswerAs() {
        return this.answerAs;
    }

    public final String getAnswerId() {
        return this.answerId;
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

    public final ArrayList<DataImage> getImages() {
        return this.images;
    }

    public final Integer getMediaType() {
        return this.mediaType;
    }

    public final String getQuestionId() {
        return this.questionId;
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

    public final void setAnswer(String answer) {
        this.answer = answer;
    }

    public final void setAnswerAs(Integer answerAs) {
        this.answerAs = answerAs;
    }

    public final void setAnswerId(String answerId) {
        this.answerId = answerId;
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

    /**
     * Keeps the caller's list itself, so later changes to that list show through getImages.
     */
    public final void setImages(ArrayList<DataImage> images) {
        this.images = images;
    }

    public final void setMediaType(Integer mediaType) {
        this.mediaType = mediaType;
    }

    public final void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public final void setVideoMediaId(Integer videoMediaId) {
        this.videoMediaId = videoMediaId;
    }

    public final void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
