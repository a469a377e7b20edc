/*
 * Carries a BaseResponse plus shift, register and cash details between Android components as a
 * Parcelable. writeToParcel writes the fields in a fixed order, and CREATOR reads them back in
 * that same order to rebuild the object.
 */
package com.mileria.kassa.ui.api

import android.os.Parcel
import android.os.Parcelable
import by.calrimex.titansdk.response.BaseResponse

data class InfoResponse(var baseResponse: BaseResponse,
                        var shiftOpened: Boolean = false,
                        var serial: String = "",
                        var registerId: String = "",
                        var orgName: String = "",
                        var unp: String = "",
                        var documentsCount: Int = 0,
                        var sfiftExpired: Boolean = false,
                        var cashIn: Double = 0.0) : Parcelable {

    companion object CREATOR : Parcelable.Creator<InfoResponse> {
        override fun createFromParcel(parcel: Parcel): InfoResponse {
            // Reads fields in exactly the order writeToParcel writes them, so changing one side
            // without the other misaligns every later field. Each !! throws if a null was read,
            // and an Int other than 0 is taken as true.
            return InfoResponse(parcel.readParcelable<BaseResponse>(InfoResponse::class.java.classLoader)!!,
                    parcel.readInt() != 0,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readDouble())
        }

        /**
         * Used by the platform for typed arrays, so every slot starts null.
         */
        override fun newArray(size: Int): Array<InfoResponse?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(baseResponse, flags)
        // Booleans travel as 1 or 0 because they are written with writeInt.
        parcel.writeInt((if (shiftOpened == true) 1 else 0))
        parcel.writeString(serial)
        parcel.writeString(registerId)
        parcel.writeString(orgName)
        parcel.writeString(unp)
        parcel.writeInt(documentsCount)
        parcel.writeInt((if (sfiftExpired == true) 1 else 0))
        parcel.writeDouble(cashIn)
    }
}
