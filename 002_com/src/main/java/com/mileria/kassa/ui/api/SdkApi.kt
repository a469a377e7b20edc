/*
 * Runs as a full-screen activity that another app starts to perform one cash-register operation
 * and get its result back. onCreate takes the operation name from titanSdkAction, or else from
 * INTENT_OPERATION_TYPE, which selects the intent format: a JSON request in INTENT_OPERATION_DATA
 * and a JSON reply in the activity result. In that format a branch first stores a CANCELED reply
 * and validates the request. It then registers a one-shot receiver for a broadcast named after the
 * operation and attaches a fragment. The broadcast payload becomes the reply, usually through
 * parseReport or parseDocResponse, and the activity finishes.
 */
package com.mileria.kassa.ui.api

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import by.calrimex.titansdk.request.CheckRequest
import by.calrimex.titansdk.request.MoneyOrderRequest
import by.calrimex.titansdk.request.OpenRequest
import by.calrimex.titansdk.request.ReportRequest
import by.calrimex.titansdk.request.RollbackRequest
import by.calrimex.titansdk.response.BaseResponse
import by.calrimex.titansdk.response.CheckResponse
import by.calrimex.titansdk.response.DocResponse
import by.calrimex.titansdk.response.Statuses
import com.google.gson.Gson
import com.mileria.kassa.R
import com.mileria.kassa.ui.close_bill.CloseBillFragment
import com.mileria.kassa.ui.kassa.KassaFragment
import com.mileria.kassa.ui.operation.OperationFragment
import com.mileria.kassa.ui.pin.PinCodeFragment
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Key under which an intent-format caller names the operation; onCreate reads the same key as a
 * literal.
 */
const val OPERATION_TYPE = "INTENT_OPERATION_TYPE"

/**
 * Key for the JSON request on input and for the JSON reply in the result intent.
 */
const val OPERATION_DATA = "INTENT_OPERATION_DATA"

class SdkApi : AppCompatActivity(), CoroutineScope {
    /**
     * Parent job of the coroutines run in this activity's scope. It is created in onCreate, so
     * coroutineContext must not be read before that.
     */
    private lateinit var mJob: Job
    /**
     * Holds the one-shot receiver registered by the current branch; each receiver unregisters
     * itself through this field on its first broadcast.
     */
    private lateinit var receiver: BroadcastReceiver

    override val coroutineContext: CoroutineContext
        get() = mJob + Dispatchers.Main

