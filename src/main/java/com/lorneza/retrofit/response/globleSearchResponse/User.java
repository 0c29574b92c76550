/*
 * Maps one user entry of the search result, with Gson filling the @SerializedName fields and the
 * getters and setters passing values through unchanged. Besides the JSON data it holds
 * SpannableString fields for styled text that are set in code rather than parsed. The nested
 * Interest type maps each element of the user's "interests" array.
 */
package com.lorneza.retrofit.response.globleSearchResponse;

import android.text.SpannableString;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class User {

    private SpannableString firstNameSpan;

    private SpannableString lastNameSpan;
    @SerializedName("bio")
     private String mBio;
    @SerializedName("first_name")
     private String mFirstName;
    @SerializedName("image")
     private String mImage;
    @SerializedName("interests")
     private List<Interest> mInterests = null;
    @SerializedName("last_name")
     private String mLastName;
    /**
     * This is a boxed Long and is null when "user_id" is missing.
     */
    @SerializedName("user_id")
     private Long mUserId;

    /**
     * It is set through setBioSpan, and nothing in this class derives it from mBio.
     */
    private SpannableString bioSpan;

    public SpannableString getBioSpan() {
        return bioSpan;
    }

    public void setBioSpan(SpannableString bioSpan) {
        this.bioSpan = bioSpan;
    }

    /**
     * Shares its JSON key with the field of the same name in Question.
     */
    @SerializedName("selectedInterestId")
    private String selectedInterestId;

    public String getSelectedInterestId() {
        return selectedInterestId;
    }

    public void setSelectedInterestId(String selectedInterestId) {
        this.selectedInterestId = selectedInterestId;
    }

    public String getBio() {
        return mBio;
    }

    public void setBio(String bio) {
        mBio = bio;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public List<Interest> getInterests() {
        return mInterests;
    }

    public void setInterests(List<Interest> interests) {
        mInterests = interests;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public Long getUserId() {
        return mUserId;
    }

    public void setUserId(Long userId) {
        mUserId = userId;
    }


    public class Interest {
        @SerializedName("id")
         private String id;
        @SerializedName("image")
         private String image;
        @SerializedName("value")
         private String value;
        private String valueSpan;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getValueSpan() {
            return valueSpan;
        }

        public void setValueSpan(String valueSpan) {
            this.valueSpan = valueSpan;
        }
    }

}
