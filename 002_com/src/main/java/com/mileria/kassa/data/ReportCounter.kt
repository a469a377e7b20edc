/*
 * Holds one set of cash register report totals, such as sales, refunds, deposits, withdrawals,
 * cancellations and corrections, and lets it be passed through an Android Parcel. Every value is
 * kept as a preformatted string, and serialization is done by hand. writeToParcel writes the
 * fields in a fixed order, and the nested Creator reads them back in that same order to rebuild
 * the object.
 */
package com.mileria.kassa.data

import android.os.Parcel
import android.os.Parcelable

/**
 * Counts default to "0" and sums default to "0.00", so a counter built with no arguments reads as
 * an empty report. Some of the sums are declared var, so they can be changed after the object is
 * built.
 */
data class ReportCounter(
        val currency: String = "BYN",
        val saleCount: String = "0",
        val saleSum: String = "0.00",
        val saleCashlessSum: String = "0.00",
        val saleCashSum: String = "0.00",
        val moneyBackCount: String = "0",
        val moneyBackSum: String = "0.00",
        var moneyBackCashlessSum: String = "0.00",
        var moneyBackCashSum: String = "0.00",
        val depositCount: String = "0",
        val depositSum: String = "0.00",
        val withdrawCount: String = "0",
        val withdrawSum: String = "0.00",
        val cancelCount: String = "0",
        val cancelSum: String = "0.00",
        val rollbackCount: String = "0",
        val rollbackSum: String = "0.00",
        var rollbackCashlessSum: String = "0.00",
        var rollbackCashSum: String = "0.00",
        val correctionCount: String = "0",
        val correctionSum: String = "0.00",
        var productCashSum: String = "0.00",
        var productCashlessSum: String = "0.00",
        var productOtherSum: String = "0.00",
        var serviceCashSum: String = "0.00",
        var serviceCashlessSum: String = "0.00",
        var serviceOtherSum: String = "0.00") : Parcelable {

    /**
     * Returns 0 because only strings are written, with no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes all 27 properties in constructor order. This order is the only format, because
     * createFromParcel reads by position and not by name.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(currency)
        parcel.writeString(saleCount)
        parcel.writeString(saleSum)
        parcel.writeString(saleCashlessSum)
        parcel.writeString(saleCashSum)
        parcel.writeString(moneyBackCount)
        parcel.writeString(moneyBackSum)
        parcel.writeString(moneyBackCashlessSum)
        parcel.writeString(moneyBackCashSum)
        parcel.writeString(depositCount)
        parcel.writeString(depositSum)
        parcel.writeString(withdrawCount)
        parcel.writeString(withdrawSum)
        parcel.writeString(cancelCount)
        parcel.writeString(cancelSum)
        parcel.writeString(rollbackCount)
        parcel.writeString(rollbackSum)
        parcel.writeString(rollbackCashlessSum)
        parcel.writeString(rollbackCashSum)
        parcel.writeString(correctionCount)
        parcel.writeString(correctionSum)
        parcel.writeString(productCashSum)
        parcel.writeString(productCashlessSum)
        parcel.writeString(productOtherSum)
        parcel.writeString(serviceCashSum)
        parcel.writeString(serviceCashlessSum)
        parcel.writeString(serviceOtherSum)
    }

    class Creator : Parcelable.Creator<ReportCounter> {

        /**
         * Reads 27 strings back positionally into the constructor, so adding or reordering a
         * property means changing both methods the same way, or values land in the wrong fields.
         * Each property is a non-null String, so writeToParcel never writes null. The !! would
         * throw if the parcel held fewer strings or was written differently.
         */
        override fun createFromParcel(parcel: Parcel): ReportCounter {
            return ReportCounter(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
            )
        }

        /**
         * Returns an array of nulls of the requested size for the framework to fill.
         */
        override fun newArray(size: Int): Array<ReportCounter?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReportCounter> = Creator()
    }
}
