/*
 * JSON body for sendOtp with mobile_number and type, both strings. It can be filled through plain
 * setters or through a with* chain.
 */
package com.lorneza.retrofit.request;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class SendOtpRequest {
    @Expose
    @SerializedName("mobile_number")
    private String mobileNumber;

    @Expose
    @SerializedName("type")
    private String type;

    public final String getMobileNumber() {
        return this.mobileNumber;
    }

    public final String getType() {
        return this.type;
    }

    public final void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public final void setType(String type) {
        this.type = type;
    }

    /**
     * Returns this for chaining. Unlike setMobileNumber, it passes the value through Intrinsics.checkParameterIsNotNull
     * first.
     */
    public final SendOtpRequest withMobileNumber(String mobileNumber) {
        Intrinsics.checkParameterIsNotNull(mobileNumber, "mobileNumber");
        this.mobileNumber = mobileNumber;
        return this;
    }

    /**
     * Throws on a null type, as withMobileNumber does for the number, while setType stores null as
     * given.
     */
    public final SendOtpRequest withType(String type) {
        Intrinsics.checkParameterIsNotNull(type, "type");
        this.type = type;
        return this;
    }
}
