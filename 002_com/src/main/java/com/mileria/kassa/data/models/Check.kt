/*
 * Holds a sale or refund document: a shared header, payment sums by kind, a discount summary and
 * its item lines. It flattens all of this into a Parcel and back. The header and each line write
 * their own fields inline with no markers, so the read order in createFromParcel must mirror the
 * write order exactly.
 */
package com.mileria.kassa.data.models

import android.os.Parcel
import android.os.Parcelable

data class Check(
    var header: DocumentHeader,
    var isRefund: Boolean,
    var cashSum: Double,
    var cashlessSum: Double,
    var otherSum: Double,
    var onlineSum: Double,
    var sdacha: Double,
    var totalDiscountSum: Double,
    var discountLabel: String,
    var lines: ArrayList<CheckLine> = ArrayList()
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The header's fields are written first with no length or tag, so createFromParcel must
        // read the header before any other field.
        header.writeToParcel(parcel, flags)
        parcel.writeInt(if (isRefund) 1 else 0)
        parcel.writeDouble(cashSum)
        parcel.writeDouble(cashlessSum)
        parcel.writeDouble(otherSum)
        parcel.writeDouble(onlineSum)
        parcel.writeDouble(sdacha)
        parcel.writeDouble(totalDiscountSum)
        parcel.writeString(discountLabel)
        // The count comes before the lines so the reader knows how many CheckLine records to
        // consume; for example, two lines give the int 2 followed by two line records back to
        // back.
        parcel.writeInt(lines.size)
        lines.forEach { it.writeToParcel(parcel, flags) }
    }

    companion object CREATOR : Parcelable.Creator<Check> {
        override fun createFromParcel(parcel: Parcel): Check {
            val header = DocumentHeader.CREATOR.createFromParcel(parcel)
            val isRefund = parcel.readInt() != 0
            val cashSum = parcel.readDouble()
            val cashlessSum = parcel.readDouble()
            val otherSum = parcel.readDouble()
            val onlineSum = parcel.readDouble()
            val sdacha = parcel.readDouble()
            val totalDiscountSum = parcel.readDouble()
            // discountLabel is a non-null property, so it is never written as null; a null here
            // means the stream is out of step, and !! then throws NullPointerException.
            val discountLabel = parcel.readString()!!

            val size = parcel.readInt()
            // Presizing with the read count only reserves capacity; the list starts empty and
            // repeat fills it with exactly size lines, so a count of 0 gives an empty list.
            val list = ArrayList<CheckLine>(size)
            repeat(size) { list.add(CheckLine.CREATOR.createFromParcel(parcel)) }

            return Check(header, isRefund, cashSum, cashlessSum, otherSum, onlineSum, 
                        sdacha, totalDiscountSum, discountLabel, list)
        }

        override fun newArray(size: Int): Array<Check?> = arrayOfNulls(size)
    }
}
