/*
 * Holds the "displayImage" value of the profile picture as a plain string, with no further
 * parsing.
 */
package com.lorneza.retrofit.response.linkedinResponse;

import com.google.gson.annotations.Expose;

public class ProfilePicture {

    @Expose
    private String displayImage;

    public String getDisplayImage() {
        return displayImage;
    }

    public void setDisplayImage(String displayImage) {
        this.displayImage = displayImage;
    }
}
