/*
 * Holds a date range and a serial as a Parcelable query, written and read as three strings.
 */
package com.mileria.kassa.data.ecrs

import android.os.Parcel
import android.os.Parcelable

@Suppress("ParcelCreator")
data class PeriodQuery(
	val start_date: String,
	val end_date: String,
	val serial: String
) : Parcelable {
	companion object CREATOR : Parcelable.Creator<PeriodQuery> {
		override fun createFromParcel(parcel: Parcel): PeriodQuery {
			// Kotlin evaluates arguments left to right, so the three reads fill start_date,
			// end_date and serial in the order writeToParcel wrote them.
			return PeriodQuery(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
		}

		override fun newArray(size: Int): Array<PeriodQuery?> {
			return arrayOfNulls(size)
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		with(parcel) {
			writeString(this@PeriodQuery.start_date)
			writeString(this@PeriodQuery.end_date)
			writeString(this@PeriodQuery.serial)
		}
	}
}
