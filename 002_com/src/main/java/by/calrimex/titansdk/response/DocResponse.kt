/*
 * Adds a document number, position and uID to a BaseResponse; writeToParcel first delegates to the
 * BaseResponse so its int and string sit at the front, then appends the three strings, and
 * CheckResponse reuses this whole sequence as its prefix.
 */
package by.calrimex.titansdk.response

import android.os.Parcel
import android.os.Parcelable

data class DocResponse(
        var baseResponse: BaseResponse,
        var number: String = "",
        var position: String = "",
        var uID: String = ""
) : Parcelable {
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            baseResponse.writeToParcel(this, flags)
            writeString(number)
            writeString(position)
            writeString(uID)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DocResponse> =
                object : Parcelable.Creator<DocResponse> {
                    // Reading the BaseResponse first moves the parcel past its two entries so the
                    // three readString calls land on number, position and uID in order; each !!
                    // throws on a null string.
                    override fun createFromParcel(parcel: Parcel): DocResponse = DocResponse(
                            BaseResponse.CREATOR.createFromParcel(parcel),
                            parcel.readString()!!,
                            parcel.readString()!!,
                            parcel.readString()!!,
                    )

                    override fun newArray(size: Int): Array<DocResponse?> = arrayOfNulls(size)
                }
    }
}
