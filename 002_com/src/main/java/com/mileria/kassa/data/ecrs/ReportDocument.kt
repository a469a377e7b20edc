/*
 * Holds one entry of a ReportJournal's document list, five strings and three ints, and flattens it
 * to a Parcel field by field in declaration order.
 */
package com.mileria.kassa.data.ecrs

import android.os.Parcel
import android.os.Parcelable

@Suppress("ParcelCreator")
data class ReportDocument(
	val doc_date: String,
	val receiving_date: String,
	val answer_date: String,
	val doc_number: Int,
	val type: Int,
	val total_sum: String,
	val unique_code: String,
	val status_code: Int
) : Parcelable {
	companion object CREATOR : Parcelable.Creator<ReportDocument> {
		override fun createFromParcel(parcel: Parcel): ReportDocument {
			// The reads must follow writeToParcel's type sequence exactly: string, string, string,
			// int, int, string, string, int. Swapping a readInt with a readString would misread
			// every later field.
			return ReportDocument(
				parcel.readString()!!,
				parcel.readString()!!,
				parcel.readString()!!,
				parcel.readInt(),
				parcel.readInt(),
				parcel.readString()!!,
				parcel.readString()!!,
				parcel.readInt()
			)
		}

		override fun newArray(size: Int): Array<ReportDocument?> {
			return arrayOfNulls(size)
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		with(parcel) {
			writeString(this@ReportDocument.doc_date)
			writeString(this@ReportDocument.receiving_date)
			writeString(this@ReportDocument.answer_date)
			writeInt(this@ReportDocument.doc_number)
			writeInt(this@ReportDocument.type)
			writeString(this@ReportDocument.total_sum)
			writeString(this@ReportDocument.unique_code)
			writeInt(this@ReportDocument.status_code)
		}
	}
}
