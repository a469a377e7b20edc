/*
 * Drives an external cash-register app from a client app. Each call checks local state, puts an
 * action string and request data on an Intent, starts the external activity, and waits for a
 * one-shot broadcast on the same action string. That broadcast is parsed into a response for the
 * caller's callback. Device status and report totals are also read directly from a content
 * provider, where the JSON sits in a "description" column. All state lives in the companion: init
 * must succeed first, then open records the cashier and marks the session open, and most other
 * calls refuse to run until both have happened. One Intent and one receiver slot are shared by
 * every call.
 */
package by.calrimex.titansdk

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import androidx.core.content.ContextCompat

import by.calrimex.titansdk.callback.BaseCallback
import by.calrimex.titansdk.callback.CheckCallback
import by.calrimex.titansdk.callback.DocCallback
import by.calrimex.titansdk.callback.InfoCallback
import by.calrimex.titansdk.callback.ReportCallback
import by.calrimex.titansdk.request.CheckRequest
import by.calrimex.titansdk.request.MoneyOrderRequest
import by.calrimex.titansdk.request.OpenRequest
import by.calrimex.titansdk.request.ReportRequest
import by.calrimex.titansdk.request.RollbackRequest
import by.calrimex.titansdk.response.BaseResponse
import by.calrimex.titansdk.response.CheckResponse
import by.calrimex.titansdk.response.DocResponse
import by.calrimex.titansdk.response.InfoResponse
import by.calrimex.titansdk.response.ReportResponse
import by.calrimex.titansdk.response.Statuses

import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Has no instance members; every entry point and all state sit in the companion, so the state is
 * process-wide and shared by every caller.
 */
