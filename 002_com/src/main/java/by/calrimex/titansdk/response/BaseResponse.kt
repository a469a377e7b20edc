/*
 * Holds a numeric status and an error text, parcelled as an int followed by a string; DocResponse
 * places this two-entry layout at the front of its own.
 */
package by.calrimex.titansdk.response

import android.os.Parcel
import android.os.Parcelable

data class BaseResponse(var status: Int = 0, var error: String = "") : Parcelable {
    /**
     * Stores the enum's ordinal, so reordering Statuses constants changes the status numbers the
     * receiving side sees; the error text comes from Statuses.errorString given the status and
     * detail.
     */
    constructor(status: Statuses, detail: String = "") : this(status.ordinal, Statuses.errorString(status, detail))

    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeInt(status)
            writeString(error)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BaseResponse> = object : Parcelable.Creator<BaseResponse> {
            override fun createFromParcel(parcel: Parcel): BaseResponse = BaseResponse(
                    parcel.readInt(),
                    parcel.readString()!!,
            )

            override fun newArray(size: Int): Array<BaseResponse?> = arrayOfNulls(size)
        }
    }
}
