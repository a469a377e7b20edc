/*
 * Carries a report's header fields and its per-operation counts and sums across Android's Parcel,
 * so the report can pass between components or processes. writeToParcel writes the nested
 * BaseResponse first, then every field in constructor order. createFromParcel reads them back in
 * the same positional order, so the two lists must always change together.
 */
package by.calrimex.titansdk.response

import android.os.Parcel
import android.os.Parcelable

data class ReportResponse(
    var baseResponse: BaseResponse,
    var cashier: String = "",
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
    var withdrawSum: Double = 0.0,
    var cashIn: Double = 0.0
) : Parcelable {

    /**
     * The companion object is named CREATOR because the Android framework looks up a Parcelable's
     * creator by that static field name.
     */
    companion object CREATOR : Parcelable.Creator<ReportResponse> {
        override fun createFromParcel(parcel: Parcel): ReportResponse {
            // Arguments are positional, so the reads must match both the constructor parameter
            // order and the write order exactly; a mismatch shifts values into the wrong fields
            // without raising any error. Each `!!` throws if a string slot reads back as null.
            return ReportResponse(
                BaseResponse.CREATOR.createFromParcel(parcel),
                parcel.readString()!!,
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
                parcel.readDouble(),
                parcel.readDouble()
            )
        }

        /**
         * Returns a null-filled array of the requested size, as the Creator contract requires.
         */
        override fun newArray(size: Int): Array<ReportResponse?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Zero declares that the contents hold no file descriptors.
     */
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        baseResponse.writeToParcel(parcel, flags)
        parcel.writeString(cashier)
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
        // The sale count is followed by three doubles (cashless, cash and total sum) instead of
        // one; the reader mirrors this at the same position.
        parcel.writeInt(saleCount)
        parcel.writeDouble(saleCashlessSum)
        parcel.writeDouble(saleCashSum)
        parcel.writeDouble(saleSum)
        parcel.writeInt(withdrawCount)
        parcel.writeDouble(withdrawSum)
        parcel.writeDouble(cashIn)
    }
}
