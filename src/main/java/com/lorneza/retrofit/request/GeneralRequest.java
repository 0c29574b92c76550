/*
 * Wraps a single user id as {"user_id": ...}, the body that getOtherProfile posts. Both the setter
 * and withUserId reject null, so the id can be null only when it was never set.
 */
package com.lorneza.retrofit.request;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class GeneralRequest {
    @Expose
    @SerializedName("user_id")
    private String userId;

    public final String getUserId() {
        return this.userId;
    }

    public final void setUserId(String userId) {
        Intrinsics.checkParameterIsNotNull(userId, "userId");
        this.userId = userId;
    }

    public final GeneralRequest withUserId(String userId) {
        Intrinsics.checkParameterIsNotNull(userId, "userId");
        this.userId = userId;
        return this;
    }
}
