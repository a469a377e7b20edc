/*
 * Parcels a rollback request identified only by a cheque number, which is written and read as one
 * string so the layout stays a single entry.
 */
package by.calrimex.titansdk.request

import android.os.Parcel
import android.os.Parcelable

data class RollbackRequest(val chequeNumber: String) : Parcelable {
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeString(chequeNumber)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RollbackRequest> =
                object : Parcelable.Creator<RollbackRequest> {
                    override fun createFromParcel(parcel: Parcel): RollbackRequest =
                            RollbackRequest(parcel.readString()!!)

                    override fun newArray(size: Int): Array<RollbackRequest?> = arrayOfNulls(size)
                }
    }
}
