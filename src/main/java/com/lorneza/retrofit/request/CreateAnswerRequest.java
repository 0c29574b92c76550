/*
 * JSON body for createAnswer and updateAnswer, filled either with plain setters or with chained
 * with* calls. Every field is marked @Expose and mapped to a snake_case key. answerAs and
 * deletedMedia start as 2 and an empty string, so they are non-null from construction, while id
 * and answer stay null until assigned.
 */
package com.lorneza.retrofit.request;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class CreateAnswerRequest {
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("answer")
    private String answer;
    /**
     * A primitive, so type is 0 until set and can never be null.
     */
    @Expose
    @SerializedName("type")
    private int type;
    @Expose
    @SerializedName("answer_as")
    private Integer answerAs =  2;
    @Expose
    @SerializedName("deleted_media")
    private String deletedMedia = "";

    public final String getAnswer() {
        return this.answer;
    }

    public final Integer getAnswerAs() {
        return this.answerAs;
    }

    public final String getDeletedMedia() {
        return this.deletedMedia;
    }

    public final String getId() {
        return this.id;
    }

    public final int getType() {
        return this.type;
    }

    public final void setAnswer(String answer) {
        this.answer = answer;
    }

    public final void setAnswerAs(Integer answerAs) {
        this.answerAs = answerAs;
    }

    public final void setDeletedMedia(String deletedMedia) {
        this.deletedMedia = deletedMedia;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final CreateAnswerRequest withAnswer(String answer) {
        // Throws if answer is null, whereas setAnswer would store the null.
        Intrinsics.checkParameterIsNotNull(answer, "answer");
        this.answer = answer;
        return this;
    }

    public final CreateAnswerRequest withAnswerAs(int answerAs) {
        // The int is boxed here so it fits the Integer field.
        this.answerAs = Integer.valueOf(answerAs);
        return this;
    }

    public final CreateAnswerRequest withDeletedMedia(String strMedia) {
        Intrinsics.checkParameterIsNotNull(strMedia, "strMedia");
        this.deletedMedia = strMedia;
        return this;
    }

    public final CreateAnswerRequest withId(String id) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        this.id = id;
        return this;
    }

    public final CreateAnswerRequest withType(int type) {
        this.type = type;
        return this;
    }
}
