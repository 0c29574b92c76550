/*
 * Parcelable and Serializable model of one interest, with Gson-mapped id, value, image and
 * is_selected fields. The secondary constructors each set a subset of fields over the defaults of
 * id 0, null strings and unselected. The Parcel constructor and writeToParcel must agree on field
 * order, and CREATOR rebuilds instances through the Parcel constructor. Equality and hashing cover
 * only id, image and value.
 */
package com.lorneza.retrofit.response

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Interest constructor() : Parcelable, Serializable {
    @Expose
    @SerializedName("id")
    var id: Int? = 0
    @Expose
    @SerializedName("value")
    var value: String? = null
    @Expose
    @SerializedName("image")
    var image: String? = null
    @Expose
    @SerializedName("is_selected")
    var isSelected: Boolean = false

    /**
     * Reads id, image, value and then a selection byte, the same order writeToParcel uses;
     * changing either side alone corrupts unparceled objects.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        image = parcel.readString()
        value = parcel.readString()
        // Any nonzero byte reads as true, and writeToParcel writes only 1 or 0.
        isSelected = parcel.readByte() != 0.toByte()
    }

    constructor(value: String, image: String, isSelected: Boolean) : this() {
        this.value = value
        this.image = image
        this.isSelected = isSelected
    }

    constructor(id: Int, value: String, image: String, isSelected: Boolean) : this() {
        this.id = id
        this.value = value
        this.image = image
        this.isSelected = isSelected
    }

    constructor(value: String, image: String) : this() {
        this.value = value
        this.image = image
    }

    constructor(id: Int) : this() {
        this.id = id
    }

    /**
     * Copies id, image and value but leaves this object's isSelected as it was.
     */
    fun update(interest: Interest) {
        this.id = interest.id
        this.image = interest.image
        this.value = interest.value
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The id!! throws if id has been set to null; it starts at 0.
        parcel.writeInt(id!!)
        parcel.writeString(image)
        parcel.writeString(value)
        parcel.writeByte(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * isSelected is not compared, so two interests differing only in selection are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Interest
        if (id != other.id) return false
        if (image != other.image) return false
        if (value != other.value) return false
        return true
    }

    override fun hashCode(): Int {
        // Also uses id!!, so hashing an interest with a null id throws.
        var result = id!!
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    companion object CREATOR : Parcelable.Creator<Interest> {
        override fun createFromParcel(parcel: Parcel): Interest {
            return Interest(parcel)
        }

        override fun newArray(size: Int): Array<Interest?> {
            return arrayOfNulls(size)
        }
    }
}
