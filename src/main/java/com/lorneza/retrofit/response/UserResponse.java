package com.lorneza.retrofit.response;

import b.c.a.b_2;

import com.google.a.a.a_2;
import com.google.a.a.c_2;

/**
 * Offers plain setters and with-methods that set a field and return this for chaining. Both change
 * this instance in place rather than making a copy.
 */
public final class UserResponse {
    @a_2
    @c_2(a = "id")
    private int id;
    @a_2
    @c_2(a = "bio")
    private String bio;
    @a_2
    @c_2(a = "first_name")
    private String firstName;
    /**
     * Boxed, so it is null until set, unlike the primitive isFollowing in ProfileResponse.
     */
    @a_2
    @c_2(a = "is_following")
    private Boolean isFollowing;
    @a_2
    @c_2(a = "image")
    private String image;
    /**
     * Held as a single String here, while ProfileResponse keeps interests as a List of Interest.
     */
    @a_2
    @c_2(a = "interests")
    private String interests;
    @a_2
    @c_2(a = "last_name")
    private String lastName;
    @a_2
    @c_2(a = "user_id")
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
     * The string with-methods pass the argument to b_2.b first, which the matching plain setters
     * do not. withId and withUserId take ints and skip that step.
     */
    public final UserResponse withBio(String bio) {
        b_2.b(bio, "bio");
        this.bio = bio;
        return this;
    }

    public final UserResponse withFirstName(String firstName) {
        b_2.b(firstName, "firstName");
        this.firstName = firstName;
        return this;
    }

    public final UserResponse withId(int id) {
        this.id = id;
        return this;
    }

    public final UserResponse withImage(String image) {
        b_2.b(image, "image");
        this.image = image;
        return this;
    }

    public final UserResponse withInterests(String interests) {
        b_2.b(interests, "interests");
        this.interests = interests;
        return this;
    }

    public final UserResponse withLastName(String lastName) {
        b_2.b(lastName, "lastName");
        this.lastName = lastName;
        return this;
    }

    public final UserResponse withUserId(int userId) {
        this.userId = userId;
        return this;
    }
}