class MileRia {
    companion object {
        /**
         * Set only by a successful init and never cleared in this class, so a repeated init
         * answers INITED without rechecking the packages.
         */
        private var isInited: Boolean = false
        /**
         * Becomes true only after open gets a status-0 reply. It is cleared by open itself, by
         * close, and by checkSkoError when a reply carries the exact disconnection text.
         */
        internal var isOpened: Boolean = false
        /**
         * Holds the receiver of the most recent call. Each handler unregisters whatever this field
         * points to when it fires, not necessarily itself.
         */
        var receiver: BroadcastReceiver? = null

        /**
         * Cashier id copied from the last successful open; info and report responses echo it
         * rather than reading it from the device.
         */
        internal var cashier: String = ""

        /**
         * Uses the Main dispatcher, so code launched from info and getReport runs on the UI
         * thread; only the provider query inside withContext moves to IO.
         */
        val scope = CoroutineScope(Job() + Dispatchers.Main)

        /**
         * A single Intent is reused by every call. init gives it the target component, and each
         * call adds or overwrites extras on it instead of building a fresh one.
         */
        val intent: Intent = Intent()

        /**
         * Compares the error text with one exact literal. On a match the session is marked not
         * opened, so checkInitAndOpenStatus answers NOTOPENED until open succeeds again.
         */
        internal fun checkSkoError(error: String?) {
            if (error == "СКО не подключен") {
                isOpened = false
            }
        }

        /**
         * Builds an SKOERROR response from the reply's "error" field and, through checkSkoError,
         * may drop the open flag as a side effect. JSONObject.getString throws when the key is
         * absent, so every caller first tests json.has("error").
         */
        internal fun getSkoError(json: JSONObject): BaseResponse {
            val msg = json.getString("error") ?: "Неизвестная ошибка"
            checkSkoError(msg)
            return BaseResponse(Statuses.SKOERROR,
                msg)
        }

        /**
         * Gate for calls that need only init: OK when isInited is set, otherwise NOTINITED.
         */
        private fun checkInitStatus(): BaseResponse {
            return if (isInited) BaseResponse(
                Statuses.OK) else BaseResponse(Statuses.NOTINITED)
        }

        /**
         * Two-stage gate. An init failure is returned as is, so NOTINITED takes priority over
         * NOTOPENED when both apply.
         */
        private fun checkInitAndOpenStatus(): BaseResponse {
            val res = checkInitStatus()
            if (res.status != Statuses.OK.ordinal) {
                return res
            }
            return if (isOpened) BaseResponse(Statuses.OK) else BaseResponse(Statuses.NOTOPENED)
        }

        /**
         * Fallback used when a broadcast arrives without the expected extras or payload; it is
         * reported as DATAERROR with a fixed message.
         */
        fun unknownAnswer(): BaseResponse {
            return BaseResponse(Statuses.DATAERROR,
                "Касса вернула неизвестный ответ")
        }

        /**
         * Reads the cash-in amount synchronously. runBlocking holds the calling thread while the
         * provider query runs on IO. Returns 0.0 when the cursor is null, when the JSON has an
         * "error" key, or when "cashIn" is absent. closeShift and parseReport both depend on this
         * value.
         */
        private fun getCashIn(activity: Activity): Double {
            var result = 0.0;
            runBlocking {
                val cursor: Cursor? = withContext(Dispatchers.IO) {
                    activity.applicationContext.contentResolver?.query(
                        Uri.parse("content://com.mileria.cko.info/pin/0"),
                        null,
                        null,
                        null,
                        null)
                }
                if (cursor != null) {
                    // Only the first row is read, and its description column holds the whole JSON
                    // payload.
                    cursor.moveToFirst()
                    val json = JSONObject(cursor.getString(cursor.getColumnIndex("description")))
                    // An error reply leaves result at its initial 0.0; no error is surfaced from
                    // this method.
                    if (!json.has("error")) {
                        result =
                            if (json.has("cashIn")) json.getDouble("cashIn") else 0.0
                    }
                }
            }
            return result;
        }

        /**
         * Lenient readers: a missing key yields 0, false, 0.0 or an empty string instead of
         * throwing. A present value that JSONObject cannot convert to the requested type still
         * throws JSONException.
         */
        internal fun getInt(json: JSONObject, field: String): Int {
            return if (json.has(field)) json.getInt(field) else 0
        }

        internal fun getBool(json: JSONObject, field: String): Boolean {
            return if (json.has(field)) json.getBoolean(field) else false
        }

        internal fun getDouble(json: JSONObject, field: String): Double {
            return if (json.has(field)) json.getDouble(field) else 0.0
        }

        internal fun getString(json: JSONObject, field: String): String {
            return if (json.has(field)) json.getString(field) else ""
        }

        /**
         * Checks that both external packages are installed before marking the SDK ready. Each
         * missing package is reported as INITERROR with its own message and leaves isInited false,
         * so init can be called again later.
         */
        fun init(activity: Activity, callback: BaseCallback) {
            if (isInited) {
                callback.response(
                    BaseResponse(Statuses.INITED)

                )
                return
            }
            var pm: PackageManager = activity.baseContext.packageManager

            try {
                // Only whether the package exists matters; the returned PackageInfo is discarded,
                // and NameNotFoundException is the failure signal.
                pm.getPackageInfo("com.mileria.kassa", PackageManager.GET_ACTIVITIES)
            } catch (e: PackageManager.NameNotFoundException) {
                callback.response(
                    BaseResponse(Statuses.INITERROR,
                        "Не установлен MileRiaMobile"))
                return
            }

            try {
                // Checked only after the first package passes, so when both are missing the caller
                // sees only the first message.
                pm.getPackageInfo("com.mileria.cko", PackageManager.GET_PROVIDERS)
            } catch (e: PackageManager.NameNotFoundException) {
                callback.response(BaseResponse(Statuses.INITERROR,
                    "Не установлена служба MileRiaSko"))

                return
            }

            // The flag is set and the component fixed only after both checks pass. Every later
            // startActivity in this class targets that component.
            isInited = true
            intent.setComponent(ComponentName("com.mileria.kassa",
                "com.mileria.kassa.ui.api.SdkApi"))
            callback.response(BaseResponse(Statuses.OK))
        }

        /**
         * Requires init but not open. The reply is a Parcelable BaseResponse under "titanSdkData"
         * and is passed on unchanged.
         */
        fun version(activity: Activity, callback: BaseCallback) {
            val res = checkInitStatus()
            if (res.status != Statuses.OK.ordinal) {
                callback.response(res)
                return
            }
            intent.putExtra("titanSdkAction", "by.calrimex.titansdk.version")

            activity.startActivity(intent)
            // One-shot receiver: it unregisters on the first matching broadcast, so later
            // broadcasts for the same action are not delivered.
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    activity.unregisterReceiver(receiver)
                    // The return inside let is a non-local return from onReceive. unknownAnswer is
                    // therefore sent only when the extras or the BaseResponse parcel are missing.
                    intent?.extras?.getParcelable<BaseResponse>("titanSdkData")
                        ?.let { res ->
                            callback.response(res)
                            return
                        }
                    callback.response(unknownAnswer())
                }
            }

