/*
 * Maps one array element with two keys: "handle", a plain string, and "handle~", an object that
 * Gson parses into a Handle carrying the email address.
 */
package com.lorneza.retrofit.response.linkedinResponse;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Element {

    @SerializedName("handle~")
    public Handle email;
    @Expose
    public String handle;

    public Handle getEmail() {
        return email;
    }

    public void setEmail(Handle email) {
        this.email = email;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

}
