/*
 * JSON body for socialLogin with social_id, device_token and login_type. The fields carry no Gson
 * annotations, so under default naming their own snake_case names are the JSON keys. Each field
 * starts as an empty string and each setter throws on null, so none of them can become null.
 */
package com.lorneza.retrofit.request;

import kotlin.jvm.internal.Intrinsics;

public final class SocialLoginRequest {
    private String social_id = "";
    private String device_token = "";
    private String login_type = "";

    public final String getDevice_token() {
        return this.device_token;
    }

    public final String getLogin_type() {
        return this.login_type;
    }

    public final String getSocial_id() {
        return this.social_id;
    }

    public final void setDevice_token(String device_token) {
        Intrinsics.checkParameterIsNotNull(device_token, "<set-?>");
        this.device_token = device_token;
    }

    public final void setLogin_type(String login_type) {
        Intrinsics.checkParameterIsNotNull(login_type, "<set-?>");
        this.login_type = login_type;
    }

    public final void setSocial_id(String social_id) {
        Intrinsics.checkParameterIsNotNull(social_id, "<set-?>");
        this.social_id = social_id;
    }
}
