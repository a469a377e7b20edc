/*
 * Holds MoySklad items per device serial in timestamp order. getFirst returns the oldest item for
 * a serial, deleteItem removes a single row by id whatever its serial, and clear removes all rows
 * for a serial.
 */
package com.mileria.kassa.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.mileria.kassa.db.entity.MoySkladItem
import com.mileria.kassa.domain.SkoInfoKeeper

@Dao
interface MoySkladDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: MoySkladItem)

    /**
     * No direction is given, so SQLite sorts ascending with the oldest first, which matches
     * getFirst.
     */
    @Query("SELECT * FROM moy_sklad WHERE sko_serial_number = :serial ORDER BY timestamp")
    fun getAll(serial: String = SkoInfoKeeper.deviceSerialNumber): List<MoySkladItem>

    @Query(
        "SELECT * FROM moy_sklad " +
                "WHERE sko_serial_number = :serial " +
                "ORDER BY timestamp " +
                "ASC LIMIT 1"
    )
    /**
     * Null when there are no rows for the serial.
     */
    fun getFirst(serial: String = SkoInfoKeeper.deviceSerialNumber): MoySkladItem?

    @Query("DELETE FROM moy_sklad WHERE id = :id")
    fun deleteItem(id: Long)

    @Query("DELETE FROM moy_sklad WHERE sko_serial_number = :serial")
    fun clear(serial: String = SkoInfoKeeper.deviceSerialNumber)
}
