package com.lorneza.retrofit.response.linkedinResponse;

import com.google.gson.annotations.Expose;

/**
 * emailAddress maps from the key of the same name.
 */
public class Handle {

    @Expose
    private String emailAddress;

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
