/*
 * Holds an access token and its expiry, both as strings, behind plain getters and setters; with no
 * Gson annotations, any name-based mapping must use keys spelled exactly as the fields.
 */
package com.lorneza.retrofit.response;

public final class LinkedinAccessTokenResponse {
    private String access_token;
    private String expires_in;

    public final String getAccess_token() {
        return this.access_token;
    }

    public final String getExpires_in() {
        return this.expires_in;
    }

    public final void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public final void setExpires_in(String expires_in) {
        this.expires_in = expires_in;
    }
}
