/*
 * Maps the server's answer to creating a question onto one id, read through getId.
 */
package com.lorneza.retrofit.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of a new question: its id, under which its media rows are stored.
 */
public final class AskQuestionResponse {

    /**
     * Integer rather than int, so a body without "id" leaves it null instead of 0.
     */
    @Expose
    @SerializedName("id")
    private Integer id;

    public final Integer getId() {
        return this.id;
    }

    public final void setId(Integer id) {
        this.id = id;
    }
}
