/*
 * Body for updateFcmToken with one device_token string. The field name itself is the JSON key, and
 * the setter rejects null.
 */
package com.lorneza.retrofit.request;

import kotlin.jvm.internal.Intrinsics;

public final class FcmTokenRequest {
    private String device_token = "";

    public final String getDevice_token() {
        return this.device_token;
    }

    public final void setDevice_token(String device_token) {
        Intrinsics.checkParameterIsNotNull(device_token, "<set-?>");
        this.device_token = device_token;
    }
}
