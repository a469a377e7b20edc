/*
 * Pairs a DocumentHeader with an isDeposit flag, and parcels them as the header's fields followed
 * by a single int.
 */
package com.mileria.kassa.data.models

import android.os.Parcel
import android.os.Parcelable

data class MoneyOrder(
    var header: DocumentHeader,
    var isDeposit: Boolean
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        header.writeToParcel(parcel, flags)
        // The flag is stored as 1 or 0, and reading treats any nonzero int as true.
        parcel.writeInt(if (isDeposit) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<MoneyOrder> {
        override fun createFromParcel(parcel: Parcel): MoneyOrder {
            // The header is read first because writeToParcel writes it before the flag.
            return MoneyOrder(
                DocumentHeader.CREATOR.createFromParcel(parcel),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<MoneyOrder?> = arrayOfNulls(size)
    }
}
