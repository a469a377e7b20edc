/*
 * Packs a journal list and its X report into a Parcel and rebuilds them. writeToParcel writes the
 * item count, then each JournalItem, then the report. Creator reads them back in that same order.
 */
package com.mileria.kassa.data

import android.os.Parcel
import android.os.Parcelable
import com.mileria.kassa.db.entity.JournalItem
import kotlinx.parcelize.parcelableCreator

/**
 * Journal entries together with the report
 */
data class TapeData(val journal: ArrayList<JournalItem>,
                    val report: XReport): Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        // The count goes first so createFromParcel knows how many items to read before the report
        // starts; an empty journal writes only 0.
        out.writeInt(journal.size)
        journal.forEach { item -> item.writeToParcel(out, flags) }
        report.writeToParcel(out, flags)
    }

    class Creator : Parcelable.Creator<TapeData> {
        override fun createFromParcel(parcel: Parcel): TapeData {
            val length = parcel.readInt()
            val result = ArrayList<JournalItem>(length)
            for (i in 0 until length)
                result.add(parcelableCreator<JournalItem>().createFromParcel(parcel))
            val report = XReport.CREATOR.createFromParcel(parcel)
            return TapeData(result, report)
        }
        override fun newArray(size: Int) = arrayOfNulls<TapeData>(size)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<TapeData> = Creator()
    }
}
