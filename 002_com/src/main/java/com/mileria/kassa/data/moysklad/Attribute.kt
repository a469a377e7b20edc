package com.mileria.kassa.data.moysklad

import android.os.Parcel
import android.os.Parcelable

/**
 * A named metadata entry with its meta: an additional field of customer orders, or one of their
 * states.
 */
data class Attribute(
    val meta: Meta = Meta(),
    val name: String = "",
) : Parcelable {
    /**
     * Mirrors writeToParcel: inline meta, then name; a change must be made in both places.
     */
    constructor(parcel: Parcel) : this(
        meta = Meta.CREATOR.createFromParcel(parcel),
        name = parcel.readString()!!,
    )

    /**
     * meta is written with no null marker, since the constructor reads it straight back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        meta.writeToParcel(parcel, flags)
        parcel.writeString(name)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Attribute> {
        override fun createFromParcel(parcel: Parcel) = Attribute(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Attribute?>(size)
    }
}
