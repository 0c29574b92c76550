/*
 * Body for setInterest holding one interest string. setInterest stores any value, including null,
 * while withInterest throws on null and returns this for chaining.
 */
package com.lorneza.retrofit.request;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class SetInterestRequest {
    @Expose
    @SerializedName("interest")
    private String interest;

    public final String getInterest() {
        return this.interest;
    }

    public final void setInterest(String interest) {
        this.interest = interest;
    }

    public final SetInterestRequest withInterest(String interest) {
        Intrinsics.checkParameterIsNotNull(interest, "interest");
        this.interest = interest;
        return this;
    }
}
