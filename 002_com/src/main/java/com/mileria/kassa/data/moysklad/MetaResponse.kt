/*
 * Holds a list of Attribute states and parcels it as a count followed by each attribute's own
 * parcel form. The reader rebuilds the list by calling Attribute's creator count times, so that
 * reader must consume exactly what Attribute.writeToParcel writes.
 */
package com.mileria.kassa.data.moysklad

import android.os.Parcel
import android.os.Parcelable

data class MetaResponse(
    val states: ArrayList<Attribute> = arrayListOf<Attribute>()
) : Parcelable {
    // Size followed by each attribute, with no per-item null markers
    constructor(parcel: Parcel) : this(
        parcel.readInt().let { size ->
            ArrayList<Attribute>(size).apply {
                // An empty list writes a count of 0 and reads back as an empty list.
                repeat(size) { add(Attribute.CREATOR.createFromParcel(parcel)) }
            }
        }
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(states.size)
        for (attribute in states) {
            attribute.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MetaResponse> {
        override fun createFromParcel(parcel: Parcel): MetaResponse {
            return MetaResponse(parcel)
        }

        override fun newArray(size: Int): Array<MetaResponse?> {
            return arrayOfNulls(size)
        }
    }
}
