/*
 * Holds one reason as an id and a text, both mapped by Gson and both starting at non-null
 * defaults. It is Serializable and Comparable.
 */
package com.lorneza.retrofit.response;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class ReasonResponse implements Serializable, Comparable<ReasonResponse> {

    @Expose
    @SerializedName("id")
    private Integer id = 0;

    @Expose
    @SerializedName("reason")
    private String reason = "";

    /**
     * Returns 0 for every non-null argument, so any two reasons compare equal whatever their id or
     * text.
     */
    public int compareTo(ReasonResponse other) {
        Intrinsics.checkParameterIsNotNull(other, "other");
        return 0;
    }

    public final Integer getId() {
        return this.id;
    }

    public final String getReason() {
        return this.reason;
    }

    public final void setId(Integer id) {
        this.id = id;
    }

    public final void setReason(String reason) {
        this.reason = reason;
    }
}
