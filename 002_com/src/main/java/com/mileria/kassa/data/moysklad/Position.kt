/*
 * Holds one priced line of a document and parcels itself field by field. Its money totals are
 * derived from price, shipped amount and percent discount. writeToParcel emits an int flag of 0 or
 * 1 before each nullable object, and the Parcel constructor reads the same flags in the same
 * order, so both must change together.
 */
package com.mileria.kassa.data.moysklad

import android.os.Parcel
import android.os.Parcelable
import com.mileria.kassa.helper.RoundHelper

data class Position(
    var meta: Meta? = null,
    var id: String? = null,
    var quantity: Double = 0.toDouble(),
    var shipped: Double = 0.toDouble(),
    var price: Double = 0.toDouble(),
    var discount: Double = 0.toDouble(),
    val assortment: MetaObject = MetaObject(),
    var product: Product? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else Meta(parcel),
        parcel.readString(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        MetaObject(parcel),
        if (parcel.readInt() == 0) null else Product.CREATOR.createFromParcel(parcel)
    ) {
    }

    /**
     * Computed as the difference of the two rounded sums, then rounded again; e.g. price 100,
     * shipped 2 and discount 10 give sums of 200 and 180 before rounding, so 20.
     */
    fun discountSum(): Double = RoundHelper.round(RoundHelper.RoundType.MONEY, subTotalSum() - totalSum())

    fun subTotalSum(): Double = RoundHelper.round(RoundHelper.RoundType.MONEY, price * shipped)

    /**
     * Uses shipped, not quantity; discount is a percent, so a discount of 100 gives a total of 0.
     */
    fun totalSum(): Double = RoundHelper.round(RoundHelper.RoundType.MONEY, price * shipped * (100.0 - discount) / 100.0)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val meta = meta
        if (meta == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            meta.writeToParcel(parcel, flags)
        }
        parcel.writeString(id)
        parcel.writeDouble(quantity)
        parcel.writeDouble(shipped)
        parcel.writeDouble(price)
        parcel.writeDouble(discount)
        assortment.writeToParcel(parcel, flags)
        val product = product
        if (product == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            product.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Position> {
        override fun createFromParcel(parcel: Parcel): Position = Position(parcel)
        override fun newArray(size: Int): Array<Position?> = arrayOfNulls(size)
    }
}
