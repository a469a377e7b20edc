/*
 * Wraps a single total_sum string as a Parcelable, written and read as one string.
 */
package com.mileria.kassa.data.ecrs

import android.os.Parcel
import android.os.Parcelable

@Suppress("ParcelCreator")
data class ReportProceeds(
	val total_sum: String
) : Parcelable {
	companion object CREATOR : Parcelable.Creator<ReportProceeds> {
		override fun createFromParcel(parcel: Parcel): ReportProceeds {
			// The !! throws NullPointerException if the parcel holds a null string at that
			// position.
			return ReportProceeds(parcel.readString()!!)
		}

		override fun newArray(size: Int): Array<ReportProceeds?> {
			return arrayOfNulls(size)
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(this.total_sum)
	}
}
