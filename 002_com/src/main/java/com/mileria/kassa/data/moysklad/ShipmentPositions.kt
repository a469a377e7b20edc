/*
 * Parcels a list of shipment Position rows as an int count followed by each Position's own parcel
 * data, then rebuilds the list by reading the same order back.
 */
package com.mileria.kassa.data.moysklad

import android.os.Parcel
import android.os.Parcelable

data class ShipmentPositions(var rows: ArrayList<Position> = arrayListOf()) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt().let { size ->
            ArrayList<Position>(size).apply {
                repeat(size) { add(Position.CREATOR.createFromParcel(parcel)) }
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(rows.size)
        for (position in rows) {
            position.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ShipmentPositions> {
        override fun createFromParcel(parcel: Parcel) = ShipmentPositions(parcel)

        override fun newArray(size: Int): Array<ShipmentPositions?> = arrayOfNulls(size)
    }
}
