/*
 * Declares the Room database with the single Event table at schema version 1; Room generates the
 * eventDao implementation.
 */
package com.mileria.cko.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.mileria.cko.db.dao.EventDao
import com.mileria.cko.db.entity.Event

/**
 * БД
 */
@Database(
    entities = [Event::class],    //Таблицы
    version = 1                   //Версия
)
abstract class AppDatabase : RoomDatabase() {

    /**
     * Доступ к событиям
     */
    abstract val eventDao: EventDao?

}
