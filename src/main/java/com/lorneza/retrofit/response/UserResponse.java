/*
 * Holds a brief user entry mapped by Gson, with plain getters and setters. The with-methods set
 * the same fields and return this, so a caller can build one in a single chained expression such
 * as new UserResponse().withId(3).withFirstName(name).
 */
package com.lorneza.retrofit.response;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class UserResponse {
    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("bio")
    private String bio;
    @Expose
    @SerializedName("first_name")
    private String firstName;
    /**
     * isFollowing is a Boolean, so it stays null when the key is absent and needs a null check
     * before unboxing.
     */
    @Expose
    @SerializedName("is_following")
    private Boolean isFollowing;
    @Expose
    @SerializedName("image")
    private String image;
    /**
     * interests is held as a single string from the "interests" key, not as a list.
     */
    @Expose
    @SerializedName("interests")
    private String interests;
    @Expose
    @SerializedName("last_name")
    private String lastName;
    /**
     * id and userId are separate keys, both primitive ints that default to 0 when missing.
     */
    @Expose
    @SerializedName("user_id")
    private int userId;

    public final String getBio() {
        return this.bio;
    }

    public final String getFirstName() {
        return this.firstName;
    }

    public final int getId() {
        return this.id;
    }

    public final String getImage() {
        return this.image;
    }

    public final String getInterests() {
        return this.interests;
    }

    public final String getLastName() {
        return this.lastName;
    }

    public final int getUserId() {
        return this.userId;
    }

    public final Boolean isFollowing() {
        return this.isFollowing;
    }

    public final void setBio(String bio) {
        this.bio = bio;
    }

    public final void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Sets the isFollowing flag; the getter for it is isFollowing.
     */
    public final void setFollowing(Boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setImage(String image) {
        this.image = image;
    }

    public final void setInterests(String interests) {
        this.interests = interests;
    }

    public final void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public final void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * The string with-methods pass the argument to Intrinsics.checkParameterIsNotNull first, which the matching plain setters
     * do not. withId and withUserId take ints and skip that step.
     */
    public final UserResponse withBio(String bio) {
        Intrinsics.checkParameterIsNotNull(bio, "bio");
        this.bio = bio;
        return this;
    }

    public final UserResponse withFirstName(String firstName) {
        Intrinsics.checkParameterIsNotNull(firstName, "firstName");
        this.firstName = firstName;
        return this;
    }

    /**
     * Returns the same instance it changed, so each link of a chain acts on one object.
     */
    public final UserResponse withId(int id) {
        this.id = id;
        return this;
    }

    public final UserResponse withImage(String image) {
        Intrinsics.checkParameterIsNotNull(image, "image");
        this.image = image;
        return this;
    }

    public final UserResponse withInterests(String interests) {
        Intrinsics.checkParameterIsNotNull(interests, "interests");
        this.interests = interests;
        return this;
    }

    public final UserResponse withLastName(String lastName) {
        Intrinsics.checkParameterIsNotNull(lastName, "lastName");
        this.lastName = lastName;
        return this;
    }

    public final UserResponse withUserId(int userId) {
        this.userId = userId;
        return this;
    }
}
