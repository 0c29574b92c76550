/*
 * Holds the single "message" string of a server answer. Gson fills it and getMessage reads it, and
 * it is null when the key is absent.
 */
package com.lorneza.retrofit.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the calls that only report an outcome; callers show its message.
 */
public final class GeneralResponse {

    @Expose
    @SerializedName("message")
    private String message;

    public final String getMessage() {
        return this.message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }
}
