/*
 * Parcelable receipt line holding goods, price, quantity and an optional discount label and sum,
 * written and read field by field in one fixed order.
 */
package by.calrimex.titansdk.request

import android.os.Parcel
import android.os.Parcelable

data class CheckLine(
    val goods: Goods,
    val price: Double,
    val quantity: Double,
    val discountLabel: String = "",
    val discountSum: Double = 0.0
) : Parcelable{

    /**
     * Goods is written inline with no length or null marker, so createFromParcel must read it
     * first with Goods.CREATOR before the numbers.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        goods.writeToParcel(dest, flags)
        dest.writeDouble(price)
        dest.writeDouble(quantity)
        dest.writeString(discountLabel)
        dest.writeDouble(discountSum)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CheckLine> = object : Parcelable.Creator<CheckLine> {
            override fun createFromParcel(parcel: Parcel) = CheckLine(
                Goods.CREATOR.createFromParcel(parcel),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readString() ?: "",
                parcel.readDouble()
            )

            override fun newArray(size: Int): Array<CheckLine?> {
                return arrayOfNulls(size)
            }
        }
    }
}
