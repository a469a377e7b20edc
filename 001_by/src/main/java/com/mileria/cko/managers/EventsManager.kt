/*
 * Records device events in the local database. Each public method maps one situation to a fixed
 * code, parameter and attachment text and hands them to createEvent. createEvent blocks the
 * calling thread while an IO-dispatcher coroutine builds and inserts the row. A row is stored only
 * when SkoManager has device info, registration info and a device id; otherwise the event is
 * logged and dropped. SkoApplication.onCreate must have run first, because the insert goes through
 * SkoApplication.application.appDatabase.
 */
package com.mileria.cko.managers

import android.util.Log
import com.mileria.cko.SkoApplication
import com.mileria.cko.db.entity.Event
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Менеджер для создания событий
 */
object EventsManager {

    /**
     * СКО вышел из строя
     */
    @Throws(InterruptedException::class)
    fun onSkoFault() {
        // Fault events all use code 3 and differ only by parameter, "100" through "105". Start,
        // stop and shift events use their own codes with parameter "0".
        createEvent(3, "100", "Неисправность СКО")
    }

    /**
     * Память переполнена
     */
    @Throws(InterruptedException::class)
    fun onMemoryOver() {
        createEvent(3, "101", "Переполнение памяти")
    }

    /**
     * Ошибка формирования Z-отчета
     */
    @Throws(InterruptedException::class)
    fun onZReportError() {
        createEvent(3, "102", "Ошибка формирования Z-отчета")
    }

    /**
     * Завершение действия ТСОК
     */
    @Throws(InterruptedException::class)
    fun onCertificateVerificationException() {
        createEvent(3, "103", "Завершение действия ТСОК")
    }

    /**
     * Не передача данных более 7 суток
     */
    @Throws(InterruptedException::class)
    fun on7DaysException() {
        createEvent(3, "104", "Не передача данных более 7 суток")
    }

    /**
     * Смена открыта более 24 часов
     */
    @Throws(InterruptedException::class)
    fun on24HoursException() {
        createEvent(3, "105", "Смена открыта более 24 часов")
    }

    /**
     * Включение СКО
     */
    @Throws(InterruptedException::class)
    fun onStart() {
        createEvent(1010, "0", "Включение СКО")
    }

    /**
     * Выключение СКО
     */
    @Throws(InterruptedException::class)
    fun onFinish() {
        createEvent(1011, "0", "Выключение СКО")
    }

    /**
     * Смена открыта
     */
    @Throws(InterruptedException::class)
    fun onShiftOpen() {
        createEvent(26, "0", "Смена открыта")
    }

    /**
     * Смена закрыта
     */
    @Throws(InterruptedException::class)
    fun onShiftClose() {
        createEvent(27, "0", "Смена закрыта")
    }

    /**
     * Создать событие
     */
    @Throws(InterruptedException::class)
    private fun createEvent(eventCode: Int, eventParameter: String, eventAttachment: String) {
        // runBlocking makes the call synchronous, so the caller returns only after the row is
        // written or the failure is logged. Called on the main thread, it holds that thread for
        // the database write.
        runBlocking {
            // Создаем событие в БД
            withContext(Dispatchers.IO) {
                // Any exception thrown inside is only logged, so callers never see a failed
                // insert. This covers the regId.toLong() conversion, the database write and an
                // uninitialized application.
                try {
                    // The nested lets yield null if deviceInfo, tokenRegistrationInfo or deviceId
                    // is null. The trailing .let still runs with that null and takes the error
                    // branch. The date is Date().time, in milliseconds since the epoch.
                    SkoManager.deviceInfo?.let { deviceInfo ->
                        SkoManager.tokenRegistrationInfo?.let { tokenRegistrationInfo ->
                            tokenRegistrationInfo.deviceId?.let { regId ->
                                Event(
                                    deviceInfo.serialNumber,
                                    regId.toLong(),
                                    Date().time,
                                    eventCode,
                                    eventParameter,
                                    eventAttachment
                                )
                            }
                        }
                    }.let { m ->
                        if (m != null) {
                            Log.d("EventManager", "New event. Serial: ${m.serialNumber}, RegInfo: ${m.parseLong}, Date: ${m.date}, Code: ${m.eventCode}, Parameter: ${m.eventParameter}, Attachment: ${m.eventAttachment}")
                            // If eventDao is null, the event is skipped without any log.
                            SkoApplication.application.appDatabase.eventDao?.let { dao ->
                                dao.insertIvent(m)
                            }
                        } else {
                            Log.e("EventManager", "Code: $eventCode, Parameter: $eventParameter, Attachment: $eventAttachment")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("EventManager", "${e.message} (${e.localizedMessage})")
                }
            }
        }
    }

}
