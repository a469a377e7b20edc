/*
 * Gives plain access to the goods_cash table: read all rows, upsert by primary key, delete one,
 * wipe the table, count rows and fetch the oldest rows.
 */
package com.mileria.kassa.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.mileria.kassa.db.entity.GoodsCash

@Dao
interface GoodsCashDao {
    @Query("SELECT * FROM goods_cash")
    fun getAll(): List<GoodsCash>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(item: GoodsCash)

    @Delete
    fun delete(item: GoodsCash)

    @Query("DELETE FROM goods_cash")
    fun clear()

    @Query("SELECT COUNT(*) FROM goods_cash")
    fun count(): Int

    /**
     * Rows come lowest rowid first, roughly in insertion order, and at most count rows are
     * returned.
     */
    @Query("SELECT * FROM goods_cash ORDER BY rowid ASC LIMIT :count")
    fun getOlders(count: Int): List<GoodsCash>
}
