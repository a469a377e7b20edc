/*
 * Holds four link strings describing a remote entity and carries them through an Android Parcel,
 * written and read in declaration order.
 */
package com.mileria.kassa.data.moysklad

import android.os.Parcel
import android.os.Parcelable

data class Meta(
    val href: String = "",
    val metadataHref: String = "",
    val type: String = "",
    val mediaType: String = ""
) : Parcelable {
    /**
     * The fields are non-null Strings, so each read gets back a value writeToParcel wrote; the
     * four reads must keep the write order or the fields silently swap.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(href)
        parcel.writeString(metadataHref)
        parcel.writeString(type)
        parcel.writeString(mediaType)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Meta> {
        override fun createFromParcel(parcel: Parcel): Meta {
            return Meta(parcel)
        }

        override fun newArray(size: Int): Array<Meta?> {
            return arrayOfNulls(size)
        }
    }
}
