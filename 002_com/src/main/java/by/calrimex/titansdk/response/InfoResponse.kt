/*
 * Carries a status record, made of a nested BaseResponse plus shift state, counters, identifiers,
 * a total sum and sender statuses, across Android Parcel boundaries. writeToParcel emits the
 * fields in a fixed order, and Creator.createFromParcel reads them back in that same order, so the
 * two lists must change together.
 */
package by.calrimex.titansdk.response

import android.os.Parcel
import android.os.Parcelable

data class InfoResponse(
    var baseResponse: BaseResponse,
    var shiftOpened: Boolean = false,
    var docsCount: Int = 0,
    var eventsCount: Int = 0,
    var serial: String = "",
    var registerId: String = "",
    var model: String = "",
    var cashier: String = "",
    var totalSum: Double = 0.0,
    var docNumber: Int = 0,
    var revocationServiceStatus: String = "",
    var eventsSenderStatus: String = "",
    var documentsSenderStatus: String = "",
    var unp: String = "",
    var orgName: String = "",
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The nested response is written inline, without a class name header
        this.baseResponse.writeToParcel(dest, flags)
        // Parcel has no Boolean slot here, so true is stored as 1 and false as 0; the reader
        // treats any nonzero value as true.
        dest.writeInt(if (this.shiftOpened) 1 else 0)
        dest.writeInt(this.docsCount)
        dest.writeInt(this.eventsCount)
        dest.writeString(this.serial)
        dest.writeString(this.registerId)
        dest.writeString(this.model)
        dest.writeString(this.cashier)
        dest.writeDouble(this.totalSum)
        dest.writeInt(this.docNumber)
        dest.writeString(this.revocationServiceStatus)
        dest.writeString(this.eventsSenderStatus)
        dest.writeString(this.documentsSenderStatus)
        dest.writeString(this.unp)
        dest.writeString(this.orgName)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<InfoResponse> {
        override fun createFromParcel(parcel: Parcel): InfoResponse {
            // Each read must match the write order exactly, because one out-of-place read shifts
            // every later field. The !! throws if a string slot holds null, which cannot happen
            // for values written from these non-null Strings.
            return InfoResponse(
                baseResponse = BaseResponse.CREATOR.createFromParcel(parcel),
                shiftOpened = parcel.readInt() != 0,
                docsCount = parcel.readInt(),
                eventsCount = parcel.readInt(),
                serial = parcel.readString()!!,
                registerId = parcel.readString()!!,
                model = parcel.readString()!!,
                cashier = parcel.readString()!!,
                totalSum = parcel.readDouble(),
                docNumber = parcel.readInt(),
                revocationServiceStatus = parcel.readString()!!,
                eventsSenderStatus = parcel.readString()!!,
                documentsSenderStatus = parcel.readString()!!,
                unp = parcel.readString()!!,
                orgName = parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<InfoResponse?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InfoResponse> = Creator()
    }
}