    /**
     * Left empty so the back key cannot dismiss the activity. It ends only through the finish
     * calls in onCreate and in the receivers.
     */
    override fun onBackPressed() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, which is why the window is set up
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.main_activity)
        mJob = Job()

        val extras = intent?.extras
        // SDK-format calls name the operation here. A missing extras bundle or key yields an empty
        // string.
        var operationType: String = extras?.getString("titanSdkAction", "") ?: ""
        var callByIntent = false

        // Without an SDK action the call comes in the intent-based format
        if (operationType.isEmpty()) {
            operationType = extras?.getString("INTENT_OPERATION_TYPE", "") ?: ""
            // callByIntent is true only when titanSdkAction is empty and INTENT_OPERATION_TYPE is
            // not. If both are empty, operationType stays empty and matches no branch, so no
            // fragment is attached and nothing calls finish.
            callByIntent = operationType.isEmpty().not()
        }

        // Each branch key is both the operation name and the broadcast action that its receiver
        // listens for.
        when (operationType) {
            "by.calrimex.titansdk.printTape" -> {
                if (callByIntent) {
                    // baseResult has already set a CANCELED reply, so finishing without a usable
                    // broadcast still returns RESULT_OK with that payload.
                    val result = baseResult()
                    receiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent?) {
                            // Unregistering first makes the receiver one-shot. The activity
                            // finishes right after, whatever the broadcast contained.
                            unregisterReceiver(receiver)

                            intent?.extras?.let { extras ->
                                val data =
                                    JSONObject(extras.getString("titanSdkData", "{}"))
                                // status is compared with the ordinal of Statuses.OK, so the
                                // integer in the broadcast depends on the enum's order. A payload
                                // whose status equals that ordinal gives OK, and one with only an
                                // error field gives SKOERROR with its text. One with neither
                                // leaves the CANCELED reply from baseResult.
                                if (data.has("status")
                                    && data.getInt("status") == Statuses.OK.ordinal
                                ) {
                                    result.putExtra(
                                        "INTENT_OPERATION_DATA",
                                        Gson().toJson(BaseResponse(Statuses.OK))
                                    )
                                } else if (data.has("error")) {
                                    result.putExtra(
                                        "INTENT_OPERATION_DATA",
                                        Gson().toJson(baseResponseWithError(data))
                                    )
                                }
                                // setResult stores the same intent again after its payload
                                // changed. finish sits outside the let, so a broadcast without
                                // extras also ends the activity.
                                setResult(Activity.RESULT_OK, result)
                            }
                            finish()
                        }
                    }
                    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this
                    // app itself.
                    ContextCompat.registerReceiver(
                        this,
                        receiver,
                        IntentFilter(operationType),
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                }
                // commitNow attaches the fragment synchronously, before onCreate returns. The
                // fragment is told that it runs for the SDK, whether the caller used the intent
                // format, and which operation to run.
                supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.container, KassaFragment.newInstance(
                            true,
                            callByIntent,
                            operationType
                        )
                    )
                    .commitNow()
            }

            "by.calrimex.titansdk.check" -> {
                // The intent format parses the request with Gson from the JSON text, using an
                // empty object when it is absent. The SDK format expects a parcelable CheckRequest
                // in titanSdkData.
                val request: CheckRequest? =
                    if (callByIntent) {
                        Gson().fromJson(
                            extras?.getString(
                                "INTENT_OPERATION_DATA",
                                "{}"
                            ) ?: "{}", CheckRequest::class.java
                        )
                    } else extras?.getParcelable("titanSdkData")
                // Print-with-copy flag: the JSON field withCopy in the intent format, the extra
                // WithCopy otherwise; false when missing.
                var withCopy = false

                if (callByIntent) {
                    val result = checkResult()
                    val data = JSONObject(
                        extras?.getString(
                            "INTENT_OPERATION_DATA",
                            "{}"
                        )
                            ?: "{}"
                    )
                    if (data.has("withCopy"))
                        withCopy = data.optBoolean("withCopy")

                    // A validation failure sets a DATAERROR reply wrapped as CheckResponse and
                    // returns before any receiver is registered or fragment attached, so there is
                    // nothing to unregister.
                    if (request == null || request.lines.size == 0) {
                        result.putExtra(
                            "INTENT_OPERATION_DATA",
                            Gson().toJson(
                                CheckResponse(
                                    DocResponse(
                                        BaseResponse(
                                            Statuses.DATAERROR,
                                            "В чеке отсутствуют товары"
                                        )
                                    )
                                )
                            )
                        )
                        setResult(Activity.RESULT_OK, result)
                        finish()
                        return
                    }

                    // A refund may carry exactly one line. A request with refund true and two
                    // lines is rejected here, while one with a single line passes.
                    if (request.refund && request.lines.size > 1) {
                        result.putExtra(
                            "INTENT_OPERATION_DATA",
                            Gson().toJson(
                                CheckResponse(
                                    DocResponse(
                                        BaseResponse(
                                            Statuses.DATAERROR,
                                            "Не допускается возврат больше 1 наименования товара"
                                        )
                                    )
                                )
                            )
                        )
                        setResult(Activity.RESULT_OK, result)
                        finish()
                        return
                    }

                    receiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent?) {
                            unregisterReceiver(receiver)

                            intent?.extras?.let { extras ->
                                val json = extras.getString("titanSdkData")
                                json?.let {
                                    // The broadcast JSON is forwarded as it is, without parsing
                                    // into CheckResponse. If titanSdkData is missing, the CANCELED
                                    // reply from checkResult stays.
                                    result.putExtra(
                                        "INTENT_OPERATION_DATA",
                                        it
                                    )
                                    setResult(Activity.RESULT_OK, result)
                                }
                            }
                            finish()
                        }
                    }
                    ContextCompat.registerReceiver(
                        this,
                        receiver,
                        IntentFilter("by.calrimex.titansdk.check"),
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                } else {
                    // In the SDK format no receiver is registered and no validation runs; the
                    // request goes straight to the fragment.
                    withCopy = extras?.getBoolean("WithCopy", false) ?: false
                }
                // request must be non-null here. In the SDK format, a missing titanSdkData makes
                // the !! throw.
                supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.container,
                        CloseBillFragment.newInstance(true, callByIntent, request!!, withCopy)
                    ).commitNow()
            }

            "by.calrimex.titansdk.rollback" -> {
                val request: RollbackRequest? =
                    if (callByIntent) {
                        Gson().fromJson(
                            extras?.getString(
                                "INTENT_OPERATION_DATA",
                                "{}"
                            ) ?: "{}", RollbackRequest::class.java
                        )
                    } else extras?.getParcelable("titanSdkData")

                if (callByIntent) {
                    val result = docResult()
                    // A rollback needs the number of the document to cancel. A missing request or
                    // an empty chequeNumber sets DATAERROR and ends here.
                    if (request == null || request.chequeNumber.isEmpty()) {
                        result.putExtra(
                            "INTENT_OPERATION_DATA",
                            Gson().toJson(
                                DocResponse(
                                    BaseResponse(
                                        Statuses.DATAERROR,
                                        "Не указан номер отменяемого документа"
                                    )
                                )
                            )
                        )
                        setResult(Activity.RESULT_OK, result)
                        finish()
                        return
                    }

                    receiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent?) {
                            unregisterReceiver(receiver)

                            intent?.extras?.let { extras ->
                                val json = extras.getString("titanSdkData", "{}")
                                // parseDocResponse turns the broadcast JSON into an error, a
                                // cancellation, or a success carrying date, number and uid; Gson
                                // then serializes it as the reply.
                                result.putExtra(
                                    "INTENT_OPERATION_DATA",
                                    Gson().toJson(parseDocResponse(JSONObject(json)))
                                )
                                setResult(Activity.RESULT_OK, result)
                            }
                            finish()
                        }
                    }
                    ContextCompat.registerReceiver(
                        this,
                        receiver,
                        IntentFilter("by.calrimex.titansdk.rollback"),
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                }
                // OperationFragment receives the parsed request; the !! throws if the SDK-format
                // extra is absent.
                supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.container,
                        OperationFragment.newInstance(
                            true,
                            callByIntent,
                            request!!
                        )
                    ).commitNow()
            }

            "by.calrimex.titansdk.reprintZ" -> {
                // Handles the broadcast the same way as rollback, but without request validation;
                // the fragment gets only the operation name.
                if (callByIntent) {
                    val result = docResult()
                    receiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent?) {
                            unregisterReceiver(receiver)

                            intent?.extras?.let { extras ->
                                val json = extras.getString("titanSdkData", "{}")
                                result.putExtra(
                                    "INTENT_OPERATION_DATA",
                                    Gson().toJson(parseDocResponse(JSONObject(json)))
                                )
                                setResult(Activity.RESULT_OK, result)
                            }
                            finish()
                        }
                    }
                    ContextCompat.registerReceiver(
                        this,
                        receiver,
                        IntentFilter("by.calrimex.titansdk.reprintZ"),
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                }
                supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.container,
                        KassaFragment.newInstance(true, callByIntent, operationType)
                    )
                    .commitNow()
            }

            "by.calrimex.titansdk.open" -> {
                // The intent format reads OpenRequest from JSON. The SDK format reads it from
                // titanSdkData when extras exist; otherwise it stays null and the cashier becomes
                // empty.
                var request: OpenRequest? = null
                if (callByIntent)
                    request = Gson().fromJson(
                        extras?.getString(
                            "INTENT_OPERATION_DATA",
                            "{}"
                        ) ?: "{}", OpenRequest::class.java
                    ) else if (extras != null)
                    request = extras.getParcelable("titanSdkData")

                val cashier = request?.cashier ?: ""
                if (callByIntent) {
                    val result = baseResult()
                    // Opening requires a cashier identifier; an empty one gives DATAERROR.
                    if (cashier.isEmpty()) {
                        result.putExtra(
                            "INTENT_OPERATION_DATA",
                            Gson().toJson(
                                BaseResponse(
                                    Statuses.DATAERROR,
                                    "Не указан идентификатор кассира"
                                )
                            )
                        )
                        setResult(Activity.RESULT_OK, result)
                        finish()
                        return
                    }

                    receiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent?) {
                            unregisterReceiver(receiver)

                            intent?.extras?.let { extras ->
                                val response =
                                    extras.getParcelable<BaseResponse>("titanSdkData")
                                response?.let {
                                    result.putExtra(
                                        "INTENT_OPERATION_DATA",
                                        Gson().toJson(it)
                                    )
                                    setResult(Activity.RESULT_OK, result)
                                }
                            }
                            finish()
                        }
                    }
                    ContextCompat.registerReceiver(
                        this,
                        receiver,
                        IntentFilter("by.calrimex.titansdk.open"),
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                }
                // In the SDK format the cashier may be empty here, since only the intent format
                // checks it.
                supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.container,
                        PinCodeFragment.newInstance(true, callByIntent, cashier)
                    ).commitNow()
            }

            "by.calrimex.titansdk.xReport" -> {
                if (callByIntent) {
                    // ReportRequest is read only from JSON. The SDK format never reads it, so
                    // noPrint has no effect there and the fragment always runs.
                    val request = Gson().fromJson(
                        extras?.getString(
                            "INTENT_OPERATION_DATA",
                            "{}"
                        ) ?: "{}", ReportRequest::class.java
                    )

                    val result = reportResult()
                    // With noPrint, the report is read directly from a content provider instead of
                    // being produced by the fragment. The activity then finishes without showing
                    // any screen.
                    if (request.noPrint) {
                        var data: ReportResponse =
                            ReportResponse(baseResponseWithError())
                        // runBlocking keeps onCreate waiting while the query runs on the IO
                        // dispatcher, so the reply is set before finish is called.
                        runBlocking {
                            val uri =
                                Uri.parse("content://com.mileria.cko.xreport/refound/")
                            val cursor = withContext(Dispatchers.IO) {
                                applicationContext.contentResolver.query(uri, null, null, null, null)
                            }
                            cursor?.let {
                                // A null cursor or one with no rows leaves data as the SKOERROR
                                // reply with the fallback message. Otherwise the description
                                // column of the first row must hold JSON in the shape that
                                // parseReport reads.
                                if (!it.moveToFirst()) return@let
                                data = parseReport(
                                    JSONObject(
                                        it.getString(
                                            it.getColumnIndex("description")
                                        )
                                    )
                                )
                            }
                        }

                        result.putExtra(
                            "INTENT_OPERATION_DATA",
                            Gson().toJson(data)
                        )
                        setResult(Activity.RESULT_OK, result)
                        finish()
                        return
                    }

                    receiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent?) {
                            unregisterReceiver(receiver)

                            intent?.extras?.let { extras ->
                                val json = extras.getString("titanSdkData", "{}")
                                result.putExtra(
                                    "INTENT_OPERATION_DATA",
                                    Gson().toJson(parseReport(JSONObject(json)))
                                )
                                setResult(Activity.RESULT_OK, result)
                            }
                            finish()
                        }
                    }
                    ContextCompat.registerReceiver(
                        this,
                        receiver,
                        IntentFilter("by.calrimex.titansdk.xReport"),
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                }
                supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.container,
                        KassaFragment.newInstance(true, callByIntent, operationType)
                    )
                    .commitNow()
            }

            "by.calrimex.titansdk.reprint" -> {
                // Number of the document to reprint: chequeNumber in the intent-format JSON, the
                // extra ChequeNumber otherwise; empty when missing.
                var barcode = ""
                if (callByIntent) {
                    val json = JSONObject(
                        extras?.getString(
                            "INTENT_OPERATION_DATA",
                            "{}"
                        )
                            ?: "{}"
                    )
                    if (json.has("chequeNumber"))
                        barcode = json.optString("chequeNumber", "")

                    val result = docResult()
                    receiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent?) {
                            unregisterReceiver(receiver)

                            intent?.extras?.let { extras ->
                                val json = extras.getString("titanSdkData", "{}")
                                result.putExtra(
                                    "INTENT_OPERATION_DATA",
                                    Gson().toJson(parseDocResponse(JSONObject(json)))
                                )
                                setResult(Activity.RESULT_OK, result)
                            }
                            finish()
                        }
                    }
                    ContextCompat.registerReceiver(
                        this,
                        receiver,
                        IntentFilter("by.calrimex.titansdk.reprint"),
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                } else
                    barcode = extras?.getString("ChequeNumber", "") ?: ""

                // The barcode may be empty when the caller supplied no document number.
                supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.container,
                        OperationFragment.newInstance(true, callByIntent, operationType, barcode)
                    )
                    .commitNow()
            }

            "by.calrimex.titansdk.info" -> {
                // Info is answered synchronously in both formats: no receiver is registered, no
                // fragment is attached, and the activity finishes once the query returns.
                val result = infoResult()
                runBlocking {
                    val uri = Uri.parse("content://com.mileria.cko.info/pin/0")
                    val cursor = withContext(Dispatchers.IO) {
                        applicationContext.contentResolver.query(uri, null, null, null, null)
                    }
                    // Starts as SKOERROR with the fallback message, which is what the caller gets
                    // if the cursor is null or empty.
                    var response = InfoResponse(baseResponseWithError())

                    cursor?.let {
                        if (!cursor.moveToFirst()) return@let
                        // The provider row must have a description column holding the info JSON.
                        val json = JSONObject(cursor.getString(cursor.getColumnIndex("description")))

                        // An error field takes precedence. Otherwise each field is read through
                        // the get helpers, so a missing key becomes 0, false, 0.0 or an empty
                        // string instead of throwing.
                        if (json.has("error")) {
                            response = InfoResponse(baseResponseWithError(json))
                        } else {
                            // For example, a row holding only shiftIsOpen true gives OK, an open
                            // shift, empty strings, 0 documents and 0.0 cash.
                            response = InfoResponse(
                                BaseResponse(Statuses.OK),
                                getBool(json, "shiftIsOpen"),
                                getString(json, "deviceSerialNumber"),
                                getString(json, "deviceId"),
                                getString(json, "orgName"),
                                getString(json, "unp"),
                                getInt(json, "documentsCount"),
                                getBool(json, "sfiftIsExpired"),
                                getDouble(json, "cashIn")
                            )
                        }
                    }
                    result.putExtra(
                        "INTENT_OPERATION_DATA",
                        Gson().toJson(response)
                    )
                    setResult(Activity.RESULT_OK, result)
                }
                finish()
            }

            "by.calrimex.titansdk.openShift" -> {
                if (callByIntent) {
                    val result = baseResult()
                    receiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent?) {
                            unregisterReceiver(receiver)

                            intent?.extras?.let { extras ->
                                val json =
                                    JSONObject(extras.getString("titanSdkData", "{}"))
                                // Any broadcast without an error field counts as success,
                                // including an empty object.
                                if (json.has("error")) {
                                    result.putExtra(
                                        "INTENT_OPERATION_DATA",
                                        Gson().toJson(baseResponseWithError(json))
                                    )
                                } else {
                                    result.putExtra(
                                        "INTENT_OPERATION_DATA",
                                        Gson().toJson(
                                            BaseResponse(Statuses.OK)
                                        )
                                    )
                                }
                                setResult(Activity.RESULT_OK, result)
                            }
                            finish()
                        }
                    }
                    ContextCompat.registerReceiver(
                        this,
                        receiver,
                        IntentFilter("by.calrimex.titansdk.openShift"),
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                }
                supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.container,
                        KassaFragment.newInstance(true, callByIntent, operationType)
                    )
                    .commitNow()
            }

            "by.calrimex.titansdk.closeShift" -> {
                if (callByIntent) {
                    // Closing a shift replies with the same report shape as xReport, built by
                    // parseReport.
                    val result = reportResult()
                    receiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent?) {
                            unregisterReceiver(receiver)

                            intent?.extras?.let { extras ->
                                val json = extras.getString("titanSdkData", "{}")
                                result.putExtra(
                                    "INTENT_OPERATION_DATA",
                                    Gson().toJson(parseReport(JSONObject(json)))
                                )
                                setResult(Activity.RESULT_OK, result)
                            }
                            finish()
                        }
                    }
                    ContextCompat.registerReceiver(
                        this,
                        receiver,
                        IntentFilter("by.calrimex.titansdk.closeShift"),
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                }
                supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.container,
                        KassaFragment.newInstance(true, callByIntent, operationType)
                    )
                    .commitNow()
            }

            "by.calrimex.titansdk.moneyOrder" -> {
                var request: MoneyOrderRequest? = null
                if (callByIntent)
                    request = Gson().fromJson(
                        extras?.getString(
                            "INTENT_OPERATION_DATA",
                            "{}"
                        ) ?: "{}", MoneyOrderRequest::class.java
                    )
                else if (extras != null)
                    request = extras.getParcelable("titanSdkData")

                if (callByIntent) {
                    val result = docResult()
                    // The total must be positive: a sum of 0.0 or less gives DATAERROR.
                    if (request == null || request.totalSum <= 0.0) {
                        result.putExtra(
                            "INTENT_OPERATION_DATA",
                            Gson().toJson(
                                DocResponse(
                                    BaseResponse(Statuses.DATAERROR, "Сумма должна быть больше нуля")
                                )
                            )
                        )
                        setResult(Activity.RESULT_OK, result)
                        finish()
                        return
                    }

                    receiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent?) {
                            unregisterReceiver(receiver)

                            intent?.extras?.let { extras ->
                                val json = extras.getString("titanSdkData", "{}")
                                result.putExtra(
                                    "INTENT_OPERATION_DATA",
                                    Gson().toJson(parseDocResponse(JSONObject(json)))
                                )
                                setResult(Activity.RESULT_OK, result)
                            }
                            finish()
                        }
                    }
                    ContextCompat.registerReceiver(
                        this,
                        receiver,
                        IntentFilter("by.calrimex.titansdk.moneyOrder"),
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                }

                // The !! also covers the SDK format, where titanSdkData must hold a
                // MoneyOrderRequest.
                supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.container,
                        KassaFragment.newInstance(true, callByIntent, operationType, request!!)
                    )
                    .commitNow()
            }

            "by.calrimex.titansdk.version" -> {
                // Answers with a fixed version string; no fragment or receiver is involved.
                val response = BaseResponse(Statuses.OK, "1.0.0_221109")
                if (callByIntent) {
                    val result = baseResult()
                    // The reply goes into the intent that baseResult already passed to setResult.
                    result.putExtra("INTENT_OPERATION_DATA", Gson().toJson(response))
                } else {
                    // The SDK format answers with a broadcast whose action is the operation name
                    // and which carries the response as a parcelable.
                    sendBroadcast(Intent(operationType).putExtra("titanSdkData", response))
                }
                finish()
            }
        }
    }

    /**
     * Builds an SKOERROR status carrying the JSON error text, or a fixed fallback message when
     * json is null. Callers that pass json check for an error field first, because getString
     * throws on a missing key.
     */
    private fun baseResponseWithError(json: JSONObject? = null): BaseResponse {
        return BaseResponse(Statuses.SKOERROR, json?.getString("error") ?: "Неизвестная ошибка")
    }

    /**
     * Every reply helper goes through here, so each branch's reply intent is already the activity
     * result before validation or broadcast handling. Later code fills in the same intent and
     * calls setResult again.
     */
    private fun result(data: String): Intent {
        val result = Intent()
        result.putExtra("INTENT_OPERATION_DATA", data)
        setResult(Activity.RESULT_OK, result)
        return result
    }

    /**
     * The reply helpers differ only in the response type wrapped around the CANCELED status,
     * matching what each operation returns on success.
     */
    private fun baseResult(): Intent {
        return result(Gson().toJson(BaseResponse(Statuses.CANCELED)))
    }

    private fun reportResult(): Intent {
        return result(Gson().toJson(ReportResponse(BaseResponse(Statuses.CANCELED))))
    }

    private fun docResult(): Intent {
        return result(Gson().toJson(DocResponse(BaseResponse(Statuses.CANCELED))))
    }

    private fun checkResult(): Intent {
        return result(Gson().toJson(CheckResponse(DocResponse(BaseResponse(Statuses.CANCELED)))))
    }

    private fun infoResult(): Intent {
        return result(Gson().toJson(InfoResponse(BaseResponse(Statuses.CANCELED))))
    }

    /**
     * Each get helper returns a default for an absent key: 0, false, 0.0 or an empty string. A key
     * that is present but holds the wrong type still makes the JSONObject getter throw.
     */
    private fun getInt(json: JSONObject, field: String) =
        if (json.has(field)) json.getInt(field)
        else 0

    private fun getBool(json: JSONObject, field: String) =
        if (json.has(field)) json.getBoolean(field)
        else false

    private fun getDouble(json: JSONObject, field: String) =
        if (json.has(field)) json.getDouble(field)
        else 0.0

    private fun getString(json: JSONObject, field: String) =
        if (json.has(field)) json.getString(field)
        else ""

    /**
     * error is checked before canceled, so a payload with both is reported as an error. Otherwise
     * the payload must contain counters, countersCount and shiftOpenDate, since those are read
     * without defaults.
     */
    private fun parseReport(json: JSONObject): ReportResponse {
        if (json.has("error"))
            return ReportResponse(baseResponseWithError(json))
        if (json.has("canceled"))
            return ReportResponse(BaseResponse(Statuses.CANCELED))

        // Only the first counters entry is used. With countersCount 0, the empty object makes
        // every counter read return its default, so all counts and sums become 0 and 0.0.
        val counters = json.getJSONArray("counters")
        var counter = JSONObject()
        if (json.getInt("countersCount") != 0)
            counter = counters.get(0) as JSONObject

        // A printer_error field sets INTERNALERROR with its text, yet the shift data below is
        // still filled in.
        val base =
            if (json.has("printer_error"))
                BaseResponse(Statuses.INTERNALERROR, json.getString("printer_error"))
            else BaseResponse(Statuses.OK)

        // Input is expected as "dd.MM.yyyy" followed by a space and the time from index 11. For
        // example, "dd.MM.yyyy hh:mm" becomes "yyyy.MM.dd hh:mm". Strings shorter than 11
        // characters throw.
        val shiftCloseDate = if (json.has("shiftCloseDate")) {
            val date = json.getString("shiftCloseDate")
            String.format(
                "%s.%s.%s %s",
                date.substring(6..9),
                date.substring(3..4),
                date.substring(0..1),
                date.substring(11)
            )
        } else ""

        val uid: String = getString(json, "uid")
        val firstSaleNumber = getInt(json, "firstSaleNumber")
        val lastSaleNumber = getInt(json, "lastSaleNumber")
        val number = getInt(json, "number")
        // Unlike shiftCloseDate, shiftOpenDate has no fallback: a missing key throws, as does a
        // value shorter than 11 characters.
        val date = json.getString("shiftOpenDate")
        val shiftOpenDate = String.format(
            "%s.%s.%s %s",
            date.substring(6..9),
            date.substring(3..4),
            date.substring(0..1),
            date.substring(11)
        )

        val cancelOperationsCount = getInt(counter, "cancelCount")
        val cancelOperationsSum = getDouble(counter, "cancelSum")
        val correctionOperationsCount = getInt(counter, "correctionCount")
        val correctionOperationsSum = getDouble(counter, "correctionSum")
        val depositsCount = getInt(counter, "depositCount")
        val depositsSum = getDouble(counter, "depositSum")
        val moneyBackOperationsCount = getInt(counter, "moneyBackCount")
        val moneyBackOperationsSum = getDouble(counter, "moneyBackSum")
        val rollbackOperationsCount = getInt(counter, "rollbackCount")
        val rollbackOperationsSum = getDouble(counter, "rollbackSum")
        // salesCount is read from the top-level object, not from the counter, and fills the
        // saleCount field.
        val salesCount = getInt(json, "salesCount")
        val saleCashlessOperationsSum = getDouble(counter, "saleCashlessSum")
        val saleCashOperationsSum = getDouble(counter, "saleCashSum")
        val saleOperationsSum = getDouble(counter, "saleSum")
        val withdrawCount = getInt(counter, "withdrawCount")
        val withdrawSum = getDouble(counter, "withdrawSum")

        // Arguments follow the constructor's order, so shiftCloseDate lands in the field named
        // date.
        return ReportResponse(
            base, shiftCloseDate, uid,
            firstSaleNumber, lastSaleNumber, number, shiftOpenDate, cancelOperationsCount,
            cancelOperationsSum, correctionOperationsCount, correctionOperationsSum,
            depositsCount, depositsSum, moneyBackOperationsCount,
            moneyBackOperationsSum, rollbackOperationsCount, rollbackOperationsSum, salesCount,
            saleCashlessOperationsSum, saleCashOperationsSum, saleOperationsSum,
            withdrawCount, withdrawSum
        )
    }

    /**
     * Uses the same precedence as parseReport: error, then canceled, then a success built from
     * optional fields that each default to empty when missing.
     */
    private fun parseDocResponse(json: JSONObject): DocResponse {
        if (json.has("error"))
            return DocResponse(baseResponseWithError(json))
        if (json.has("canceled"))
            return DocResponse(BaseResponse(Statuses.CANCELED))

        var date: String = ""
        if (json.has("date")) {
            val ckoDate = json.getString("date")
            // The date is reordered the same way as in parseReport, so it must be at least 11
            // characters long.
            date = String.format(
                "%s.%s.%s %s",
                ckoDate.substring(6..9),
                ckoDate.substring(3..4),
                ckoDate.substring(0..1),
                ckoDate.substring(11)
            )
        }

        // As in parseReport, printer_error keeps the document fields but reports INTERNALERROR.
        val base =
            if (json.has("printer_error"))
                BaseResponse(Statuses.INTERNALERROR, json.getString("printer_error"))
            else BaseResponse(Statuses.OK)
        // The document number is taken from chequeNumber.
        val saleNumber: String = getString(json, "chequeNumber")
        val uid = getString(json, "uid")
        return DocResponse(base, saleNumber, date, uid)
    }
}
