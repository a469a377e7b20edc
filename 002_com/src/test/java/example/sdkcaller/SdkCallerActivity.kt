package example.sdkcaller

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import by.calrimex.titansdk.MileRia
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

/**
 * Example: a third-party app driving the Kassa with the titansdk client. It calls MileRia.init
 * once, opens a session for its cashier, then runs the operations; each answer that comes back to a
 * MileRia callback lands in [answers]. [byIntent] makes the same calls in the intent form, whose
 * answer (the JSON under INTENT_OPERATION_DATA) comes back as the activity result.
 */
class SdkCallerActivity : Activity() {
    /**
     * Every answer in arrival order, of mixed types: response objects from the callbacks and
     * Strings from onActivityResult.
     */
    val answers = mutableListOf<Any>()

    /**
     * One callback per response type; each call below passes the one its answer uses.
     */
    private val base = object : BaseCallback() {
        override fun response(response: BaseResponse) { answers += response }
    }
    private val doc = object : DocCallback() {
        override fun response(response: DocResponse) { answers += response }
    }
    private val report = object : ReportCallback() {
        override fun response(response: ReportResponse) { answers += response }
    }
    private val info = object : InfoCallback() {
        override fun response(response: InfoResponse) { answers += response }
    }
    private val check = object : CheckCallback() {
        override fun response(response: CheckResponse) { answers += response }
    }

    /**
     * Must run once before any of the other calls.
     */
    fun init() = MileRia.init(this, base)
    fun version() = MileRia.version(this, base)
    fun open(cashier: String) = MileRia.open(this, base, OpenRequest(cashier))
    fun close() = MileRia.close(this, base)
    fun info() = MileRia.info(this, info)
    fun openShift() = MileRia.openShift(this, base)
    fun closeShift() = MileRia.closeShift(this, report)
    /**
     * With noPrint true, the report is asked for without printing.
     */
    fun xReport(noPrint: Boolean) = MileRia.xReport(this, report, ReportRequest(noPrint))
    fun moneyOrder(sum: Double, deposit: Boolean) = MileRia.moneyOrder(this, doc, MoneyOrderRequest(sum, deposit))
    /**
     * withCopy is false unless asked for.
     */
    fun check(request: CheckRequest, withCopy: Boolean = false) = MileRia.check(this, check, request, withCopy)
    fun rollback(chequeNumber: String) = MileRia.rollback(this, doc, RollbackRequest(chequeNumber))
    fun reprint(chequeNumber: String = "") = MileRia.reprint(this, base, chequeNumber)
    fun reprintZ() = MileRia.reprintZ(this, base)
    fun printTape() = MileRia.printTape(this, base)

    /**
     * The action is appended to the SDK prefix to form the operation type. json defaults to an
     * empty object, and the request code is always 1.
     */
    fun byIntent(action: String, json: String = "{}") = startActivityForResult(
        Intent().setComponent(ComponentName("com.mileria.kassa", "com.mileria.kassa.ui.api.SdkApi"))
            .putExtra("INTENT_OPERATION_TYPE", "by.calrimex.titansdk.$action")
            .putExtra("INTENT_OPERATION_DATA", json), 1)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // requestCode goes unchecked because 1 is the only code used. Without data, "result
        // <code>" is stored, for example "result 0".
        answers += data?.getStringExtra("INTENT_OPERATION_DATA") ?: "result $resultCode"
    }
}
