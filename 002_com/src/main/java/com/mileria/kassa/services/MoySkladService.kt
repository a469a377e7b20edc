package com.mileria.kassa.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.android.volley.NetworkResponse
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.db.entity.MoySkladItem
import com.mileria.kassa.domain.MoySklad
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

/**
 * Sends the queued MoySklad documents (the moy_sklad table of this device's serial) one at a time,
 * oldest first, with the POS token. A sent document is deleted from the queue; on an error the
 * rest stays queued until the next MoySklad.sendDocument.
 */
class MoySkladService : Service(), CoroutineScope {

    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private var isSending = false
    private var isRequested = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start during sending is taken up when the queue looks empty, so a document queued
        // meanwhile is not left behind.
        isRequested = true
        if (!isSending) {
            isSending = true
            sendNext()
        }
        return START_NOT_STICKY
    }

    private fun sendNext() {
        launch {
            isRequested = false
            val dao = MileRiaApplication.instance.database.moySkladDao()
            val item: MoySkladItem? = withContext(Dispatchers.IO) { dao.getFirst() }
            if (item == null) {
                if (isRequested) sendNext() else stop()
                return@launch
            }
            MoySklad.newApiRequest(
                this@MoySkladService,
                true,
                item.method,
                item.url,
                JSONObject(item.body),
                object : MoySklad.ResponseListener {
                    override fun onOk(data: JSONObject) {
                        this@MoySkladService.launch {
                            withContext(Dispatchers.IO) { dao.deleteItem(item.id) }
                            sendNext()
                        }
                    }

                    override fun onError(networkResponse: NetworkResponse) {
                        Log.e("MoySkladService", "${networkResponse.statusCode} ${item.url}")
                        Log.e("MoySkladService", networkResponse.data?.decodeToString() ?: "")
                        stop()
                    }
                })
        }
    }

    private fun stop() {
        isSending = false
        stopSelf()
    }

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }
}