            var filter = IntentFilter("by.calrimex.titansdk.version")
            // The sender lives in another app, so the receiver is exported. The
            // broadcast-permission argument limits delivery to senders holding
            // MILERIA_KASSA_RESULT_PERMISSION.
            ContextCompat.registerReceiver(activity, receiver, filter, MILERIA_KASSA_RESULT_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED)
        }

        /**
         * Clears isOpened before any check, so a failed, rejected or unanswered open leaves the
         * session closed. A null or empty cashier id fails with DATAERROR without starting the
         * external app.
         */
        fun open(activity: Activity, callback: BaseCallback, request: OpenRequest) {
            isOpened = false
            val res = checkInitStatus()
            if (res.status != Statuses.OK.ordinal) {
                callback.response(res)
                return
            }
            if (request.cashier.isNullOrEmpty()) {
                callback.response(BaseResponse(Statuses.DATAERROR,
                    "Не указан идентификатор кассира"))
                return
            }

            // The whole OpenRequest travels as a Parcelable extra, and the reply comes back as a
            // BaseResponse parcel.
            intent.putExtra("titanSdkData", request)
            intent.putExtra("titanSdkAction", "by.calrimex.titansdk.open")

            activity.startActivity(intent)
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    activity.unregisterReceiver(receiver)
                    intent?.extras?.getParcelable<BaseResponse>("titanSdkData")
                        ?.let { res ->
                            if (res.status == 0) {
                                cashier = request.cashier
                                isOpened = true
                            }
                            callback.response(res)
                            return
                        }
                    callback.response(unknownAnswer())
                }
            }
            val filter = IntentFilter("by.calrimex.titansdk.open")
            ContextCompat.registerReceiver(activity, receiver, filter, MILERIA_KASSA_RESULT_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED)
        }

        /**
         * Purely local: it clears isOpened and answers OK without contacting the external app. The
         * flag is cleared even when the SDK is not inited, in which case NOTINITED is returned.
         */
        fun close(activity: Activity, callback: BaseCallback) {
            isOpened = false
            val res = checkInitStatus()
            if (res.status != Statuses.OK.ordinal) {
                callback.response(res)
                return
            }
            callback.response(BaseResponse(Statuses.OK))
        }

        /**
         * Reads device state from the info provider instead of the external activity. Values the
         * provider does not supply are filled with 0 or empty strings, and the cashier comes from
         * the last successful open.
         */
        fun info(activity: Activity, callback: InfoCallback) {
            val res = checkInitAndOpenStatus()
            if (res.status != Statuses.OK.ordinal) {
                callback.response(InfoResponse(res))
                return
            }
            // The query runs on IO, then parsing and the callback happen back on Main. When the
            // cursor is null, no callback is made at all.
            scope.launch {
                val cursor: Cursor? = withContext(Dispatchers.IO) {
                    activity.applicationContext.contentResolver?.query(
                        Uri.parse("content://com.mileria.cko.info/pin/0"),
                        null,
                        null,
                        null,
                        null)
                }
                if (cursor != null) {
                    cursor.moveToFirst()
                    // The first row's description column carries the JSON. An "error" key turns
                    // the whole reply into an SKOERROR InfoResponse and may close the session via
                    // getSkoError.
                    val json = JSONObject(cursor.getString(cursor.getColumnIndex("description")))
                    if (json.has("error")) {
                        callback.response(
                            InfoResponse(getSkoError(json)))
                    } else callback.response(
                        InfoResponse(
                            BaseResponse(Statuses.OK),
                            getBool(json, "shiftIsOpen"),
                            getInt(json, "documentsCount"),
                            0,
                            getString(json, "deviceSerialNumber"),
                            getString(json, "deviceId"),
                            "",
                            cashier,
                            getDouble(json, "cashIn"),
                            0,
                            "",
                            "",
                            "",
                            getString(json, "unp"),
                            getString(json, "orgName")
                        )
                    )
                }
            }
        }

        /**
         * The reply here is a JSON string under "titanSdkData", not a Parcelable. res starts as
         * unknownAnswer and is replaced inside the handler only when the broadcast has extras.
         */
        fun openShift(activity: Activity, callback: BaseCallback) {
            var res = checkInitAndOpenStatus()
            if (res.status != Statuses.OK.ordinal) {
                callback.response(res)
                return
            }

            // Pre-set fallback: if the broadcast has no extras, res stays DATAERROR and is
            // delivered unchanged.
            res = unknownAnswer()
            intent.putExtra("titanSdkAction", "by.calrimex.titansdk.openShift")

            activity.startActivity(intent)
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    activity.unregisterReceiver(receiver)
                    intent?.extras?.let { bundle ->
                        val json = JSONObject(
                            bundle.getString("titanSdkData",
                                "{\"error\": \"Неизвестная ошибка\"}")
                        )
                        if (json.has("error")) {
                            res = getSkoError(json)
                        } else res = BaseResponse(Statuses.OK)
                    }
                    callback.response(res)
                }
            }
            val filter = IntentFilter("by.calrimex.titansdk.openShift")
            ContextCompat.registerReceiver(activity, receiver, filter, MILERIA_KASSA_RESULT_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED)
        }

        /**
         * Shared by moneyOrder and rollback. An "error" key takes priority, then "canceled",
         * otherwise a document result is built. A "printer_error" key downgrades the status to
         * INTERNALERROR but still delivers the cheque number, date and uid.
         */
        internal fun parseDocResponse(json: JSONObject, callback: DocCallback) {
            if (json.has("error")) {
                callback.response(DocResponse(getSkoError(json)))
            } else if (json.has("canceled")) {
                callback.response(DocResponse(BaseResponse(Statuses.CANCELED)))
            } else {
                var normalDate = ""
                // Without a "date" key the date stays empty. Kotlin substring with an IntRange is
                // inclusive: 6..9 takes four characters, 3..4 and 0..1 take two, and substring(11)
                // takes everything after index 10. So a value shaped DD.MM.YYYY hh:mm yields
                // YYYY.MM.DD hh:mm, and a shorter string throws StringIndexOutOfBoundsException.
                if (json.has("date")) {
                    // day.month.year at the start of the date becomes year.month.day
                    normalDate = String.format("%s.%s.%s %s",
                        json.getString("date").substring(6..9),
                        json.getString("date").substring(3..4),
                        json.getString("date").substring(0..1),
                        json.getString("date").substring(11))
                }
                val baseResponse = if (json.has("printer_error")) {
                    BaseResponse(Statuses.INTERNALERROR, json.getString("printer_error"))
                } else BaseResponse(Statuses.OK)
                callback.response(
                    DocResponse(baseResponse,
                        getString(json, "chequeNumber"),
                        normalDate,
                        getString(json, "uid")))
            }
        }

        /**
         * Turns report JSON into a ReportResponse, using the same priority of error, canceled and
         * printer_error as parseDocResponse. Per-type totals come from the first element of
         * "counters", while salesCount, numbers and dates are read from the top level.
         * shiftOpenDate is required; shiftCloseDate is optional and becomes an empty string when
         * absent.
         */
        internal fun parseReport(activity: Activity, callback: ReportCallback, json: JSONObject) {
            if (json.has("error")) {
                callback.response(ReportResponse(getSkoError(json)))
            } else if (json.has("canceled")) {
                callback.response(ReportResponse(BaseResponse(Statuses.CANCELED)))
            } else {
                // getJSONArray and getInt throw if "counters" or "countersCount" is missing. When
                // countersCount is 0, report stays an empty object, and every counter field below
                // reads as 0 or 0.0 through the lenient getters.
                val counters = json.getJSONArray("counters")
                var report = JSONObject()
                if (json.getInt("countersCount") != 0) {
                    report = counters.get(0) as JSONObject
                }
                val baseResponse = if (json.has("printer_error")) {
                    BaseResponse(Statuses.INTERNALERROR, json.getString("printer_error"))
                } else BaseResponse(Statuses.OK)
                // Both shift dates get the same DD.MM.YYYY to YYYY.MM.DD reordering as in
                // parseDocResponse. The last field comes from a separate getCashIn query, so
                // building this response blocks the current thread until that query returns.
                callback.response(
                    ReportResponse(
                        baseResponse,
                        cashier,
                        if (json.has("shiftCloseDate")) String.format("%s.%s.%s %s",
                            json.getString("shiftCloseDate").substring(6..9),
                            json.getString("shiftCloseDate").substring(3..4),
                            json.getString("shiftCloseDate").substring(0..1),
                            json.getString("shiftCloseDate").substring(11)) else "",
                        getString(json, "uid"),
                        getInt(json, "firstSaleNumber"),
                        getInt(json, "lastSaleNumber"),
                        getInt(json, "number"),
                        String.format("%s.%s.%s %s",
                            json.getString("shiftOpenDate").substring(6..9),
                            json.getString("shiftOpenDate").substring(3..4),
                            json.getString("shiftOpenDate").substring(0..1),
                            json.getString("shiftOpenDate").substring(11)),
                        getInt(report, "cancelCount"),
                        getDouble(report, "cancelSum"),
                        getInt(report, "correctionCount"),
                        getDouble(report, "correctionSum"),
                        getInt(report, "depositCount"),
                        getDouble(report, "depositSum"),
                        getInt(report, "moneyBackCount"),
                        getDouble(report, "moneyBackSum"),
                        getInt(report, "rollbackCount"),
                        getDouble(report, "rollbackSum"),
                        getInt(json, "salesCount"),
                        getDouble(report, "saleCashlessSum"),
                        getDouble(report, "saleCashSum"),
                        getDouble(report, "saleSum"),
                        getInt(report, "withdrawCount"),
                        getDouble(report, "withdrawSum"),
                        getCashIn(activity)
                    )
                )
            }
        }

        /**
         * Fetches a report without printing by querying a provider. type is appended directly to
         * the fixed authority prefix with no separator, so the caller supplies any path slashes.
         * When the cursor is null, no callback is made.
         */
        private fun getReport(activity: Activity, callback: ReportCallback, type: String) {
            val res = checkInitAndOpenStatus()
            if (res.status != Statuses.OK.ordinal) {
                callback.response(ReportResponse(res))
                return
            }

            // parseReport runs on Main here, including its blocking getCashIn query.
            scope.launch {
                val cursor: Cursor? = withContext(Dispatchers.IO) {
                    activity.applicationContext.contentResolver?.query(
                        Uri.parse("content://com.mileria.cko.$type"),
                        null,
                        null,
                        null,
                        null)
                }
                if (cursor != null) {
                    cursor.moveToFirst()
                    MileRia.parseReport(
                        activity,
                        callback,
                        JSONObject(
                            cursor.getString(
                                cursor.getColumnIndex("description"))))
                }
            }
        }

        /**
         * Refuses to close the shift while getCashIn reports a balance. That check runs
         * synchronously on the calling thread before the external app is started, and the JSON
         * reply is handled by parseReport.
         */
        fun closeShift(activity: Activity, callback: ReportCallback) {
            val res = checkInitAndOpenStatus()
            if (res.status != Statuses.OK.ordinal) {
                callback.response(ReportResponse(res))
                return
            }

            // Exact comparison with 0.0: any non-zero amount, positive or negative, blocks closing
            // with SKOERROR.
            if (getCashIn(activity) != 0.0) {
                callback.response(

                    ReportResponse(BaseResponse(
                        Statuses.SKOERROR,
                        "Обнаружен ненулевой остаток в кассе!"))
                )
                return
            }
            intent.putExtra("titanSdkAction", "by.calrimex.titansdk.closeShift")

            activity.startActivity(intent)
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    activity.unregisterReceiver(receiver)
                    intent?.extras?.let { bundle ->
                        val json = JSONObject(
                            bundle.getString("titanSdkData", "{}"))
                        parseReport(activity, callback, json)
                        return
                    }
                    callback.response(ReportResponse(unknownAnswer()))
                }
            }
            val filter = IntentFilter("by.calrimex.titansdk.closeShift")
            ContextCompat.registerReceiver(activity, receiver, filter, MILERIA_KASSA_RESULT_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED)
        }

        /**
         * noPrint switches to the provider path through getReport and never starts the external
         * activity. Otherwise the app prints the report and broadcasts it as a JSON string.
         */
        fun xReport(activity: Activity, callback: ReportCallback, request: ReportRequest) {
            val res = checkInitAndOpenStatus()
            if (res.status != Statuses.OK.ordinal) {
                callback.response(ReportResponse(res))
                return
            }
            if (request.noPrint) {
                getReport(activity,
                    callback,
                    "xreport/refound/")
                return
            }
            intent.putExtra("titanSdkAction", "by.calrimex.titansdk.xReport")

            activity.startActivity(intent)
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    activity.unregisterReceiver(receiver)
                    intent?.extras?.let { bundle ->
                        val json = JSONObject(
                            bundle.getString(   "titanSdkData", "{}"))
                        parseReport(activity, callback, json)
                        return
                    }
                    callback.response(ReportResponse(unknownAnswer()))
                }
            }
            val filter = IntentFilter("by.calrimex.titansdk.xReport")
            ContextCompat.registerReceiver(activity, receiver, filter, MILERIA_KASSA_RESULT_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED)
        }

        /**
         * Zero and negative sums are rejected locally with DATAERROR before the app is started.
         * The JSON reply is handled by parseDocResponse.
         */
        fun moneyOrder(activity: Activity, callback: DocCallback, request: MoneyOrderRequest) {
            val res = checkInitAndOpenStatus()
            if (res.status != Statuses.OK.ordinal) {
                callback.response(DocResponse(res))
                return
            }

            if (request.totalSum <= 0.0) {
                callback.response(DocResponse(BaseResponse(Statuses.DATAERROR,
                    "Сумма должна быть больше нуля")))
                return
            }

            intent.putExtra("titanSdkAction", "by.calrimex.titansdk.moneyOrder")
            intent.putExtra("titanSdkData", request)

            activity.startActivity(intent)
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    activity.unregisterReceiver(receiver)
                    intent?.extras?.let { bundle ->
                        val json = JSONObject(
                            bundle.getString(   "titanSdkData", "{}"))
                        parseDocResponse(json, callback)
                        return
                    }
                    callback.response(DocResponse(unknownAnswer()))
                }
            }
            val filter = IntentFilter("by.calrimex.titansdk.moneyOrder")
            ContextCompat.registerReceiver(activity, receiver, filter, MILERIA_KASSA_RESULT_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED)
        }

        /**
         * Shared body of check. It requires at least one line, and a refund may carry only one
         * line; both rules fail locally with DATAERROR and zeroed sums. The reply is a JSON
         * CheckResponse deserialised by Gson.
         */
        private fun makeCheck(
            activity: Activity,
            callback: CheckCallback,
            request: CheckRequest,
            withCopy: Boolean
        ) {
            val res = checkInitAndOpenStatus()
            if (res.status != Statuses.OK.ordinal) {
                callback.response(CheckResponse(DocResponse(res), cashSum = 0.0, cashlessSum = 0.0, otherSum = 0.0))
                return
            }

            if (request.lines.count() == 0) {
                callback.response(CheckResponse(DocResponse(BaseResponse(Statuses.DATAERROR,
                    "В чеке отсутствуют товары")), cashSum = 0.0, cashlessSum = 0.0, otherSum = 0.0))
                return
            }

            if (request.refund && request.lines.count() > 1) {
                callback.response(CheckResponse(DocResponse(BaseResponse(Statuses.DATAERROR,
                    "Не допускается возврат больше 1 наименования товара")), cashSum = 0.0, cashlessSum = 0.0, otherSum = 0.0))
                return
            }

            intent.putExtra("titanSdkData", request)
            intent.putExtra("titanSdkAction", "by.calrimex.titansdk.check")
            // WithCopy travels as a separate boolean extra beside the request.
            intent.putExtra("WithCopy", withCopy)

            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    activity.unregisterReceiver(receiver)
                    intent?.extras?.let { bundle ->
                        val json = Gson().fromJson(
                            bundle.getString("titanSdkData","{}"),
                            CheckResponse::class.java
                        )
                        // Only the error text is inspected locally, so a disconnection reply also
                        // closes the session. The parsed object is then passed to the caller
                        // unchanged.
                        checkSkoError(json.docResponse.baseResponse.error)
                        callback.response(json)
                        return
                    }
                    callback.response(CheckResponse(DocResponse(unknownAnswer()), 0.0, 0.0, 0.0))
                }
            }
            // Here the receiver is registered before startActivity, so it is in place before the
            // external app can reply.
            val filter = IntentFilter("by.calrimex.titansdk.check")
            ContextCompat.registerReceiver(activity, receiver, filter, MILERIA_KASSA_RESULT_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED)
            activity.startActivity(intent)
        }

        /**
         * Public wrapper that gives withCopy a default of false and leaves every check to
         * makeCheck.
         */
        fun check(
            activity: Activity,
            callback: CheckCallback,
            request: CheckRequest,
            withCopy: Boolean = false
        ) {
            makeCheck(activity,
                callback,
                request,
                withCopy)
        }

        /**
         * A null or empty cheque number is rejected locally. Otherwise the request goes as a
         * Parcelable extra, and the JSON reply is handled by parseDocResponse.
         */
        fun rollback(activity: Activity, callback: DocCallback, request: RollbackRequest) {
            val res = checkInitAndOpenStatus()
            if (res.status != Statuses.OK.ordinal) {
                callback.response(DocResponse(res))
                return
            }
            if (request.chequeNumber.isNullOrEmpty()) {
                callback.response(DocResponse(BaseResponse(Statuses.DATAERROR,
                    "Не указан номер аннулируемого чека")))
                return
            }
            intent.putExtra("titanSdkAction", "by.calrimex.titansdk.rollback")
            intent.putExtra("titanSdkData", request)

            activity.startActivity(intent)
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    activity.unregisterReceiver(receiver)
                    intent?.extras?.let { bundle ->
                        val json = JSONObject(
                            bundle.getString(   "titanSdkData", "{}"))
                        parseDocResponse(json, callback)
                        return
                    }
                    callback.response(DocResponse(unknownAnswer()))
                }
            }
            val filter = IntentFilter("by.calrimex.titansdk.rollback")
            ContextCompat.registerReceiver(activity, receiver, filter, MILERIA_KASSA_RESULT_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED)
        }

        /**
         * The default empty chequeNumber is still sent as the ChequeNumber extra. The reply has
         * only two outcomes: CANCELED when it has a "canceled" key, and OK for any other payload,
         * including one with an "error" key.
         */
        fun reprint(activity: Activity, callback: BaseCallback, chequeNumber: String = "") {
            val res = checkInitAndOpenStatus()
            if (res.status != Statuses.OK.ordinal) {
                callback.response(res)
                return
            }
            intent.putExtra("titanSdkAction", "by.calrimex.titansdk.reprint")
            intent.putExtra("ChequeNumber", chequeNumber)

            activity.startActivity(intent)
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    activity.unregisterReceiver(receiver)
                    intent?.extras?.let { bundle ->
                        val json = JSONObject(
                            bundle.getString(   "titanSdkData", "{}"))
                        if (json.has("canceled")) {
                            callback.response(BaseResponse(Statuses.CANCELED))
                        } else callback.response(BaseResponse(Statuses.OK))
                        return
                    }
                    callback.response(unknownAnswer())
                }
            }
            val filter = IntentFilter("by.calrimex.titansdk.reprint")
            ContextCompat.registerReceiver(activity, receiver, filter, MILERIA_KASSA_RESULT_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED)
        }

        /**
         * Same two-outcome reply handling as reprint, with no argument sent beyond the action.
         */
        fun reprintZ(activity: Activity, callback: BaseCallback) {
            val res = checkInitAndOpenStatus()
            if (res.status != Statuses.OK.ordinal) {
                callback.response(res)
                return
            }
            intent.putExtra("titanSdkAction", "by.calrimex.titansdk.reprintZ")

            activity.startActivity(intent)
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    activity.unregisterReceiver(receiver)
                    intent?.extras?.let { bundle ->
                        val json = JSONObject(
                            bundle.getString(   "titanSdkData", "{}"))
                        if (json.has("canceled")) {
                            callback.response(BaseResponse(Statuses.CANCELED))
                        } else callback.response(BaseResponse(Statuses.OK))
                        return
                    }
                    callback.response(unknownAnswer())
                }
            }
            val filter = IntentFilter("by.calrimex.titansdk.reprintZ")
            ContextCompat.registerReceiver(activity, receiver, filter, MILERIA_KASSA_RESULT_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED)
        }

        /**
         * Same two-outcome reply handling as reprint and reprintZ; a broadcast without extras
         * yields unknownAnswer.
         */
        fun printTape(activity: Activity, callback: BaseCallback) {
            val res = checkInitAndOpenStatus()
            if (res.status != Statuses.OK.ordinal) {
                callback.response(res)
                return
            }
            intent.putExtra("titanSdkAction", "by.calrimex.titansdk.printTape")

            activity.startActivity(intent)
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    activity.unregisterReceiver(receiver)
                    intent?.extras?.let { bundle ->
                        val json = JSONObject(
                            bundle.getString(   "titanSdkData", "{}"))
                        if (json.has("canceled")) {
                            callback.response(BaseResponse(Statuses.CANCELED))
                        } else callback.response(BaseResponse(Statuses.OK))
                        return
                    }
                    callback.response(unknownAnswer())
                }
            }
            val filter = IntentFilter("by.calrimex.titansdk.printTape")
            ContextCompat.registerReceiver(activity, receiver, filter, MILERIA_KASSA_RESULT_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED)
        }
    }
}
