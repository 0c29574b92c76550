/*
 * Plain holder for one tbl_media row that can also be passed between Android components as a
 * Parcel. DAO code fills it through the setters. writeToParcel, together with the Parcel
 * constructor reached through CREATOR, turns it into a flat sequence of values and back. Equality
 * and hashing use only id.
 */
package com.lorneza.database.helper;

import android.os.Parcel;
import android.os.Parcelable;

public final class MediaEntity implements Parcelable {

    public static final Creator CREATOR = new Creator();

    public MediaEntity() {}

    /**
     * Stays 0 until the row is stored; the DAO insert turns 0 into a freshly generated key.
     */
    private int id;

    private String filePath;

    private String actionType;

    private int fileType;

    private String mediaId;

    private int uploadType;

    private boolean isUploading;

    public final int getId() {
        return this.id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final String getFilePath() {
        return this.filePath;
    }

    public final void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public final String getActionType() {
        return this.actionType;
    }

    public final void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public final int getFileType() {
        return this.fileType;
    }

    public final void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public final String getMediaId() {
        return this.mediaId;
    }

    public final void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public final int getUploadType() {
        return this.uploadType;
    }

    public final void setUploadType(int uploadType) {
        this.uploadType = uploadType;
    }

    public final boolean isUploading() {
        return this.isUploading;
    }

    public final void setUploading(boolean isUploading) {
        this.isUploading = isUploading;
    }

    /**
     * Two entities with the same id are equal even if every other field differs. As a result,
     * unsaved entities, which all have id 0, compare equal to each other and collide in sets.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof MediaEntity && ((MediaEntity) other).id == this.id;
    }

    @Override
    public int hashCode() {
        return this.id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Fields are written in the order id, filePath, fileType, mediaId, actionType, uploadType,
        // isUploading, which differs from declaration order. The Parcel constructor must read them
        // in exactly this order, or values shift into the wrong fields.
        parcel.writeInt(this.id);
        parcel.writeString(this.filePath);
        parcel.writeInt(this.fileType);
        parcel.writeString(this.mediaId);
        parcel.writeString(this.actionType);
        parcel.writeInt(this.uploadType);
        // The boolean is written as a single byte, 1 or 0, and any nonzero byte reads back as
        // true.
        parcel.writeByte(this.isUploading ? (byte) 1 : (byte) 0);
    }


    public MediaEntity(Parcel parcel) {
        this();
        this.id = parcel.readInt();
        this.filePath = parcel.readString();
        this.fileType = parcel.readInt();
        this.mediaId = parcel.readString();
        this.actionType = parcel.readString();
        this.uploadType = parcel.readInt();
        this.isUploading = parcel.readByte() != (byte) 0;
    }

    /**
     * Parcelable.Creator used to rebuild entities and arrays of them; its private constructor
     * leaves CREATOR as the only instance.
     */
    public static final class Creator implements Parcelable.Creator {

        private Creator() {
        }

        public MediaEntity createEntity(Parcel parcel) {
            return new MediaEntity(parcel);
        }

        public MediaEntity[] createArray(int size) {
            return new MediaEntity[size];
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return this.createEntity(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return this.createArray(size);
        }
    }
}
