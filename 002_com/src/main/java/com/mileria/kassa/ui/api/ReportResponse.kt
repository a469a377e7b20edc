/*
 * Carries a shift report's result: a base status, shift dates, document numbers, and a count and
 * sum for each kind of operation. It can travel between Android components as a Parcelable. The
 * Parcel constructor rebuilds an instance by reading values in exactly the order writeToParcel
 * writes them. CREATOR hands that constructor to the framework.
 */
package com.mileria.kassa.ui.api

import android.os.Parcel
import android.os.Parcelable
import by.calrimex.titansdk.response.BaseResponse

data class ReportResponse(
    var baseResponse: BaseResponse,
    var date: String = "",
    var uID: String = "",
    var firstSaleNumber: Int = 0,
    var lastSaleNumber: Int = 0,
    var number: Int = 0,
    var shiftOpenDate: String = "",
    var cancelCount: Int = 0,
    var cancelSum: Double = 0.0,
    var correctionCount: Int = 0,
    var correctionSum: Double = 0.0,
    var depositCount: Int = 0,
    var depositSum: Double = 0.0,
    var moneyBackCount: Int = 0,
    var moneyBackSum: Double = 0.0,
    var rollbackCount: Int = 0,
    var rollbackSum: Double = 0.0,
    var saleCount: Int = 0,
    var saleCashlessSum: Double = 0.0,
    var saleCashSum: Double = 0.0,
    var saleSum: Double = 0.0,
    var withdrawCount: Int = 0,
    var withdrawSum: Double = 0.0
) :
    Parcelable {
    /**
     * Reads the fields in the same order that writeToParcel writes them, so adding, removing or
     * reordering a field means changing both in step. The !! calls throw if the parcel yields null
     * where a BaseResponse or string is expected.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(ReportResponse::class.java.classLoader)!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readDouble(),
        parcel.readInt(),
        parcel.readDouble(),
        parcel.readInt(),
        parcel.readDouble(),
        parcel.readInt(),
        parcel.readDouble(),
        parcel.readInt(),
        parcel.readDouble(),
        parcel.readInt(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readInt(),
        parcel.readDouble()
    ) {
    }

    /**
     * The write order is the wire format. For example, saleCashlessSum, saleCashSum and saleSum
     * are three doubles in a row, so swapping two writes would silently swap the values instead of
     * failing.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(baseResponse, flags)
        parcel.writeString(date)
        parcel.writeString(uID)
        parcel.writeInt(firstSaleNumber)
        parcel.writeInt(lastSaleNumber)
        parcel.writeInt(number)
        parcel.writeString(shiftOpenDate)
        parcel.writeInt(cancelCount)
        parcel.writeDouble(cancelSum)
        parcel.writeInt(correctionCount)
        parcel.writeDouble(correctionSum)
        parcel.writeInt(depositCount)
        parcel.writeDouble(depositSum)
        parcel.writeInt(moneyBackCount)
        parcel.writeDouble(moneyBackSum)
        parcel.writeInt(rollbackCount)
        parcel.writeDouble(rollbackSum)
        parcel.writeInt(saleCount)
        parcel.writeDouble(saleCashlessSum)
        parcel.writeDouble(saleCashSum)
        parcel.writeDouble(saleSum)
        parcel.writeInt(withdrawCount)
        parcel.writeDouble(withdrawSum)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR because the Parcelable mechanism looks up a static field with that name to
     * rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<ReportResponse> {
        override fun createFromParcel(parcel: Parcel): ReportResponse {
            return ReportResponse(parcel)
        }

        /**
         * Returns an array of nulls of the requested size for the caller to fill.
         */
        override fun newArray(size: Int): Array<ReportResponse?> {
            return arrayOfNulls(size)
        }
    }
}
