package com.mileria.cko.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.mileria.cko.db.entity.Event

/**
 * Доступ к журналу событий
 */
@Dao
interface EventDao {

    /**
     * Получить список событий
     *
     * С учетом условий
     * @return Список событий
     */
    @Query("SELECT * FROM event WHERE serialNumber=:serial")
    fun getEvents(serial: String): List<Event>?

    /**
     * Добавить событий
     *
     * @param event Событие
     */
    @Insert
    fun insertIvent(event: Event)

    /**
     * Удалить событие
     *
     * @param event Событие
     */
    @Delete
    fun deleteIvent(event: Event)

}
