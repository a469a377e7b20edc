/*
 * Holds a product record that Room stores in the moy_sklad_products table, keyed by id with
 * embedded meta columns, and that can also be passed through an Android Parcel. writeToParcel and
 * createFromParcel must keep the same field order, because the parcel holds no field names. price
 * turns the matching entry of salePrices into a rounded money amount.
 */
package com.mileria.kassa.data.moysklad

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import com.mileria.kassa.domain.SkoInfoKeeper
import com.mileria.kassa.helper.RoundHelper

const val MoySkladProduct_TableName = "moy_sklad_products"

@Entity(tableName = MoySkladProduct_TableName, primaryKeys = ["id"])
@Keep
data class Product(
    @Suppress("ArrayInDataClass") @Embedded var meta: Meta = Meta(),
    var id: String = "",
    var syncId: String = "",
    var name: String = "",
    @Suppress("ArrayInDataClass") @ColumnInfo(name = "barcodes") var barcodes: List<String> = emptyList(),
    @Suppress("ArrayInDataClass") @ColumnInfo(name = "salePrices") var salePrices: List<SalePrice> = emptyList(),
    var article: String = "",
    var isDiscountProhibited: Boolean = false,
    @ColumnInfo(name = "sko_serial_number") var skoSerialNumber: String = SkoInfoKeeper.deviceSerialNumber
) : Parcelable {
    /**
     * Returns the first sale price whose priceType matches, dividing its stored value by 100 and
     * rounding as money, so a value of 12345 gives 123.45; an empty list or no match gives 0.0.
     */
    fun price(priceType:String): Double {
        salePrices.forEach { salePrice ->
            if (salePrice.priceType == priceType) {
                return RoundHelper.round(RoundHelper.RoundType.MONEY, (salePrice.value.toDouble() / 100))
            }
        }
        return 0.0
    }

    companion object CREATOR : Parcelable.Creator<Product> {
        override fun createFromParcel(parcel: Parcel): Product {
            // Reads the fields in exactly the order writeToParcel wrote them; each !! throws if a
            // string or list comes back null.
            return Product(
                meta = Meta.CREATOR.createFromParcel(parcel),
                id = parcel.readString()!!,
                syncId = parcel.readString()!!,
                name = parcel.readString()!!,
                barcodes = parcel.createStringArrayList()!!,
                salePrices = mutableListOf<SalePrice>().apply {
                    // The count written before the sale prices tells how many SalePrice entries to
                    // read, which keeps the reader aligned for article.
                    repeat(parcel.readInt()) { add(SalePrice.CREATOR.createFromParcel(parcel)) }
                },
                article = parcel.readString()!!,
                isDiscountProhibited = parcel.readInt() != 0,
                skoSerialNumber = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Product?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        meta.writeToParcel(parcel, flags)
        parcel.writeString(id)
        parcel.writeString(syncId)
        parcel.writeString(name)
        parcel.writeStringList(barcodes)
        parcel.writeInt(salePrices.size)
        salePrices.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(article)
        // The boolean is written as an int, and createFromParcel treats any nonzero value as true.
        parcel.writeInt(if (isDiscountProhibited) {
            1
        } else {
            0
        })
        parcel.writeString(skoSerialNumber)
    }
}
