package com.mileria.kassa.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.mileria.kassa.db.entity.PrintServiceAnswer

@Dao
interface PrintServiceAnswerDao {
    /**
     * Only the newest answer by timeStamp is returned; null with an empty table.
     */
    @Query("SELECT * FROM print_service_answers ORDER BY timeStamp DESC LIMIT 1")
    fun getLastAnswer(): PrintServiceAnswer?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: PrintServiceAnswer)

    @Query("DELETE FROM print_service_answers")
    fun clear()
}
