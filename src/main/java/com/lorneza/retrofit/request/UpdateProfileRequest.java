/*
 * Body for updateProfile, which is a PUT to the same profile/manage/ path that getProfile reads.
 * It holds five text fields under snake_case keys such as first_name and field_of_study. Every
 * field starts null, so only the fields the caller assigns carry values. Under default Gson
 * settings, a field left null is left out of the JSON.
 */
package com.lorneza.retrofit.request;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class UpdateProfileRequest {
    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("last_name")
    private String lastName;

    @Expose
    @SerializedName("bio")
    private String bio;

    @Expose
    @SerializedName("education_degree")
    private String educationDegree;

    @Expose
    @SerializedName("field_of_study")
    private String fieldOfStudy;

    /**
     * Getters return the stored value as is, which is null for any field never assigned.
     */
    public final String getBio() {
        return this.bio;
    }

    public final String getEducationDegree() {
        return this.educationDegree;
    }

    public final String getFieldOfStudy() {
        return this.fieldOfStudy;
    }

    public final String getFirstName() {
        return this.firstName;
    }

    public final String getLastName() {
        return this.lastName;
    }

    /**
     * Plain setters store whatever they get, null included. The with* methods below pass the value
     * through Intrinsics.checkParameterIsNotNull first and return this for chaining.
     */
    public final void setBio(String bio) {
        this.bio = bio;
    }

    public final void setEducationDegree(String educationDegree) {
        this.educationDegree = educationDegree;
    }

    public final void setFieldOfStudy(String fieldOfStudy) {
        this.fieldOfStudy = fieldOfStudy;
    }

    public final void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public final void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Chaining example: new UpdateProfileRequest().withFirstName(a).withLastName(b) fills two
     * fields. bio, educationDegree and fieldOfStudy stay null, so default Gson writes only
     * first_name and last_name.
     */
    public final UpdateProfileRequest withBio(String bio) {
        Intrinsics.checkParameterIsNotNull(bio, "bio");
        this.bio = bio;
        return this;
    }

    public final UpdateProfileRequest withEducationDegree(String educationDegree) {
        Intrinsics.checkParameterIsNotNull(educationDegree, "educationDegree");
        this.educationDegree = educationDegree;
        return this;
    }

    public final UpdateProfileRequest withFieldOfStudy(String fieldOfStudy) {
        Intrinsics.checkParameterIsNotNull(fieldOfStudy, "fieldOfStudy");
        this.fieldOfStudy = fieldOfStudy;
        return this;
    }

    public final UpdateProfileRequest withFirstName(String firstName) {
        Intrinsics.checkParameterIsNotNull(firstName, "firstName");
        this.firstName = firstName;
        return this;
    }

    public final UpdateProfileRequest withLastName(String lastName) {
        Intrinsics.checkParameterIsNotNull(lastName, "lastName");
        this.lastName = lastName;
        return this;
    }
}
