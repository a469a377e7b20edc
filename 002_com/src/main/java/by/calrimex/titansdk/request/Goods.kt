/*
 * Parcelable product description with a name, an integer code type and a barcode, all defaulting
 * to empty or zero.
 */
package by.calrimex.titansdk.request

import android.os.Parcel
import android.os.Parcelable

data class Goods(val name: String = "",
                 val codeType: Int = 0,
                 val barcode: String = "") : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeInt(codeType)
        dest.writeString(barcode)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Goods> = object : Parcelable.Creator<Goods> {
            // Fields are read in write order, name, code type, barcode; a null string read back
            // turns into an empty string.
            override fun createFromParcel(parcel: Parcel) = Goods(
                parcel.readString() ?: "",
                parcel.readInt(),
                parcel.readString() ?: ""
            )

            override fun newArray(size: Int): Array<Goods?> {
                return arrayOfNulls(size)
            }
        }
    }
}
