/*
 * Talks to a separate SKO service through an Android content provider and turns its replies into
 * success or error callbacks. Each public operation builds a path, sometimes with extra arguments
 * in the projection or selection, and passes it to query. query runs the lookup on the IO
 * dispatcher and reads the first row's response code and description. Most operations then go
 * through basicResponseHandler, which parses the description as JSON; state and auth apply their
 * own code checks instead. Error text is run through parseError, and sale and rollback read
 * SkoInfoKeeper.skoVersion before sending.
 */
package com.mileria.kassa.domain

import android.net.Uri
import android.util.Log
import com.mileria.kassa.MileRiaApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class SkoManager {
    /**
     * Final callback for an operation; each query path shown calls one of its two methods exactly
     * once.
     */
    interface Handler {
        suspend fun onOk(data: JSONObject)
        suspend fun onError(error: String)
    }
    /**
     * Receives the raw code and description from the first row, before any JSON parsing or error
     * mapping.
     */
    interface SkoResponseHandler {
        suspend fun onResponse(code: Int, description: String)
    }
    companion object {

        /**
         * Swaps a message that contains one of the known fragments for a fixed user-facing text,
         * checking the fragments in order so the first match wins; any other message is returned
         * unchanged.
         */
        fun parseError(msg: String): String {
             return when {
                msg.contains("Действие ТСОК завершено") -> "Действие ТСОК завершено. Необходимо подключиться к Интернету и перезапустить приложение"
                msg.contains("[-8]") -> "Срок действия СОС недействителен. Необходимо подключиться к Интернету и перезапустить приложение"
                msg.contains("[-7]") -> "Отсутствует информация об отзыве сертификата. Необходимо подключиться к Интернету и перезапустить приложениее"
                msg.contains("[-2]") -> "Не установлены корневой и/или подчиненный сертификаты АИС ККО. Необходимо перейти в \"Настройки\" и нажать \"Установить сертификаты\""
                msg.contains("Unable to resolve host", ignoreCase = true) -> "Сервер не доступен"
                msg.contains("failed to connect", ignoreCase = true) -> "Не удалось подключиться к серверу"
                else -> msg
            }
        }

        private suspend fun query(uri: String, handler: Handler, response: SkoResponseHandler, projection: Array<String>? = null, selection: String? = null) {
            // The path is appended after a dot, so its first segment becomes part of the
            // authority; "state" gives the authority com.mileria.cko.state, and
            // "verification/pin/1234" gives authority com.mileria.cko.verification with path
            // /pin/1234.
            val uriString = "content://com.mileria.cko.$uri"
            Log.d("SkoManager", "Uri: $uriString")
            // Only the provider call runs on the IO dispatcher; the cursor is read and the
            // callbacks run back in the caller's context.
            withContext(Dispatchers.IO) {
                MileRiaApplication.instance.let {
                    it.contentResolver.query(Uri.parse(uriString), projection, selection, null, null)
                }
            }.also { cursor ->
                if (cursor != null) {
                    // Only the first row is read; any further rows are ignored.
                    if (cursor.moveToFirst()) {
                        val code = cursor.getInt(cursor.getColumnIndex("response"))
                        val desc = cursor.getString(cursor.getColumnIndex("description"))
                        // The cursor is closed before the callback runs, so the handler never
                        // holds an open cursor.
                        cursor.close()
                        Log.d("SkoManager", "[$code] $desc")
                        response.onResponse(code, desc)
                    } else {
                        Log.e("SkoManager", "cursor.moveToFirst() == false")
                        handler.onError("MileRia SKO вернул пустой ответ")
                        cursor.close()
                    }
                } else {
                    Log.e("SkoManager", "Cursor == null")
                    // A null cursor means no provider answered, reported here as an error rather
                    // than a response.
                    handler.onError("MileRia SKO не отвечает")
                }
            }
        }

        /**
         * Wraps query with the standard reply handling, for operations that need no special code
         * checks.
         */
        private suspend fun basicQuery(uri: String, handler: Handler, projection: Array<String>? = null, selection: String? = null) {
            query(uri, handler, object: SkoResponseHandler {
                override suspend fun onResponse(code: Int, description: String) {
                    basicResponseHandler(code, description, handler)
                }
            }, projection, selection)
        }

        internal suspend fun basicResponseHandler(code: Int, description: String, handler: Handler) {
            // Error replies carry plain text in the description, so it goes to parseError without
            // any JSON parsing.
            if(code == ERROR_RESPONSE) handler.onError(parseError(description))
            else {
                try {
                    JSONObject(description)
                } catch (e: JSONException) {
                    // A description that is not JSON becomes an empty object, so onOk still runs
                    // and receives {}.
                    JSONObject()
                }.also {
                    // A JSON reply can report failure through an "error" key even when the code is
                    // not the error code.
                    if(it.has("error"))
                        handler.onError(parseError(it.getString("error")))
                    else
                        handler.onOk(it)
                }
            }
        }

        suspend fun state(handler: Handler) {
            query("state", handler, object: SkoResponseHandler {
                override suspend fun onResponse(code: Int, description: String) {
                    // Code 0, the error code, or a description equal to the fixed not-connected
                    // text all give the same not-connected error, so the caller cannot tell them
                    // apart.
                    if(code == 0 || code == ERROR_RESPONSE || description == "СКО токен не подключен") {
                        handler.onError("СКО токен не подключен")
                    } else {
                        basicResponseHandler(code, description, handler)
                    }
                }
            })
        }

        suspend fun auth(pin: String, handler: Handler) {
            query("verification/pin/$pin", handler, object: SkoResponseHandler {
                override suspend fun onResponse(code: Int, description: String) {
                    when (code) {
                        // Code 1 and the OK code both count as success; the reply carries no data,
                        // so an empty object is passed.
                        1, OK_RESPONSE -> handler.onOk(JSONObject())
                        else -> handler.onError(parseError(description))
                    }
                }
            })
        }

        suspend fun info(handler: Handler) {
            basicQuery("info/pin/2", handler)
        }
        suspend fun shiftInfo(handler: Handler) {
            basicQuery("shiftinfo/", handler)
        }
        suspend fun xReport(handler: Handler) {
            basicQuery("xreport/refound/", handler)
        }
        suspend fun closeShift(handler: Handler) {
            basicQuery("closeshift/refound/0", handler)
        }
        suspend fun openShift(handler: Handler) {
            basicQuery("openshift/refound/0", handler)
        }
        /**
         * The sum goes into the path through Double.toString, so 150.0 is sent as "150.0"; the
         * cashier name travels as the projection.
         */
        suspend fun moneyOrder(sum: Double, isDeposit: Boolean, handler: Handler) {
            basicQuery(
                "${if (isDeposit) "deposit" else "refound"}/refound/${sum}",
                handler,
                arrayOf(SettingsKeeper().cashierName)
            )
        }
        suspend fun sale(type: String, bill: String, handler: Handler) {
            var payload = bill
            // Newer SKO versions expect "other" payments to be folded into the cashless total
            SkoInfoKeeper.skoVersion.split(".").let {
                // A version string that does not split into exactly three parts leaves the bill
                // unchanged, while a non-numeric part throws NumberFormatException from toInt.
                if(it.size == 3) {
                    val major = it[0].toInt()
                    val minor = it[1].toInt()
                    val version = it[2].toInt()
                    // Folding runs when the version is at least 1.12.471, comparing the parts in
                    // order, so a version such as 2.0.0 also folds the other payments.
                    if(major > 1 || (major == 1 && (minor > 12 || (minor == 12 && version >= 471)))) {
                        val action = JSONObject(bill)
                        val sumStr = action.getString("totalOtherSum")
                        // The sums are turned into cents by removing the dot, which works for
                        // two-digit decimals: "3.00" gives 300, and with "12.50" cashless the new
                        // total is 1550, written back as "15.50".
                        val sum = sumStr.replace(".", "").toInt()
                        if(sum != 0) {
                            val totalSumStr = action.getString("totalCashlessSum")
                            val totalSum = totalSumStr.replace(".", "").toInt() + sum
                            // padStart keeps two cent digits, so 1505 becomes "15.05" rather than
                            // "15.5".
                            action.put("totalCashlessSum", "${totalSum / 100}.${(totalSum % 100).toString().padStart(2, '0')}")
                            payload = action.toString()
                        }
                    }
                }
            }
            // The bill JSON is placed directly into the content URI path after the sale type.
            basicQuery(
                "${type}/sale/${payload}",
                handler,
                arrayOf(SettingsKeeper().cashierName)
            )
        }
        suspend fun rollback(bill: String, handler: Handler) {
            var payload = bill
            SkoInfoKeeper.skoVersion.split(".").let {
                if(it.size == 3) {
                    val major = it[0].toInt()
                    val minor = it[1].toInt()
                    val version = it[2].toInt()
                    if(major > 1 || (major == 1 && (minor > 12 || (minor == 12 && version >= 471)))) {
                        val action = JSONObject(bill)
                        // Here the sums are read as doubles and rounded to cents, so 12.5 becomes
                        // 1250; adding 3.0 of other payments gives 1550, written back as "15.50".
                        val sum = Math.round(action.getDouble("totalOtherSum") * 100).toInt()
                        if(sum != 0) {
                            val totalSum = Math.round(action.getDouble("totalCashlessSum") * 100).toInt() + sum
                            action.put("totalCashlessSum", "${totalSum / 100}.${(totalSum % 100).toString().padStart(2, '0')}")
                            payload = action.toString()
                        }
                    }
                }
            }
            basicQuery(
                "rollback/sale/${payload}",
                handler,
                arrayOf(SettingsKeeper().cashierName)
            )
        }
        suspend fun changePin(puk: String, pin: String, handler: Handler) {
            // PUK and PIN are sent as the projection array, not in the path.
            basicQuery("change_pin", handler, arrayOf(puk, pin))
        }
        suspend fun syncTime(handler: Handler) {
            basicQuery("sync", handler)
        }
        suspend fun anyQuery(uri: String, body: String, handler: Handler) {
            // The request body travels as the selection argument.
            basicQuery("query/$uri", handler, null, body)
        }

        /**
         * Sends the stored cashier name and deliberately discards the reply through a handler that
         * does nothing.
         */
        suspend fun setCashier() {
            basicQuery(
                "settings/${SettingsKeeper().cashierName}",
                object: Handler {
                    override suspend fun onOk(data: JSONObject) {}
                    override suspend fun onError(error: String) {}
                }
            )
        }

        /**
         * Codes compared against the provider's "response" column: the OK code counts as success
         * in auth, and the error code always leads to onError.
         */
        private const val OK_RESPONSE = 100
        private const val ERROR_RESPONSE = 101
    }
}
