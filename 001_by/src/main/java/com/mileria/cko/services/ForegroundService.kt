/*
 * An Android foreground service that runs two background threads for as long as it is started. The
 * sender loop sends stored device events and up to five fiscal documents from the token to the
 * server in each pass. The revocation loop compares stored revocation list numbers with the
 * server's and starts a revocation service when they differ. onStartCommand sets up the manager
 * and the notification and then starts both threads, and onDestroy interrupts them. Both loops
 * share SkoManager.tokenLocked, SkoManager.revocationInProgress and the revocationService field,
 * and pause through the sleep helpers at the end of the class.
 */
package com.mileria.cko.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import by.peltelin.softwarecashdesk.event.DeviceEvent
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationService
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequestBody
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocumentTicket
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException

import com.mileria.cko.R
import com.mileria.cko.SkoApplication
import com.mileria.cko.db.entity.Event
import com.mileria.cko.managers.SkoManager
import com.mileria.cko.settings.SkoPreferenceKeeper

import java.io.IOException
import java.util.Date
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

class ForegroundService : Service () {
    companion object {
        /**
         * The same id is used to create the channel and to build the notification, so the two must
         * match or the notification has no channel on API 26 and later.
         */
        const val CHANNEL_ID = "ForegroundServiceChannel"
    }
    /**
     * Each started flag stops a repeated onStartCommand from launching a second thread. It is
     * cleared again only when the thread is interrupted during one of its pauses.
     */
    private var revocationServiceStarted = false
    private var senderStarted = false
    private var senderThread: Thread? = null
    private var revocationThread: Thread? = null
    private var revocationService: RevocationService? = null
    /**
     * The sender waits 5000 ms, which is 5 seconds, after an error or an idle pass.
     */
    val senderSleepTime: Long = 5000
    val tagSender: String = "Sender"
    /**
     * The revocation loop waits 60000 ms, which is one minute, between checks.
     */
    val revocationServiceSleepTime: Long = 60000
    val tagRevocationService: String = "RevocationService"

    /**
     * Returning null means the service cannot be bound and runs only while started.
     */
    override fun onBind(intent: Intent): IBinder? = null

    /**
     * Interrupting ends each loop, because every pass checks Thread.interrupted. The sleep helpers
     * restore the interrupt flag when a sleep is cut short, so the next check still sees it.
     */
    override fun onDestroy() {
        senderThread?.interrupt()
        senderThread = null
        revocationThread?.interrupt()
        revocationThread = null
        super.onDestroy()
    }

