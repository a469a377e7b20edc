/*
 * Carries a payment sum and an integer type flag through a Parcel, written as one double and then
 * one int.
 */
package by.calrimex.titansdk.request

import android.os.Parcel
import android.os.Parcelable

data class Payment(val sum: Double, val typeFlag: Int) : Parcelable {
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeDouble(sum)
            writeInt(typeFlag)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Payment> = object : Parcelable.Creator<Payment> {
            // Reads must follow the write order exactly, double then int, or both values come back
            // wrong.
            override fun createFromParcel(parcel: Parcel): Payment = Payment(parcel.readDouble(), parcel.readInt(),
                    )

            override fun newArray(size: Int): Array<Payment?> = arrayOfNulls(size)
        }
    }
}
