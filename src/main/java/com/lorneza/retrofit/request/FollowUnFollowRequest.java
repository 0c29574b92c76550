/*
 * JSON body for followUnFollow holding the target user_id and an int type. setUserId and
 * withUserId both throw on a null id, while type, being primitive, defaults to 0.
 */
package com.lorneza.retrofit.request;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class FollowUnFollowRequest {
    @Expose
    @SerializedName("user_id")
    private String userId;

    @Expose
    @SerializedName("type")
    private int type;

    public final int getType() {
        return this.type;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setUserId(String userId) {
        Intrinsics.checkParameterIsNotNull(userId, "userId");
        this.userId = userId;
    }

    /**
     * Returns this for chaining, e.g. new FollowUnFollowRequest().withUserId(id).withType(1).
     */
    public final FollowUnFollowRequest withType(int type) {
        this.type = type;
        return this;
    }

    public final FollowUnFollowRequest withUserId(String userId) {
        Intrinsics.checkParameterIsNotNull(userId, "userId");
        this.userId = userId;
        return this;
    }
}
