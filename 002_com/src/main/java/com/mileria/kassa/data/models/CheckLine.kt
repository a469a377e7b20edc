/*
 * Represents one item row of a check and writes its eight fields to a Parcel in declaration order.
 * createFromParcel reads them back by position in that same order, so adding or reordering a field
 * means changing both methods together.
 */
package com.mileria.kassa.data.models

import android.os.Parcel
import android.os.Parcelable

data class CheckLine(
    var productId: String,
    var productName: String,
    var price: Double,
    var quantity: Double,
    var totalSum: Double,
    var discountSum: Double,
    var discountLabel: String,
    var kassaOrderType: Int
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * No count or tag is written, so Check depends on this method writing exactly the fields that
     * createFromParcel reads.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(productId)
        parcel.writeString(productName)
        parcel.writeDouble(price)
        parcel.writeDouble(quantity)
        parcel.writeDouble(totalSum)
        parcel.writeDouble(discountSum)
        parcel.writeString(discountLabel)
        parcel.writeInt(kassaOrderType)
    }

    companion object CREATOR : Parcelable.Creator<CheckLine> {
        override fun createFromParcel(parcel: Parcel): CheckLine {
            // Kotlin evaluates arguments left to right, which keeps these positional reads in the
            // order they were written; each !! throws if a string comes back null.
            return CheckLine(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readString()!!,
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<CheckLine?> = arrayOfNulls(size)
    }
}
