/*
 * Application subclass that also serves as a main-thread coroutine scope for app-wide work. Its
 * companion holds global state and settings accessors, and those accessors depend on
 * `application`, which is set in `onCreate`. At startup it configures the printer, then syncs time
 * by NTP and loads fonts off the main thread. `saveTotape` writes journal items to a lazily built
 * Room database and reads each one back to confirm the write.
 */
package com.mileria.kassa

import android.app.Application
import android.util.Log

import androidx.room.Room

import com.instacart.library.truetime.TrueTime
import com.mileria.kassa.db.AppDatabase
import com.mileria.kassa.db.dao.JournalDao
import com.mileria.kassa.db.entity.JournalItem
import com.mileria.kassa.domain.AppMode
import com.mileria.kassa.domain.CustomerOrderStatus
import com.mileria.kassa.domain.SettingsKeeper
import com.mileria.kassa.domain.SkoInfoKeeper
import com.mileria.kassa.helper.FontHelper
import com.mileria.kassa.services.PrintService

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext

class MileRiaApplication : Application(), CoroutineScope {

    companion object {

        /**
         * With a vendor URL set, this returns one URL; otherwise it returns the two default hosts.
         * For example, "/check" with no vendor URL gives two URLs ending in "/check".
         */
        fun getUpdateUrls(endPoint: String): MutableList<String> = SettingsKeeper().vendorServerUrl.let {
            if (it.isNotEmpty()) mutableListOf("$it$endPoint") else mutableListOf(
            "https://updates.kassa-vendor.example$endPoint",
            "https://updates1.kassa-vendor.example$endPoint",

        ) }

        lateinit var application: MileRiaApplication
        var isChangePinMode = false
        var appState = 1
        val defaultAppMode: AppMode = AppMode.KASSA

        var customerOrderStatus: CustomerOrderStatus = CustomerOrderStatus.SHIPPED

        val instance: MileRiaApplication
            get() = application

        val appName = "MileRiaMobile_1.0.0"
        val fullName = "MileRiaMobile_1.0.0_221109"

        /**
         * Nothing is cached here: every get or set builds a new SettingsKeeper, keyed by the
         * device serial number.
         */
        var appMode: AppMode
            get() = SettingsKeeper().getAppMode(SkoInfoKeeper.deviceSerialNumber)
            set(value) {
                SettingsKeeper().setAppMode(value, SkoInfoKeeper.deviceSerialNumber)
            }
        var pinCode
            get() = SettingsKeeper().pinCode
            set(value) {
                SettingsKeeper().pinCode = value;
            }

        /**
         * Reading `application` before `onCreate` runs throws, because it is a lateinit property.
         */
        fun pdfFile(fileName: String = "tmp.pdf"): File {
            return File("${application.cacheDir.path}/$fileName")
        }
    }

    private var databaseInstance: AppDatabase? = null
    val database: AppDatabase
        get() {
            databaseInstance?.let { return it }
            // The Room instance is built on first access and reused after that. On a schema
            // version change with no migration, destructive fallback drops the stored data.
            val db = Room.databaseBuilder(this, AppDatabase::class.java, "database")
                .fallbackToDestructiveMigration().build()
            databaseInstance = db
            return db
        }

    private lateinit var mJob: Job
    /**
     * Both `launch` calls depend on `mJob`, which exists only once `onCreate` has run.
     */
    override val coroutineContext: CoroutineContext
        get() = mJob + Dispatchers.Main

    override fun onCreate() {
        super.onCreate()
        mJob = Job()
        // This must be assigned before any companion accessor that reads `application` is used.
        application = this
        // The printer chosen in settings is set up at start; the drivers take this context.
        PrintService.context = this
        PrintService.setPrinter()

        launch {
            withContext(Dispatchers.IO) {

                // Синхронизация времени по NTP

                try {
                    // Failures are caught so that font loading below still runs. Fonts load only
                    // after the NTP attempt finishes.
                    TrueTime.build().withNtpHost("pool.ntp.org").initialize()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Загрузка шрифтов
                val fontHelper = FontHelper(this@MileRiaApplication)
                fontHelper.initialaize()
            }

        }
    }

    fun saveTotape(journalItem: JournalItem) {
        launch {
            val db: JournalDao? = database.journalDao()
            if (db == null) {
                Log.e("TapeSaver", "Database or DAO is null")
                return@launch
            }

            withContext(Dispatchers.IO) { db!!.insert(journalItem) }

            // Read-back delays run 125, 125, 250, 500, 1000, 2000 and 4000 ms. After the 4000 ms
            // pass, waitTime becomes 8000, which exceeds 4000, so the loop stops after at most six
            // re-inserts.
            var attemptCount = 1
            var waitTime: Long = 125
            delay(waitTime)
            var journalItemIfExist: Any? = null
            journalItemIfExist = withContext(Dispatchers.IO) {
                db!!.getOne(journalItem.number)
            }
            // Re-insert with doubling delay until the item can be read back
            while (journalItemIfExist == null) {
                if (waitTime > 4000) {
                    Log.e("TapeSaver", "Document not saved after {$attemptCount} attempts")
                    break
                }

                Log.e("TapeSaver", "Document not saved. Wait ${waitTime}ms and try again")
                delay(waitTime)
                withContext(Dispatchers.IO) { db!!.insert(journalItem) }
                attemptCount++
                waitTime *= 2

                journalItemIfExist = withContext(Dispatchers.IO) {
                    db!!.getOne(journalItem.number)
                }
            }
        }
    }
}
