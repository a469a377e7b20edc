/*
 * Passes a price value and its price type through a Parcel, writing the Int and then the String
 * and reading them back in that order.
 */
package com.mileria.kassa.data.moysklad

import android.os.Parcel
import android.os.Parcelable

data class SalePrice(
        val value: Int = 0,
        val priceType: String = ""
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(value)
        parcel.writeString(priceType)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SalePrice> {
        override fun createFromParcel(parcel: Parcel): SalePrice {
            // A null price type read back becomes "", which is the same as the default.
            return SalePrice(
                    parcel.readInt(),
                    parcel.readString() ?: ""
            )
        }

        override fun newArray(size: Int): Array<SalePrice?> {
            return arrayOfNulls(size)
        }

    }
}
