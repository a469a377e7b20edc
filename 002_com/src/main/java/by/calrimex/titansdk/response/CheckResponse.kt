/*
 * Extends a document response with three money totals. writeToParcel writes the nested DocResponse
 * inline, so the full layout is a status int, an error string, three DocResponse strings, then the
 * cash, cashless and other sums as doubles; createFromParcel must consume them in that same order.
 */
package by.calrimex.titansdk.response

import android.os.Parcel
import android.os.Parcelable

data class CheckResponse(
        val docResponse: DocResponse,
        val cashSum: Double = 0.0,
        val cashlessSum: Double = 0.0,
        val otherSum: Double = 0.0,
) : Parcelable {
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            // Writing inline puts no class marker in the parcel, so the reader must call
            // DocResponse.CREATOR directly rather than readParcelable.
            docResponse.writeToParcel(this, flags)
            writeDouble(cashSum)
            writeDouble(cashlessSum)
            writeDouble(otherSum)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CheckResponse> =
                object : Parcelable.Creator<CheckResponse> {
                    override fun createFromParcel(parcel: Parcel): CheckResponse = CheckResponse(
                            DocResponse.CREATOR.createFromParcel(parcel),
                            parcel.readDouble(),
                            parcel.readDouble(),
                            parcel.readDouble(),
                    )

                    override fun newArray(size: Int): Array<CheckResponse?> = arrayOfNulls(size)
                }
    }
}
