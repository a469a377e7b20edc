/*
 * Room row caching one price per goods name; the name is the primary key, so each name has at most
 * one row.
 */
package com.mileria.kassa.db.entity

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

const val GOODS_CASH = "goods_cash"

@Entity(tableName = GOODS_CASH)
@Parcelize
data class GoodsCash(
    @PrimaryKey val name: String,
    val price: Double,
    val updated: String = "",
) : Parcelable
