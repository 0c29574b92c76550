/*
 * Carries the result of an OTP request as Gson maps it, and can be passed through an Android
 * Parcel. writeToParcel writes otp, mobileNumber, type and verificationId in that order, and the
 * Parcel constructor reads them in the same order. CREATOR is the hook Android uses to run that
 * constructor.
 */
package com.lorneza.retrofit.response;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class SendOtpResponse implements Parcelable {

    public static final CREATOR CREATOR = new CREATOR(null);

    @Expose
    @SerializedName("otp")
    private String otp;

    @Expose
    @SerializedName("type")
    private int type;

    /**
     * verificationId and mobileNumber start as empty strings, so an absent key reads as "" rather
     * than null; the plain setters and readString can still store null.
     */
    @Expose
    @SerializedName("verification_id")
    private String verificationId = "";

    @Expose
    @SerializedName("mobile_number")
    private String mobileNumber = "";

    public SendOtpResponse() {
    }

    public final String getMobileNumber() {
        return this.mobileNumber;
    }

    public final String getOtp() {
        return this.otp;
    }

    public final int getType() {
        return this.type;
    }

    public final String getVerificationId() {
        return this.verificationId;
    }

    public final void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public final void setOtp(String otp) {
        this.otp = otp;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setVerificationId(String verificationId) {
        this.verificationId = verificationId;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order differs from the field declaration order, with mobileNumber before type, so
     * the constructor below must follow this method rather than the declarations.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        parcel.writeString(this.otp);
        parcel.writeString(this.mobileNumber);
        parcel.writeInt(this.type);
        parcel.writeString(this.verificationId);
    }

    /**
     * Reading out of order would shift values between fields, for example putting the mobile
     * number into otp.
     */
    public SendOtpResponse(Parcel parcel) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        this.otp = parcel.readString();
        this.mobileNumber = parcel.readString();
        this.type = parcel.readInt();
        this.verificationId = parcel.readString();
    }


    /**
     * Android uses this to rebuild a SendOtpResponse from a Parcel; newArray returns an array of
     * the given size with every slot null.
     */
    public static final class CREATOR implements Parcelable.Creator<SendOtpResponse> {

        private CREATOR() {
        }

        public CREATOR(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }


        public SendOtpResponse createFromParcel(Parcel parcel) {
            Intrinsics.checkParameterIsNotNull(parcel, "parcel");
            return new SendOtpResponse(parcel);
        }


        public SendOtpResponse[] newArray(int size) {
            return new SendOtpResponse[size];
        }
    }

}
