/*
 * Pairs a total_sum string with a list of ReportDocument entries, and parcels them as the total,
 * then the list size, then each document.
 */
package com.mileria.kassa.data.ecrs

import android.os.Parcel
import android.os.Parcelable

@Suppress("ParcelCreator")
data class ReportJournal(
	val total_sum: String,
	val cash_documents: MutableList<ReportDocument>
) : Parcelable {
	companion object CREATOR : Parcelable.Creator<ReportJournal> {
		override fun createFromParcel(parcel: Parcel): ReportJournal {
			// MutableList runs the lambda once per index in order, so each document is read back
			// in the order it was written.
			return ReportJournal(parcel.readString()!!, MutableList(parcel.readInt()) {
				ReportDocument.createFromParcel(parcel)
			})
		}

		override fun newArray(size: Int): Array<ReportJournal?> {
			return arrayOfNulls(size)
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		with(parcel) {
			writeString(this@ReportJournal.total_sum)
			writeInt(this@ReportJournal.cash_documents.size)
			this@ReportJournal.cash_documents.forEach { it.writeToParcel(parcel, flags) }
		}
	}
}
