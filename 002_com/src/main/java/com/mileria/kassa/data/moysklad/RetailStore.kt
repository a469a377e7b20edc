/*
 * Flattens a store's settings into a Parcel and rebuilds them, so the object can pass between
 * Android components. Writing and reading must visit the fields in the same order, because a
 * Parcel keeps no field names. The nested Meta and RetailStoreCashiers parts write and read
 * themselves at their own positions in that sequence.
 */
package com.mileria.kassa.data.moysklad

import android.os.Parcel
import android.os.Parcelable

data class RetailStore(
        val meta: Meta = Meta(),
        val id: String = "",
        val name: String = "",
        val discountEnable: Boolean = false,
        val discountMaxPercent: Double = 0.0,
        val priceType: String = "",
        val allowCreateProducts: Boolean = false,
        val archived: Boolean = false,
        val cashiers: RetailStoreCashiers = RetailStoreCashiers(arrayListOf()),
        val allowCustomPrice: Boolean = false
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        meta.writeToParcel(parcel, flags)
        parcel.writeString(id)
        parcel.writeString(name)
        // Booleans travel as ints, 1 or 0, and are read back as true for any nonzero value.
        parcel.writeInt(if (discountEnable) 1 else 0)
        parcel.writeDouble(discountMaxPercent)
        parcel.writeString(priceType)
        parcel.writeInt(if (allowCreateProducts) 1 else 0)
        parcel.writeInt(if (archived) 1 else 0)
        cashiers.writeToParcel(parcel, flags)
        parcel.writeInt(if (allowCustomPrice) 1 else 0)
    }

    /**
     * Returns 0, setting none of the Parcelable content flags such as CONTENTS_FILE_DESCRIPTOR.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RetailStore> {
        override fun createFromParcel(parcel: Parcel): RetailStore {
            // Reads run in the constructor's argument order, matching writeToParcel step by step;
            // a null string comes back as "", never null.
            return RetailStore(
                    Meta.CREATOR.createFromParcel(parcel),
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readInt() != 0,
                    parcel.readDouble(),
                    parcel.readString() ?: "",
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    RetailStoreCashiers.CREATOR.createFromParcel(parcel),
                    parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<RetailStore?> {
            return arrayOfNulls(size)
        }

    }

}
