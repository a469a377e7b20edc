/*
 * Queries the journal table and limits every read and delete to one device serial number, which
 * defaults to the current value in SkoInfoKeeper, so entries from other serials stay untouched.
 */
package com.mileria.kassa.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.mileria.kassa.db.entity.JournalItem
import com.mileria.kassa.domain.SkoInfoKeeper

@Dao
interface JournalDao {
    /**
     * The serial default is evaluated at each call, so a changed device serial applies to the next
     * query without getting a new DAO.
     */
    @Query("DELETE FROM journal WHERE sko_serial_number = :serial")
    fun clear(serial: String = SkoInfoKeeper.deviceSerialNumber)
    @Query("SELECT * FROM journal WHERE sko_serial_number = :serial ORDER BY timeStamp ASC")
    fun getAll(serial: String = SkoInfoKeeper.deviceSerialNumber): List<JournalItem>
    @Query("SELECT * FROM journal WHERE type = :type AND sko_serial_number = :serial ORDER BY timeStamp ASC")
    fun getByType(type: Int, serial: String = SkoInfoKeeper.deviceSerialNumber): List<JournalItem>
    @Query("SELECT * FROM journal WHERE sko_serial_number = :serial AND number = :number")
    fun getOne(number: String, serial: String = SkoInfoKeeper.deviceSerialNumber): JournalItem?
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(journalItem: JournalItem)
}
