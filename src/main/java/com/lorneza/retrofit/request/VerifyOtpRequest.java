/*
 * Body for verifyOtp carrying type, verification_id, code and device_token, all strings marked
 * @Expose. Every field starts null, and under default Gson settings a null field is left out of
 * the JSON. Each value can be set through a plain setter or a with* call.
 */
package com.lorneza.retrofit.request;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class VerifyOtpRequest {
    @Expose

    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("verification_id")
    private String verificationId;

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("device_token")
    private String deviceToken;

    public final String getCode() {
        return this.code;
    }

    public final String getDeviceToken() {
        return this.deviceToken;
    }

    public final String getType() {
        return this.type;
    }

    public final String getVerificationId() {
        return this.verificationId;
    }

    /**
     * Plain setters accept null. The with* methods pass values through Intrinsics.checkParameterIsNotNull and return
     * this.
     */
    public final void setCode(String code) {
        this.code = code;
    }

    public final void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final void setVerificationId(String verificationId) {
        this.verificationId = verificationId;
    }

    public final VerifyOtpRequest withCode(String code) {
        Intrinsics.checkParameterIsNotNull(code, "code");
        this.code = code;
        return this;
    }

    /**
     * The parameter is named token, so on null the exception message names token rather than
     * deviceToken.
     */
    public final VerifyOtpRequest withDeviceToken(String token) {
        Intrinsics.checkParameterIsNotNull(token, "token");
        this.deviceToken = token;
        return this;
    }

    public final VerifyOtpRequest withType(String type) {
        Intrinsics.checkParameterIsNotNull(type, "type");
        this.type = type;
        return this;
    }

    public final VerifyOtpRequest withVerificationId(String verificationId) {
        Intrinsics.checkParameterIsNotNull(verificationId, "verificationId");
        this.verificationId = verificationId;
        return this;
    }
}
