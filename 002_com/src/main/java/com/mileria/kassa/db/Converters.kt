/*
 * Room type converters that turn string lists and SalePrice lists into JSON text with Gson and
 * back, using a new Gson on each call. The anonymous TypeToken subclasses carry the generic
 * element type that fromJson needs, which a plain List class cannot express.
 */
package com.mileria.kassa.db

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mileria.kassa.data.moysklad.SalePrice

/**
 * List columns of the MoySklad products table (barcodes, salePrices), kept as JSON text.
 */
class Converters {
    @TypeConverter
    fun fromStringList(value: List<String>): String = Gson().toJson(value)

    @TypeConverter
    fun toStringList(value: String): List<String> =
        Gson().fromJson(value, object : TypeToken<List<String>>() {}.type)

    @TypeConverter
    fun fromSalePriceList(value: List<SalePrice>): String = Gson().toJson(value)

    @TypeConverter
    fun toSalePriceList(value: String): List<SalePrice> =
        Gson().fromJson(value, object : TypeToken<List<SalePrice>>() {}.type)
}
