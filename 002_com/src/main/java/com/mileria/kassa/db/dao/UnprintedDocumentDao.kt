/*
 * Keeps unprinted documents in one table: getDocument returns one row in no set order, or null
 * when the table is empty, and clear empties the table.
 */
package com.mileria.kassa.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.mileria.kassa.db.entity.UnprintedDocument

@Dao
interface UnprintedDocumentDao {
    @Query("SELECT * FROM unprinted_documents LIMIT 1")
    fun getDocument(): UnprintedDocument?
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: UnprintedDocument)
    @Query("DELETE FROM unprinted_documents")
    fun clear()
}
