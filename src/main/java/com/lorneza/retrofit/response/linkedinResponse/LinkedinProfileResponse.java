/*
 * Root of the parsed profile response. Gson matches each field to the JSON key of the same name,
 * since no @SerializedName is given. Names arrive as nested objects, so the English first name is
 * read as getFirstName().getLocalized().getEnUS(), and each step can be null if the JSON lacks
 * that level.
 */
package com.lorneza.retrofit.response.linkedinResponse;

import com.google.gson.annotations.Expose;

public class LinkedinProfileResponse {

    @Expose
    private FirstName firstName;
    @Expose
    private String id;
    @Expose
    private LastName lastName;
    @Expose
    private ProfilePicture profilePicture;

    public FirstName getFirstName() {
        return firstName;
    }

    public String getId() {
        return id;
    }

    public LastName getLastName() {
        return lastName;
    }

    public ProfilePicture getProfilePicture() {
        return profilePicture;
    }

    public void setFirstName(FirstName firstName) {
        this.firstName = firstName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastName(LastName lastName) {
        this.lastName = lastName;
    }

    public void setProfilePicture(ProfilePicture profilePicture) {
        this.profilePicture = profilePicture;
    }
}
