/*
 * Parcelable money order holding a total sum and a deposit flag, which defaults to true, so a
 * withdrawal must set it to false.
 */
package by.calrimex.titansdk.request

import android.os.Parcel
import android.os.Parcelable

data class MoneyOrderRequest(
    val totalSum: Double = 0.0,
    val isDeposit: Boolean = true
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(totalSum)
        // The flag goes as 1 or 0 and is read back as true for any nonzero int.
        dest.writeInt(if (isDeposit) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MoneyOrderRequest> = object : Parcelable.Creator<MoneyOrderRequest> {
            override fun createFromParcel(parcel: Parcel) = MoneyOrderRequest(
                parcel.readDouble(),
                parcel.readInt() != 0
            )

            override fun newArray(size: Int): Array<MoneyOrderRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
