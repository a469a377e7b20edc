/*
 * Synchronizes the token's time with the fiscal server. The token generates a request, a client
 * from SkoManager's factory sends it, and the server's ticket is handed back to the token. Each
 * path adds one row to the inherited matrixCursor: status 100 with {} on success, or 101 with a
 * message when the factory is missing or the server or token rejects.
 */
package com.mileria.cko.providers

import android.content.UriMatcher
import android.net.Uri
import android.util.Log
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken
import com.mileria.cko.managers.SkoManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Content Provider для синхронизации времени
 */
class SyncContentProvider : CkoContentProvider() {

    companion object {
        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        init {
            uriMatcher.addURI("com.mileria.cko.sync", "/*", 10)
        }
    }

    override fun onCreate(): Boolean {
        queryHandler = (object : QueryHandler {

            override fun onQuery(
                token: FiscalSoftwareToken,
                uri: Uri,
                projection: Array<out String>?,
                selection: String?,
                selectionArgs: Array<out String>?,
                sortOrder: String?
            ) {
                // context!! throws if the provider has no context. The factory is fetched first,
                // so a missing factory returns with a 101 row before generateTimeSyncRequest is
                // called.
                val clientFactory = SkoManager.getFiscalClientFactory(context!!)
                Log.d("SyncContentProvider", "onQuery: $uri")
                if (clientFactory == null) {
                    Log.e("SyncContentProvider", "onQuery: clientFactory is null")
                    matrixCursor.addRow(arrayOf(101, "Не удалось создать фискальный клиент"))
                    return
                } else {
                    Log.d("SyncContentProvider", "onQuery: clientFactory is not null")
                }
                val timeSyncRequest = token.generateTimeSyncRequest()
                Log.d("SyncContentProvider", "onQuery: timeSyncRequest created")
                // runBlocking holds the calling thread until the call on Dispatchers.IO returns.
                // An exception from createClient or synchronizeTime propagates out of onQuery with
                // no row added.
                runBlocking {
                    Log.d("SyncContentProvider", "onQuery: create timeSyncTicket")
                    val timeSyncTicket = withContext(Dispatchers.IO) {
                        clientFactory.createClient().synchronizeTime(timeSyncRequest)
                    }
                    Log.d("SyncContentProvider", "onQuery: timeSyncTicket created")
                    // The ticket reaches acceptTimeSyncTicket only when the server marked it
                    // accepted, and the token can still refuse it.
                    if (timeSyncTicket.isAccepted) {
                        Log.d("SyncContentProvider", "onQuery: timeSyncTicket is accepted by server")
                        val accepted = token.acceptTimeSyncTicket(timeSyncTicket)
                        if (accepted) {
                            Log.d("SyncContentProvider", "onQuery: timeSyncTicket is accepted by token")
                            matrixCursor.addRow(arrayOf(100, "{}"))
                        } else {
                            Log.e("SyncContentProvider", "onQuery: timeSyncTicket is not accepted by token")
                            matrixCursor.addRow(arrayOf(101, "Ответ сервера отвергнут СКО"))
                            // return@runBlocking only leaves the lambda, so the end log below
                            // still runs.
                            return@runBlocking
                        }
                    } else {
                        Log.e("SyncContentProvider", "onQuery: timeSyncTicket is not accepted by server")
                        matrixCursor.addRow(arrayOf(101, "Запрос отвергнут сервером"))
                        return@runBlocking
                    }
                }
                Log.d("SyncContentProvider", "onQuery: end")
            }
        })
        return super.onCreate()
    }
}
