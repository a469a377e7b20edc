/*
 * Carries the fields that checks and money orders share, and parcels them as four strings followed
 * by one double. Check and MoneyOrder embed it by calling writeToParcel and CREATOR directly, so
 * it has no separate marker in their streams.
 */
package com.mileria.kassa.data.models

import android.os.Parcel
import android.os.Parcelable

data class DocumentHeader(
    var chequeNumber: String,
    var uid: String,
    var date: String,
    var cashier: String,
    var totalSum: Double
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(chequeNumber)
        parcel.writeString(uid)
        parcel.writeString(date)
        parcel.writeString(cashier)
        parcel.writeDouble(totalSum)
    }

    companion object CREATOR : Parcelable.Creator<DocumentHeader> {
        /**
         * Reads the four strings and then the total in write order; a null string fails at its !!.
         */
        override fun createFromParcel(parcel: Parcel): DocumentHeader {
            return DocumentHeader(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<DocumentHeader?> = arrayOfNulls(size)
    }
}
