/*
 * Stores MoySklad cheque records and looks them up by receipt number, limited to a device serial
 * that is taken from SkoInfoKeeper unless one is passed in.
 */
package com.mileria.kassa.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.mileria.kassa.db.entity.MoySkladChequeItem
import com.mileria.kassa.domain.SkoInfoKeeper

@Dao
interface MoySkladChequesDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: MoySkladChequeItem)

    /**
     * If several cheques share a receipt number for this serial, the one with the latest timestamp
     * is returned.
     */
    @Query(
        "SELECT * FROM moy_sklad_cheques " +
                "WHERE receipt_number=:number AND sko_serial_number=:serial " +
                "ORDER BY timestamp DESC " +
                "LIMIT 1"
    )
    /**
     * Null when no cheque matches.
     */
    fun getByNumber(number: String, serial: String = SkoInfoKeeper.deviceSerialNumber): MoySkladChequeItem?

    @Query("DELETE FROM moy_sklad_cheques WHERE sko_serial_number=:serial")
    fun clear(serial: String = SkoInfoKeeper.deviceSerialNumber)
}
