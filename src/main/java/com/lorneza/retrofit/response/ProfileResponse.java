/*
 * Carries a user's profile, filled by Gson from JSON or rebuilt from an Android Parcel.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, and
 * CREATOR is the hook Android uses to call that constructor. update merges a second profile into
 * this one, copying only fields that hold something, so a partial response can refresh a stored
 * profile without blanking it. The two setFollowing overloads touch different fields: the int one
 * sets the following count and the boolean one sets the isFollowing flag.
 */
package com.lorneza.retrofit.response;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class ProfileResponse implements Parcelable {

    /**
     * Android finds a Parcelable's creator through this public static CREATOR field; the null
     * marker only selects the public constructor, which delegates to the private one.
     */
    public static final CREATOR CREATOR = new CREATOR(null);

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("image")
    private String image;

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
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("username")
    private String username;

    @Expose
    @SerializedName("login_type")
    private String loginType;

    @Expose
    @SerializedName("education_degree")
    private String educationDegree;

    @Expose
    @SerializedName("field_of_study")
    private String fieldOfStudy;

    @Expose
    @SerializedName("follower")
    private int follower;

    @Expose
    @SerializedName("following")
    private int following;

    @Expose
    @SerializedName("is_following")
    private boolean isFollowing;

    /**
     * isExpert starts as false but is a Boolean, so Gson or setExpert can still store null, which
     * writeToParcel does not accept.
     */
    @Expose
    @SerializedName("is_expert")
    private Boolean isExpert = Boolean.valueOf(false);

    @Expose
    @SerializedName("token")
    private String token;

    /**
     * The interest list starts empty in both constructors, so update and writeTypedList find a
     * list unless setInterest or Gson replaced it.
     */
    @Expose
    @SerializedName("interest")
    private List<Interest> interest;


    public ProfileResponse() {
        this.interest = new ArrayList<>();
    }

    public final String getBio() {
        return this.bio;
    }

    public final String getEducationDegree() {
        return this.educationDegree;
    }

    public final String getEmail() {
        return this.email;
    }

    public final String getFieldOfStudy() {
        return this.fieldOfStudy;
    }

    public final String getFirstName() {
        return this.firstName;
    }

    public final int getFollower() {
        return this.follower;
    }

    public final int getFollowing() {
        return this.following;
    }

    public final int getId() {
        return this.id;
    }

    public final String getImage() {
        return this.image;
    }

    public final List<Interest> getInterest() {
        return this.interest;
    }

    public final String getLastName() {
        return this.lastName;
    }

    public final String getLoginType() {
        return this.loginType;
    }

    public final String getToken() {
        return this.token;
    }

    public final String getUsername() {
        return this.username;
    }

    public final Boolean isExpert() {
        return this.isExpert;
    }

    public final boolean isFollowing() {
        return this.isFollowing;
    }

    public final void setBio(String bio) {
        this.bio = bio;
    }

    public final void setEducationDegree(String educationDegree) {
        this.educationDegree = educationDegree;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final void setExpert(Boolean isExpert) {
        this.isExpert = isExpert;
    }

    public final void setFieldOfStudy(String fieldOfStudy) {
        this.fieldOfStudy = fieldOfStudy;
    }

    public final void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public final void setFollower(int follower) {
        this.follower = follower;
    }

    public final void setFollowing(int following) {
        this.following = following;
    }

    /**
     * Unlike the int overload above, this overload sets the isFollowing flag, not the following
     * count.
     */
    public final void setFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setImage(String image) {
        this.image = image;
    }

    public final void setInterest(List<Interest> interest) {
        // Rejects null so interest stays a list, which update relies on when it calls isEmpty on
        // another profile's list.
        Intrinsics.checkParameterIsNotNull(interest, "<set-?>");
        this.interest = interest;
    }

    public final void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public final void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final void setUsername(String username) {
        this.username = username;
    }


    /**
     * Copies a field from profileResponse only when it carries a value: non-zero for ints,
     * non-empty for strings (TextUtils.isEmpty treats null and "" alike), non-empty for the
     * interest list. For example, an incoming follower of 0 keeps the current count, while 12
     * replaces it. loginType and isExpert are never copied.
     */
    public final void update(ProfileResponse profileResponse) {
        Intrinsics.checkParameterIsNotNull(profileResponse, "profileResponse");
        if (profileResponse.id != 0) {
            this.id = profileResponse.id;
        }
        if (!TextUtils.isEmpty(profileResponse.image)) {
            this.image = profileResponse.image;
        }
        if (!TextUtils.isEmpty(profileResponse.firstName)) {
            this.firstName = profileResponse.firstName;
        }
        if (!TextUtils.isEmpty(profileResponse.lastName)) {
            this.lastName = profileResponse.lastName;
        }
        if (!TextUtils.isEmpty(profileResponse.bio)) {
            this.bio = profileResponse.bio;
        }
        if (!TextUtils.isEmpty(profileResponse.email)) {
            this.email = profileResponse.email;
        }
        if (!TextUtils.isEmpty(profileResponse.fieldOfStudy)) {
            this.fieldOfStudy = profileResponse.fieldOfStudy;
        }
        if (!TextUtils.isEmpty(profileResponse.educationDegree)) {
            this.educationDegree = profileResponse.educationDegree;
        }
        if (!TextUtils.isEmpty(profileResponse.username)) {
            this.username = profileResponse.username;
        }
        if (profileResponse.follower != 0) {
            this.follower = profileResponse.follower;
        }
        if (profileResponse.following != 0) {
            this.following = profileResponse.following;
        }
        // isFollowing has no empty state, so it is always overwritten, including with false when
        // the incoming profile says so.
        this.isFollowing = profileResponse.isFollowing;
        if (!TextUtils.isEmpty(profileResponse.token)) {
            this.token = profileResponse.token;
        }
        if (!profileResponse.interest.isEmpty()) {
            // The list is assigned, not copied, so both profiles then share the same List
            // instance.
            this.interest = profileResponse.interest;
        }
    }


    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }


    /**
     * Field order here must match the Parcel constructor exactly, since a Parcel is read back
     * sequentially; for example, swapping bio and email in one place would put each value in the
     * other field.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        parcel.writeInt(this.id);
        parcel.writeString(this.image);
        parcel.writeString(this.firstName);
        parcel.writeString(this.lastName);
        parcel.writeString(this.bio);
        parcel.writeString(this.email);
        parcel.writeString(this.username);
        parcel.writeString(this.loginType);
        parcel.writeString(this.educationDegree);
        parcel.writeString(this.fieldOfStudy);
        parcel.writeInt(this.follower);
        parcel.writeInt(this.following);
        // Booleans go in as one byte each, 1 for true and 0 for false; the constructor reads any
        // non-zero byte as true.
        parcel.writeByte(this.isFollowing ? (byte) 1 : (byte) 0);

        Boolean expert = this.isExpert;
        if (expert == null) {
            // throws a NullPointerException
            Intrinsics.throwNpe();
        }
        parcel.writeByte(expert.booleanValue() ? (byte) 1 : (byte) 0);
        parcel.writeString(this.token);
        // writeTypedList stores the list's size followed by each Interest; the constructor's
        // readTypedList with Interest.CREATOR reads them back.
        parcel.writeTypedList(this.interest);
    }

    /**
     * Reads fields in writeToParcel's order, first the ints and strings, then the isFollowing and
     * isExpert bytes, then token and the interest list, so isExpert always comes back non-null.
     */
    public ProfileResponse(Parcel parcel) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        this.interest = new ArrayList<>();
        this.id = parcel.readInt();
        this.image = parcel.readString();
        this.firstName = parcel.readString();
        this.lastName = parcel.readString();
        this.bio = parcel.readString();
        this.email = parcel.readString();
        this.username = parcel.readString();
        this.loginType = parcel.readString();
        this.educationDegree = parcel.readString();
        this.fieldOfStudy = parcel.readString();
        this.follower = parcel.readInt();
        this.following = parcel.readInt();
        // expert stays false unless the second flag byte is non-zero.
        boolean expert = false;
        this.isFollowing = parcel.readByte() != (byte) 0;
        if (parcel.readByte() != (byte) 0) {
            expert = true;
        }
        this.isExpert = Boolean.valueOf(expert);
        this.token = parcel.readString();
        parcel.readTypedList(this.interest, Interest.CREATOR);
    }




    /**
     * Builds a ProfileResponse through its Parcel constructor, and newArray gives Android a typed
     * array of the requested size whose slots are all null.
     */
    public static final class CREATOR implements Parcelable.Creator<ProfileResponse> {
        private CREATOR() {
        }

        public CREATOR(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public ProfileResponse createFromParcel(Parcel parcel) {
            Intrinsics.checkParameterIsNotNull(parcel, "parcel");
            return new ProfileResponse(parcel);
        }

        public ProfileResponse[] newArray(int size) {
            return new ProfileResponse[size];
        }
    }
}
