/*
 * Sets up process-wide state at startup: it publishes itself through a static reference, opens the
 * Room database file "events" and starts the foreground service, which stopService later stops.
 */
package com.mileria.cko

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.room.Room
import com.mileria.cko.db.AppDatabase
import com.mileria.cko.services.ForegroundService

/**
 * Класс приложения
 */
class SkoApplication : Application() {

    companion object {
        lateinit var application: SkoApplication
    }

    /**
     * База данных
     */
    lateinit var appDatabase: AppDatabase

    /**
     * Старт приложения
     */
    override fun onCreate() {
        Log.d("SkoApplication", "onCreate")
        super.onCreate()
        // Must be set before anything reads application, such as EventsManager writing through
        // appDatabase; an earlier read throws UninitializedPropertyAccessException.
        application = this
        // Подключение к БД
        appDatabase = Room.databaseBuilder(
            this,
            AppDatabase::class.java, "events"
        )
            .fallbackToDestructiveMigration()   // При неизвестной версии - пересоздать БД
            .build()
        // Запустить сервис
        ContextCompat.startForegroundService(this, Intent(this, ForegroundService::class.java))
    }

    /**
     * Остановка сервиса
     */
    fun stopService() {
        Log.d("SkoApplication", "stopService")
        // This resolves to the inherited Context.stopService(Intent), not to this method, so there
        // is no recursion.
        stopService(Intent(this, ForegroundService::class.java))
    }

}
