/*
 * Carries a shift's closing report, nine strings and a list of ReportCounter entries, across an
 * Android Parcel. writeToParcel writes the strings in declaration order, then the counter count,
 * then each counter, and CREATOR reads them back in that same order. Both methods must change
 * together, since the Parcel stores no field names.
 */
package com.mileria.kassa.data

import android.os.Parcel
import android.os.Parcelable

@Suppress("ParcelCreator")
data class ZReport(
	val cashRegisterId: String,
	val unp: String,
	val shiftOpenDate: String,
	val shiftCloseDate: String,
	val number: String,
	val uid: String,
	val lastSaleNumber: String,
	val firstSaleNumber: String,
	val salesCount: String,
	val counters: MutableList<ReportCounter>
) : Parcelable {
	companion object CREATOR : Parcelable.Creator<ZReport> {
		override fun createFromParcel(parcel: Parcel): ZReport {

			// Each !! throws NullPointerException if that slot holds a null string, which
			// writeToParcel never writes because every field is non-null.
			val cashRegisterId = parcel.readString()!!
			val unp = parcel.readString()!!
			val shiftOpenDate = parcel.readString()!!
			val shiftCloseDate = parcel.readString()!!
			val number = parcel.readString()!!
			val uid = parcel.readString()!!
			val lastSaleNumber = parcel.readString()!!
			val firstSaleNumber = parcel.readString()!!
			val salesCount = parcel.readString()!!
			val countersSize = parcel.readInt()
			// Builds the list by calling ReportCounter.CREATOR.createFromParcel once per count, so each
			// counter is read in the order it was written; a count of zero gives an empty list.
			return ZReport(cashRegisterId, unp, shiftOpenDate, shiftCloseDate, number, uid, lastSaleNumber, firstSaleNumber, salesCount, MutableList(countersSize) {
				ReportCounter.CREATOR.createFromParcel(parcel)
			})
		}

		override fun newArray(size: Int): Array<ZReport?> {
			return arrayOfNulls(size)
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		with(parcel){
			writeString(this@ZReport.cashRegisterId)
			writeString(this@ZReport.unp)
			writeString(this@ZReport.shiftOpenDate)
			writeString(this@ZReport.shiftCloseDate)
			writeString(this@ZReport.number)
			writeString(this@ZReport.uid)
			writeString(this@ZReport.lastSaleNumber)
			writeString(this@ZReport.firstSaleNumber)
			writeString(this@ZReport.salesCount)
			writeInt(this@ZReport.counters.size)
			// Counters are written inline with no type tag, so the reader must already know they
			// are ReportCounter.
			this@ZReport.counters.forEach { it.writeToParcel(parcel, flags) }
		}
	}
}
