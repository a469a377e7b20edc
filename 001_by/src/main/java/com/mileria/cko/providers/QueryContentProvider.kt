/*
 * Forwards a caller's JSON request to the fiscal server through the proxy client from SkoManager
 * and returns the result as a single row. The request URL is the query URI's path, and the body is
 * the selection string sent as application/json. The network call runs on Dispatchers.IO inside
 * runBlocking, so the querying thread waits for the answer. A 200 reply yields code 100 with the
 * response body. Any other status, a null response or a thrown exception yields code 101 with a
 * message.
 */
package com.mileria.cko.providers

import android.content.UriMatcher
import android.net.Uri
import android.util.Log
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequestBody
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken
import com.mileria.cko.managers.SkoManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class QueryContentProvider : CkoContentProvider() {
    override fun onCreate(): Boolean {
        queryHandler = (object : QueryHandler {
            override fun onQuery(
                token: FiscalSoftwareToken,
                uri: Uri,
                projection: Array<out String>?,
                selection: String?,
                selectionArgs: Array<out String>?,
                sortOrder: String?,
            ) {
                // runBlocking makes onQuery return only after a row has been added, whichever
                // branch is taken.
                runBlocking {
                    try {
                        // selection!! throws when no selection is passed. The catch below turns
                        // that into a 101 row carrying the exception message.
                        val request = HttpRequest.Builder()
                            .url(uri.path)
                            .post(HttpRequestBody("application/json", selection!!.encodeToByteArray()))
                            .addHeader("Accept", "application/json")
                            .build()

                        val response = withContext(Dispatchers.IO) {
                            SkoManager.getProxyFiscalClientFactory(context!!)!!.createClient().execute(request)
                        }

                        // A null response is reported as the server not answering. A non-200
                        // status gets a different message and also logs the status code.
                        response?.let {
                            if (it.code == 200) {
                                matrixCursor.addRow(arrayOf(100, it.body.decodeToString()))
                            } else {
                                matrixCursor.addRow(arrayOf(101, "Не удалось получить данные"))
                                Log.e("CustomRequest", "Не удалось получить данные. ${it.code}")
                            }

                        } ?: kotlin.run {
                            matrixCursor.addRow(arrayOf(101, "Сервер не отвечает"))
                            Log.e("CustomRequest", "Сервер не отвечает")
                        }
                    } catch (e: Exception) {
                        matrixCursor.addRow(arrayOf(101, e.message.toString()))
                        Log.e("CustomRequest", e.message.toString())
                    }
                }
            }
        })
        return super.onCreate()
    }

    companion object {
        private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("com.mileria.cko.query", "/*", 10)
        }
    }
}
