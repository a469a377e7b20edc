/*
 * Models one sale line and computes its subtotal, discount and total in money. Each amount is
 * built with BigDecimal from the string form of the doubles and rounded with RoundHelper's MONEY
 * type. discountSum and totalSum branch on the application-wide appMode and on whether the
 * discount is an amount or a fraction. minPrice turns off any discount, and discountLabel derives
 * its receipt text from discountSum. The parcel format nests the Discount inline and stores the
 * order type by enum name.
 */
package com.mileria.kassa.data

import android.os.Parcel
import android.os.Parcelable
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.domain.AppMode
import com.mileria.kassa.helper.RoundHelper
import java.math.BigDecimal

data class KassaOrder(val name: String,
                      val price: Double,
                      val count: Double,
                      val discount: Discount,
                      val minPrice: Boolean,
                      val orderType: KassaOrderTypes,
                      val externalID: String = ""
) : Parcelable {

    fun subTotalSum(): Double {
        // Going through toString avoids binary double error: 0.1 times 3 gives exactly 0.3 instead
        // of 0.30000000000000004.
        return RoundHelper.round(RoundHelper.RoundType.MONEY, BigDecimal(price.toString()).multiply(BigDecimal(count.toString())).toDouble())
    }

    fun discountSum(): Double {
        // A minPrice line never gets a discount, whatever the discount settings say.
        if (minPrice) {
            return 0.0
        }
        return if (discount.type == DiscountType.TYPE_MONEY) {
            // A money discount is returned as given, not rounded and not scaled by count.
            discount.discount
        } else if (MileRiaApplication.appMode == AppMode.POS_MOY_SKLAD) {
            val subtotal = BigDecimal(subTotalSum().toString())
            val total = BigDecimal(price.toString()).multiply(BigDecimal(count.toString()))
            val totalWithDicount = BigDecimal(1).subtract( BigDecimal(discount.discount.toString()) )
            val sum = RoundHelper.round(RoundHelper.RoundType.MONEY, total.multiply(totalWithDicount).toDouble())
            return RoundHelper.round(RoundHelper.RoundType.MONEY, subtotal.subtract(BigDecimal(sum)).toDouble())
        } else {
            // Other modes take subtotal times the fraction, for example 10.00 with 0.15 gives 1.5
            // before rounding.
            val sum =  BigDecimal(subTotalSum().toString())
            return RoundHelper.round(RoundHelper.RoundType.MONEY, sum.multiply(BigDecimal(discount.discount.toString())).toDouble())
        }
    }

    fun totalSum(): Double {
        // This mode rounds the discounted total directly for percentage discounts on lines
        // without a minimum price, treating discount.discount as a fraction.
        return if (MileRiaApplication.appMode == AppMode.POS_MOY_SKLAD && !minPrice && discount.type != DiscountType.TYPE_MONEY) {
            val total = BigDecimal(price.toString()).multiply(BigDecimal(count.toString()))
            val totalWithDicount = BigDecimal(1).subtract( BigDecimal(discount.discount.toString()) )
            RoundHelper.round(RoundHelper.RoundType.MONEY, total.multiply(totalWithDicount).toDouble())
        } else {
            // For minPrice lines discountSum is 0, so the total equals the subtotal.
            RoundHelper.round(RoundHelper.RoundType.MONEY, BigDecimal(subTotalSum().toString()).subtract(BigDecimal(discountSum().toString())).toDouble())
        }
    }

    fun discountLabel(): String {
        // Lines with no effective discount, including every minPrice line, get an empty label.
        if (discountSum() == 0.0) return ""
        if (discount.label.isNotEmpty()) return discount.label
        // Unlabelled money discounts print nothing. Fractions print as a percentage, so 0.1
        // becomes "СКИДКА 10.00%".
        return if (discount.type == DiscountType.TYPE_MONEY) {
            ""
        } else {
            "СКИДКА ${String.format("%.2f", discount.discount * 100)}%"
        }
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.name)
        parcel.writeDouble(this.price)
        parcel.writeDouble(this.count)
        this.discount.writeToParcel(parcel, flags)
        parcel.writeInt(if (this.minPrice) 1 else 0)
        // name is used rather than toString, which KassaOrderTypes overrides with display text, so
        // that valueOf can parse it back.
        parcel.writeString(this.orderType.name)
        parcel.writeString(this.externalID)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<KassaOrder> {
        override fun createFromParcel(parcel: Parcel): KassaOrder {
            val name = parcel.readString()!!
            val price = parcel.readDouble()
            val count = parcel.readDouble()
            val discount: Discount = Discount.CREATOR.createFromParcel(parcel)
            val minPrice = parcel.readInt()
            val type = KassaOrderTypes.valueOf(parcel.readString()!!)
            val externalID = parcel.readString()!!
            return KassaOrder(name, price, count, discount, minPrice != 0, type, externalID)
        }

        override fun newArray(size: Int): Array<KassaOrder?> = arrayOfNulls(size)
    }
}
