/*
 * A Parcelable annulment record whose write and read must mirror each other field for field. The
 * header goes first through DocumentHeader's own writeToParcel and CREATOR, then the check number
 * and the three doubles, in the same order on both sides.
 */
package com.mileria.kassa.data.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Annulment of a check: inline header of the annulment document, then the annulled check's number
 * and its sums by payment kind.
 */
data class Rollback(
    var header: DocumentHeader,
    var checkNumber: String,
    var cashSum: Double,
    var cashlessSum: Double,
    var otherSum: Double
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        header.writeToParcel(parcel, flags)
        parcel.writeString(checkNumber)
        parcel.writeDouble(cashSum)
        parcel.writeDouble(cashlessSum)
        parcel.writeDouble(otherSum)
    }

    companion object CREATOR : Parcelable.Creator<Rollback> {
        /**
         * The reads must follow writeToParcel exactly. The three sums are all doubles, so swapping
         * two reads would swap the sums without any error. checkNumber is a non-null String when
         * written, so readString()!! receives what writeToParcel wrote.
         */
        override fun createFromParcel(parcel: Parcel): Rollback {
            return Rollback(
                DocumentHeader.CREATOR.createFromParcel(parcel),
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble()
            )
        }

        /**
         * Java array creation for the Parcelable contract; the slots start as null.
         */
        override fun newArray(size: Int): Array<Rollback?> = arrayOfNulls(size)
    }
}
