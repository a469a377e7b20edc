/*
 * Holds the data for closing a check: up to two optional checks, copy and email flags, and header
 * and footer text. It flattens all of it into an Android Parcel so it can pass through the
 * Parcelable mechanism. Each nullable check is written as an int presence marker (1 or 0),
 * followed by the check's own parcel data when it is present. createFromParcel reads the fields
 * back in exactly the same order, so the writer and the reader must change together.
 */
package com.mileria.kassa.data

import android.os.Parcel
import android.os.Parcelable
import com.mileria.kassa.data.models.Check

data class CloseCheckData(
        var fiscalCheck: Check?,
        var productCheck: Check?,
        val needCopy: Boolean,
        val sendEmail: Boolean,
        val header: String = "",
        val footer: String = ""
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        fiscalCheck?.let {
            parcel.writeInt(1)
            fiscalCheck!!.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        productCheck?.let {
            parcel.writeInt(1)
            productCheck!!.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        parcel.writeInt(if (this.needCopy) 1 else 0)
        parcel.writeInt(if (this.sendEmail) 1 else 0)
        parcel.writeString(this.header)
        parcel.writeString(this.footer)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CloseCheckData> {
        override fun createFromParcel(parcel: Parcel): CloseCheckData {
            val fiscalCheckExist = parcel.readInt()
            // Only a marker of 0 means absent, and any other value is read as a check that follows
            // in the parcel.
            val fiscalCheck = if (fiscalCheckExist == 0) {
                null
            } else {
                Check.CREATOR.createFromParcel(parcel)
            }
            val productCheckExist = parcel.readInt()
            val proudctCheck = if (productCheckExist == 0) {
                null
            } else {
                Check.CREATOR.createFromParcel(parcel)
            }
            val needCopy = parcel.readInt()
            val sendEmial = parcel.readInt()
            val header = parcel.readString()!!
            val footer = parcel.readString()!!
            // Both flags are decoded with != 0, so any nonzero int written for them reads back as
            // true.
            return CloseCheckData(fiscalCheck, proudctCheck, needCopy != 0, sendEmial != 0, header, footer)
        }

        override fun newArray(size: Int): Array<CloseCheckData?> = arrayOfNulls(size)
    }

}
