/*
 * Parcelable request that carries only a cashier string, written and read as one parcel string.
 */
package by.calrimex.titansdk.request

import android.os.Parcel
import android.os.Parcelable

data class OpenRequest(val cashier: String) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(cashier)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OpenRequest> = object : Parcelable.Creator<OpenRequest> {
            override fun createFromParcel(parcel: Parcel) = OpenRequest(
                parcel.readString() ?: ""
            )

            override fun newArray(size: Int): Array<OpenRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
