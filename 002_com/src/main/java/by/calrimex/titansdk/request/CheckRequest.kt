/*
 * Parcelable request carrying receipt lines, payments, refund and email flags, header and footer
 * text and a whole-receipt discount. writeToParcel writes each list as a count followed by its
 * items, then the scalar fields, and createFromParcel reads the same sequence back, so the two
 * methods must change together.
 */
package by.calrimex.titansdk.request

import android.os.Parcel
import android.os.Parcelable

data class CheckRequest(val lines: ArrayList<CheckLine> = arrayListOf(),
                        val payments: ArrayList<Payment> = arrayListOf(),
                        val refund: Boolean = false,
                        val sendEmail: Boolean = false,
                        val header: String = "",
                        val footer: String = "",
                        val discountLabel: String = "",
                        val discountSum: Double = 0.0) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The count tells the reader how many CheckLine blocks follow; for two lines and one
        // payment the parcel holds 2, two lines, 1, one payment, then the flags and strings.
        dest.writeInt(lines.size)
        lines.forEach {
            it.writeToParcel(dest, flags)
        }
        dest.writeInt(payments.size)
        payments.forEach {
            it.writeToParcel(dest, flags)
        }
        // Booleans go as ints 1 or 0; the reader treats any nonzero value as true.
        dest.writeInt(if (refund) 1 else 0)
        dest.writeInt(if (sendEmail) 1 else 0)
        dest.writeString(header)
        dest.writeString(footer)
        dest.writeString(discountLabel)
        dest.writeDouble(discountSum)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CheckRequest> = object : Parcelable.Creator<CheckRequest> {
            override fun createFromParcel(parcel: Parcel): CheckRequest {
                val listSize = parcel.readInt()

                val lines: ArrayList<CheckLine> = arrayListOf()
                for (i in 0 until listSize) {
                    lines.add(CheckLine.CREATOR.createFromParcel(parcel))
                }

                val paymentsSize = parcel.readInt()

                val payments: ArrayList<Payment> = arrayListOf()
                for (i in 0 until paymentsSize) {
                    payments.add(Payment.CREATOR.createFromParcel(parcel))
                }

                // Kotlin evaluates these arguments left to right, so the reads after the lists run
                // in the same order as the writes.
                return CheckRequest(lines,
                    payments,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readDouble())
            }

            override fun newArray(size: Int): Array<CheckRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
