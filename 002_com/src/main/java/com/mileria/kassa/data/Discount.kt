/*
 * Holds a discount value, its kind as one of the DiscountType codes, and an optional label, with
 * display strings and Parcelable support. For TYPE_MONEY the value is an amount. Otherwise it is a
 * fraction that readableDiscountText multiplies by 100, so 0.15 is shown as "15.00".
 */
package com.mileria.kassa.data

import android.os.Parcel
import android.os.Parcelable

data class Discount(
        var discount: Double,
        var type: Int,
        var label: String = ""
) : Parcelable {

    /**
     * A non-empty label replaces the unit. Otherwise money shows "BYN", and any other type value,
     * not only TYPE_PERCENTAGE, shows "%".
     */
    val typeLabel: String
        get() = if (label.isNotEmpty()) {
            label
        } else if (type == DiscountType.TYPE_MONEY) {
            "BYN"
        } else {
            "%"
        }

    val readableDiscountText: String
        get() {
            return if (type == DiscountType.TYPE_MONEY) {
                // String.format without a locale uses the device default, so the decimal separator
                // can be a comma.
                String.format("%.2f", discount)
            } else {
                String.format("%.2f", discount * 100)
            }
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(discount)
        parcel.writeInt(type)
        parcel.writeString(label)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Discount> {
        /**
         * Fields are read in the same order writeToParcel writes them: double, int, string.
         */
        override fun createFromParcel(parcel: Parcel): Discount {
            val discount = parcel.readDouble()
            val type = parcel.readInt()
            val label = parcel.readString()!!
            return Discount(discount, type, label)
        }

        override fun newArray(size: Int): Array<Discount?> {
            return arrayOfNulls(size)
        }
    }
}
