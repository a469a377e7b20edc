/*
 * Stores MoySklad products per device serial and turns them into GoodsCash entries. insertMany
 * upserts items one by one, and getGoods reads the current device's products, prices each one by
 * the retail store's price type and tags its name with the product id.
 */
package com.mileria.kassa.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.mileria.kassa.data.moysklad.Product
import com.mileria.kassa.db.entity.GoodsCash
import com.mileria.kassa.domain.SettingsKeeper
import com.mileria.kassa.domain.SkoInfoKeeper
import com.mileria.kassa.extensions.setStringParam

@Dao
interface MoySkladProductsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: Product)
    @Query("SELECT * FROM moy_sklad_products WHERE sko_serial_number = :skoSerialNumber")
    fun getAll(skoSerialNumber: String = SkoInfoKeeper.deviceSerialNumber): List<Product>
    @Query("DELETE FROM moy_sklad_products WHERE sko_serial_number = :skoSerialNumber")
    fun clear(skoSerialNumber: String = SkoInfoKeeper.deviceSerialNumber)
    @Query("DELETE FROM moy_sklad_products WHERE id = :id")
    fun deleteItemById(id: String)

    /**
     * Each item goes through its own insert call, so an item whose key matches an existing row
     * replaces that row.
     */
    fun insertMany(items: ArrayList<Product>) {
        for (item in items) {
            insert(item)
        }
    }

    fun getGoods(): List<GoodsCash> {
        val items = getAll()
        val goods = arrayListOf<GoodsCash>()
        val settings = SettingsKeeper()
        val storeSettings = settings.moySkladRetailStore
        val priceType = storeSettings.priceType
        // Zero or negative prices are dropped only when the store disallows custom prices. For
        // example, a price of 0 is kept when allowCustomPrice is true and skipped when it is
        // false.
        var skipIfZero = !storeSettings.allowCustomPrice
        if (items.isNotEmpty()) {
            for (item in items) {
                val price = item.price(priceType)
                if (price <= 0 && skipIfZero) {
                    continue
                }
                goods.add(
                    GoodsCash(
                        item.name.setStringParam("id", item.id),
                        price
                    )
                )
            }
        }
        return goods
    }
}
