/*
 * Flattens a report to a Parcel and back. writeToParcel writes the seven strings in declaration
 * order, then the counter count and each ReportCounter. Creator reads them in exactly that order
 * to rebuild an equal XReport.
 */
package com.mileria.kassa.data

import android.os.Parcel
import android.os.Parcelable

/**
 * Report data
 */
data class XReport(val cashRegisterId: String,
                   val unp: String,
                   val shiftOpenDate: String,
                   val number: String,
                   val lastSaleNumber: String,
                   val firstSaleNumber: String,
                   val salesCount: String,
                   val counters: List<ReportCounter>): Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(cashRegisterId)
        out.writeString(unp)
        out.writeString(shiftOpenDate)
        out.writeString(number)
        out.writeString(lastSaleNumber)
        out.writeString(firstSaleNumber)
        out.writeString(salesCount)
        // The size precedes the counters so the reader knows how many follow; for example, 3
        // counters write 3 and then three counter records.
        out.writeInt(counters.size)
        counters.forEach { counter -> counter.writeToParcel(out, flags) }
    }

    class Creator : Parcelable.Creator<XReport> {
        override fun createFromParcel(parcel: Parcel): XReport {
            // Each !! throws NullPointerException if the parcel holds a null string. These reads
            // must keep the write order, or values land in the wrong fields.
            val cashRegisterId = parcel.readString()!!
            val unp = parcel.readString()!!
            val shiftOpenDate = parcel.readString()!!
            val number = parcel.readString()!!
            val lastSaleNumber = parcel.readString()!!
            val firstSaleNumber = parcel.readString()!!
            val salesCount = parcel.readString()!!
            val length = parcel.readInt()
            // The capacity comes from the stored count; a count of 0 gives an empty list, and the
            // loop never runs.
            val counters = ArrayList<ReportCounter>(length)
            for (i in 0 until length) {
                counters.add(ReportCounter.CREATOR.createFromParcel(parcel))
            }
            return XReport(cashRegisterId, unp, shiftOpenDate, number, lastSaleNumber, firstSaleNumber, salesCount, counters)
        }
        override fun newArray(size: Int) = arrayOfNulls<XReport>(size)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<XReport> = Creator()
    }
}