    /**
     * The system may call this several times. The started flags make sure that only the first call
     * launches the threads. START_STICKY asks the system to recreate the service after it is
     * killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("ForegroundService", "onStartCommand")

        SkoManager.createManager(applicationContext)

        createNotificationChannel()
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Клиент обмена данными")
            .setContentText("Обмен данными с Titan Server")
            .setSmallIcon(R.drawable.icon_green)
            .build()
        // The channel is created just before this call, because on API 26 and later a foreground
        // notification needs an existing channel.
        startForeground(1, notification)

        SkoManager.getProxyFiscalClientFactory(applicationContext)

        startRevocationService()
        startSender()

        return START_STICKY
    }

    private fun createNotificationChannel() {
        Log.d("ForegroundService", "createNotificationChannel")

        // Notification channels exist only from API 26, so older devices skip this step.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Сервис СКО",
                NotificationManager.IMPORTANCE_DEFAULT
            )

            val manager = getSystemService(NotificationManager::class.java)

            manager.createNotificationChannel(serviceChannel)
        }
    }

    private fun startSender() {
        Log.d("ForegroundService", "Start Sender")

        if (senderStarted) {
            Log.d("ForegroundService", "Sender already started")
            return
        }
        senderStarted = true

        Log.d("ForegroundService", "Run Sender Thread")
        senderThread = Thread(createSender()).also { it.start() }
    }

    private fun createSender() = Runnable {
        // Thread.interrupted clears the flag as it reads it, so an interrupt ends the loop only if
        // it is seen here or set again by a helper.
        while (!Thread.interrupted()) {
            val fiscalClientFactory = SkoManager.getFiscalClientFactory(applicationContext)
            // If the factory is null, the client is null as well. The later !! call then throws,
            // the generic catch logs it, and the loop waits 5 s.
            val fiscalClient = fiscalClientFactory?.createClient()

            // While the token is locked, the whole pass is skipped and the loop waits 5 s before
            // trying again.
            if (SkoManager.tokenLocked) {
                logDebugAndSleep(tagSender, "Token locked", senderSleepTime)
                continue
            }

            try {
                SkoManager.createManager(applicationContext)

                // Получаем события из БД
                var eventCount = 0
                Log.d(tagSender, "Отправка событий")
                // Only events for the current token's serial number are loaded. If the device info
                // is null, an empty serial is passed instead.
                val events: List<Event>? = SkoApplication.application.appDatabase.eventDao?.getEvents(SkoManager.getToken().getDeviceInfo()?.serialNumber ?: "")
                for (event in events!!) {
                    if (event != null) {
                        fiscalClient!!.sendEvent(
                            SkoManager.getToken().signEvent(
                                DeviceEvent(
                                    event.serialNumber,
                                    event.parseLong,
                                    Date(event.date),
                                    event.eventCode,
                                    event.eventParameter,
                                    event.eventAttachment
                                )
                            )
                        )
                    }
                    // An event is deleted only after its send returns. If sending throws, the for
                    // loop exits before this delete, so the event is sent again on a later pass.
                    // Null entries are deleted without being sent, and they still count.
                    SkoApplication.application.appDatabase.eventDao?.deleteIvent(event)
                    eventCount++
                }
                Log.d(tagSender, "Отправлено событий: $eventCount")

                // The document branch is skipped only when no events were sent and the token holds
                // no documents. For example, 0 events and 3 documents enter the branch, and 2
                // events with 0 documents also enter it but request min(0, 5) = 0 documents.
                if (!(eventCount == 0 && SkoManager.getToken().documentsCount == 0)) {
                    Log.d(tagSender, "Отправка пачки документов")

                    // Receivers get the pending count before sending starts and then again after
                    // each accepted ticket.
                    sendBroadcast(Intent("action.document.tosent").putExtra("count", SkoManager.getToken().documentsCount))
                    // At most five documents go out in one pass. With 12 pending, this pass takes
                    // 5 and the rest wait for later passes.
                    val list = SkoManager.getToken().getFiscalDocuments(min(SkoManager.getToken().documentsCount, 5))
                    for (fiscalDocument in list) {
                        val fiscalDocumentTicket: FiscalDocumentTicket
                        try {
                            Log.d(tagSender, "Получен фискальный документ с устройства: ${fiscalDocument.id}, размер документа ${fiscalDocument.content.size} байт")
                            fiscalDocumentTicket = fiscalClient!!.submitDocument(fiscalDocument)
                            Log.d(tagSender, "Документ успешно отправлен на сервер и получена квитанция сервера")
                        } catch (e: Exception) {
                            logErrorAndSleep(e, tagSender, "Ошибка отправки документа на сервер", senderSleepTime)
                            // The batch stops at the first failure, so later documents are not
                            // sent ahead of an earlier one that failed.
                            break
                        }
                        if (fiscalDocumentTicket.isAccepted) {
                            // An accepted server ticket is handed back to the token. Only if the
                            // token accepts it is the new count broadcast. Otherwise the batch
                            // stops after a 5 s pause.
                            if (SkoManager.getToken().acceptTicket(fiscalDocumentTicket))
                                sendBroadcast(Intent("action.document.tosent").putExtra("count", SkoManager.getToken().documentsCount))
                            else {
                                logErrorAndSleep(
                                    null,
                                    tagSender,
                                    "Квитанция отвергнута токеном",
                                    senderSleepTime
                                )
                                break
                            }
                        } else {
                            logErrorAndSleep(
                                null,
                                tagSender,
                                "Документ отвергнут сервером: [${fiscalDocumentTicket.errorCode}] ${fiscalDocumentTicket.errorMessage}",
                                senderSleepTime
                            )
                            break
                        }
                    }
                } else {
                    // A count of 0 is broadcast so receivers can show that nothing is pending.
                    sendBroadcast(Intent("action.document.tosent").putExtra("count", 0))
                    logDebugAndSleep(tagSender, "Нет событий и документов", senderSleepTime)
                }
            } catch (e: IOException) {
                logErrorAndSleep(e, tagSender, "Ошибка", senderSleepTime)
            } catch (e: InterruptedException) {
                // The started flag is cleared so that startSender can launch a new thread. The 5 s
                // pause runs first, because catching the exception cleared the interrupt flag. The
                // flag is then set again so the loop ends.
                senderStarted = false
                logErrorAndSleep(e, tagSender, "Ошибка", senderSleepTime)
                Thread.currentThread().interrupt()
            } catch (e: UnpluggedTokenException) {
                // An unplugged token is released unless it is currently locked, and the next pass
                // starts again after 5 s.
                if (!SkoManager.tokenLocked)
                    SkoManager.releaseToken()
                logErrorAndSleep(e, tagSender, "Ошибка", senderSleepTime)
            } catch (e: TokenException) {
                logErrorAndSleep(e, tagSender, "Ошибка", senderSleepTime)
            }  catch (e: Exception) {
                logErrorAndSleep(e, tagSender, "Ошибка", senderSleepTime)
            }
        }
    }

    private fun startRevocationService() {
        Log.d("ForegroundService", "Start RevocationService")

        if (revocationServiceStarted) {
            Log.d("ForegroundService", "RevocationService already started")
            return
        }
        revocationServiceStarted = true

        Log.d("ForegroundService", "Run RevocationService Thread")
        revocationThread = Thread(createRevocationService()).also { it.start() }
    }

    private fun createRevocationService() = Runnable {
        while (!Thread.interrupted()) {
            Log.d(tagRevocationService, "Подготовка к запуску RevocationService")

            // Unlike the sender, this loop checks the lock before it fetches the factory. A null
            // factory also leads to a one-minute pause.
            if (SkoManager.tokenLocked) {
                logDebugAndSleep(tagRevocationService, "Token locked", revocationServiceSleepTime)
                continue
            }

            val fiscalClientFactory = SkoManager.getFiscalClientFactory(applicationContext)
            if (fiscalClientFactory == null) {
                logDebugAndSleep(
                    tagRevocationService,
                    "Не удалось получить FiscalClientFactory",
                    revocationServiceSleepTime
                )
                continue
            }

            try {
                val fiscalToken = SkoManager.getToken()
                val serial = fiscalToken.deviceInfo.serialNumber

                // While a revocation update is running, the loop only waits. It sets this flag
                // itself but never clears it.
                if (SkoManager.revocationInProgress) {
                    logDebugAndSleep(tagRevocationService, "Revocation in progress", revocationServiceSleepTime)
                    continue
                }

                var isNeedToUpdateSos = false

                // A stored number of 0 for either "root" or "put" means the numbers are unknown.
                // The server check is then skipped and an update is forced.
                if (SkoPreferenceKeeper.readSosNumber("root") != 0L && SkoPreferenceKeeper.readSosNumber("put") != 0L) {
                    val json = JSONObject()
                        .put("type", "sos")
                        .put("zone", "@zoneBySerial $serial")

                    // The request posts a JSON object with type "sos" and a zone built from the
                    // token serial. The reply is read as a JSON array of objects, each with a
                    // number and a subtype.
                    val response: HttpResponse? = fiscalClientFactory.createClient().execute(
                        HttpRequest.Builder()
                            .url("/api/system/get")
                            .post(HttpRequestBody("application/json", json.toString().encodeToByteArray()))
                            .addHeader("Accept", "application/json")
                            .build()
                    )

                    if (response != null) {
                        // A status other than 200 skips the comparison and waits one minute before
                        // the next pass.
                        if (response.code != 200) {
                            logErrorAndSleep(null, tagRevocationService, "Ошибка получения данных от сервера. Статус ответа ${response.code}", revocationServiceSleepTime)
                            continue
                        } else {
                            val bodyJson = JSONArray(response.body.decodeToString())
                            for (i in 0 until bodyJson.length()) {
                                val sosJson = bodyJson.getJSONObject(i)
                                val number = sosJson.getLong("number")
                                val subtype = sosJson.getString("subtype")

                                val savedNumber = SkoPreferenceKeeper.readSosNumber(subtype)
                                Log.d(tagRevocationService, "СОС: ${sosJson.getString("subtype")}, сохранен: $savedNumber, на сервере: $number")

                                // Any subtype whose stored number differs from the server's number
                                // triggers an update. For example, a stored root of 7 against a
                                // server value of 8 sets the flag. Subtypes missing from the reply
                                // are not checked.
                                if (savedNumber != number) {
                                    isNeedToUpdateSos = true
                                }
                            }
                        }
                    } else {
                        logDebugAndSleep(tagRevocationService, "Не удалось получить ответ от сервера", revocationServiceSleepTime)
                        continue
                    }
                } else {
                    isNeedToUpdateSos = true
                }

                // An update stops any previous revocation service, stores the new one in the
                // field, subscribes the shared subscriber and starts it, after marking
                // revocationInProgress.
                if (isNeedToUpdateSos) {
                    if (!SkoManager.revocationInProgress) {
                        SkoManager.revocationInProgress = true
                        revocationService?.stop()
                        val service = fiscalClientFactory.createRevocationService().also { revocationService = it }
                        service.subscribe(SkoManager.revocationSubscriber)
                        service.start()
                    }
                } else {
                    // Only the no-update branch pauses here. After an update starts, the next pass
                    // waits through the revocationInProgress check.
                    logDebugAndSleep(tagRevocationService, "Обновление СОСов не требуется", revocationServiceSleepTime)
                }

            } catch (e: UnpluggedTokenException) {
                logErrorWithCheckAndSleep(e, tagRevocationService, "Ошибка", revocationServiceSleepTime)
            } catch (e: TokenException) {
                logErrorWithCheckAndSleep(e, tagRevocationService, "Ошибка", revocationServiceSleepTime)
            } catch (e: Exception) {
                logErrorWithCheckAndSleep(e, tagRevocationService, "Ошибка", revocationServiceSleepTime)
            }
        }
    }

    // On an invalid or missing revocation list, reset the stored numbers and start the revocation update right away
    private fun logErrorWithCheckAndSleep(e: Exception?, tag: String, message: String, time: Long) {
        // The error is recognised by substrings of its message. Zeroing both stored numbers makes
        // the check at the top of the revocation loop force an update on later passes as well.
        if (e?.message?.contains("СОС недействителен") == true || e?.message?.contains("Отсутствует информация об отзыве сертификата") == true) {
            SkoPreferenceKeeper.writeSosNumber("root", 0)
            SkoPreferenceKeeper.writeSosNumber("put", 0)

            // A time of 0 logs the error without pausing, so the update can start right away.
            logErrorAndSleep(e, tag, message, 0)

            // Without a factory nothing can be started. The method waits one minute and returns.
            val fiscalClientFactory = SkoManager.getFiscalClientFactory(applicationContext) ?: run {
                logDebugAndSleep(
                    tagRevocationService,
                    "Не удалось получить FiscalClientFactory",
                    revocationServiceSleepTime
                )
                return
            }
            // This uses the same start sequence as the revocation loop and is guarded by the same
            // flag, so two services are not started at once.
            if (!SkoManager.revocationInProgress) {
                SkoManager.revocationInProgress = true
                revocationService?.stop()
                val revocationService: RevocationService = fiscalClientFactory.createRevocationService().also { this.revocationService = it }
                revocationService.subscribe(SkoManager.revocationSubscriber)
                revocationService.start()
            }
        } else {
            // Any other error is only logged, followed by the given pause.
            logErrorAndSleep(e, tag, message, time)
        }
    }

    /**
     * When the sleep is interrupted, the interrupt flag is set again so the calling loop ends. The
     * started flag matching the tag is cleared so the thread can be launched again. A tag equal to
     * neither constant clears no flag.
     */
    private fun logErrorAndSleep(e: Exception?, tag: String, message: String, time: Long) {
        if (e != null)
            Log.e(tag, "$message: ${e.message}")
        else
            Log.e(tag, message)
        try {
            Thread.sleep(time)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            Log.e(tag, "InterruptedException", e)
            if (tag == tagSender)
                senderStarted = false
            else if (tag == tagRevocationService)
                revocationServiceStarted = false
        }
    }

    /**
     * Unlike logErrorAndSleep, an interrupt here leaves the started flags set and only restores
     * the interrupt flag.
     */
    private fun logDebugAndSleep(tag: String, message: String, time: Long) {
        Log.d(tag, message)
        try {
            Thread.sleep(time)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }
}
