/*
 * A customer-order counterparty, parcelled as its Meta first and then four strings in declaration
 * order. The secondary constructor reads them back in that order, and CREATOR only delegates to
 * it.
 */
package com.mileria.kassa.data.moysklad

import android.os.Parcel
import android.os.Parcelable

/**
 * A counterparty (the customer of an order).
 */
data class Agent(
    val meta: Meta = Meta(),
    val id:            String = "",
    val name:          String = "",
    val actualAddress: String = "",
    val phone:         String = "",
) : Parcelable {
    /**
     * Every String field is non-null with an empty default, so readString()!! gets back what
     * writeToParcel wrote. The four strings share one type, so reordering the reads against the
     * writes would put values in the wrong fields silently.
     */
    constructor(parcel: Parcel) : this(
        meta = Meta.CREATOR.createFromParcel(parcel),
        id = parcel.readString()!!,
        name = parcel.readString()!!,
        actualAddress = parcel.readString()!!,
        phone = parcel.readString()!!,
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        meta.writeToParcel(parcel, flags)
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(actualAddress)
        parcel.writeString(phone)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Agent> {
        override fun createFromParcel(parcel: Parcel) = Agent(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Agent?>(size)
    }
}
