/*
 * Parcels a report request whose only setting is the noPrint switch, which defaults to false and
 * travels as a single int entry.
 */
package by.calrimex.titansdk.request

import android.os.Parcel
import android.os.Parcelable

data class ReportRequest(val noPrint: Boolean = false) : Parcelable {
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            // The Boolean is encoded as 1 for true and 0 for false.
            writeInt(if (noPrint) 1 else 0)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReportRequest> = object : Parcelable.Creator<ReportRequest> {
            override fun createFromParcel(parcel: Parcel): ReportRequest = ReportRequest(
                    parcel.readInt() != 0,
            )

            override fun newArray(size: Int): Array<ReportRequest?> = arrayOfNulls(size)
        }
    }
}
