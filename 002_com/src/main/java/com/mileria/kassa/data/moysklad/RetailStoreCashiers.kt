/*
 * Sends the cashier Employee rows through a Parcel as a count followed by each row in list order,
 * and rebuilds the list from that count and those rows.
 */
package com.mileria.kassa.data.moysklad

import android.os.Parcel
import android.os.Parcelable

data class RetailStoreCashiers(val rows: ArrayList<Employee>) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The count must come first, since createFromParcel uses it to know how many rows to read;
        // an empty list writes just 0 and reads back as an empty list.
        parcel.writeInt(rows.size)
        for (item in rows) {
            item.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RetailStoreCashiers> {
        override fun createFromParcel(parcel: Parcel): RetailStoreCashiers {
            val size = parcel.readInt()
            val rows = ArrayList<Employee>(size)
            for (i: Int in 0 until size) {
                rows.add(
                        Employee.CREATOR.createFromParcel(parcel)
                )
            }
            return RetailStoreCashiers(rows)
        }

        override fun newArray(size: Int): Array<RetailStoreCashiers?> {
            return arrayOfNulls(size)
        }

    }
}
