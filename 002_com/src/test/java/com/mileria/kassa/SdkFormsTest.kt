/*
 * Checks the titansdk request and response types without the Kassa running. Every type must come
 * back equal to itself after a Parcel round trip. A JSON body must parse into the CheckRequest
 * built in code. The client must answer some calls itself without starting any activity. The
 * client test resets the client's statics first, because Robolectric keeps them from one test to
 * the next.
 */
package com.mileria.kassa

import android.content.pm.PackageInfo
import android.os.Parcel
import android.os.Parcelable
import by.calrimex.titansdk.request.CheckLine
import by.calrimex.titansdk.request.CheckRequest
import by.calrimex.titansdk.request.Goods
import by.calrimex.titansdk.request.Payment
import by.calrimex.titansdk.response.BaseResponse
import by.calrimex.titansdk.response.CheckResponse
import by.calrimex.titansdk.response.DocResponse
import by.calrimex.titansdk.response.InfoResponse
import by.calrimex.titansdk.response.ReportResponse
import by.calrimex.titansdk.response.Statuses
import com.google.gson.Gson
import example.sdkcaller.SdkCallerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The forms SDK requests and answers travel in, the status each answer carries, and what the client refuses itself. */
@RunWith(RobolectricTestRunner::class)
class SdkFormsTest {

    /**
     * writeToParcel leaves the position at the end; setDataPosition(0) rewinds it so
     * createFromParcel reads from the start, and the parcel is recycled only after reading.
     */
    private fun <T : Parcelable> parcelled(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun requestsAndAnswersKeepTheirFieldsInParcels() {
        // Covers goods with and without a code, a line discount, two payments with different
        // typeFlags, and the check-level flags and texts.
        val check = CheckRequest(arrayListOf(CheckLine(Goods("Хлеб", 2, "481"), 1.5, 2.0, "Скидка", 0.25),
            CheckLine(Goods("Соль"), 0.8, 1.0)), arrayListOf(Payment(3.0, 1), Payment(0.55, 3)), refund = true,
            sendEmail = false, header = "Шапка", footer = "Подвал", discountLabel = "Общая", discountSum = 0.1)
        assertEquals(check, parcelled(check, CheckRequest.CREATOR))
        // An answer with an error status and a message, so both are shown to survive the parcel.
        val answer = CheckResponse(DocResponse(BaseResponse(Statuses.INTERNALERROR, "Нет бумаги"), "12", "2026.12.13 10:00", "uid"), 3.0, 1.0, 0.55)
        assertEquals(answer, parcelled(answer, CheckResponse.CREATOR))
        val report = ReportResponse(BaseResponse(Statuses.OK), "Иванова", "2026.12.13 20:00", "u", 1, 9, 4, "2026.12.13 08:00",
            1, 1.5, 0, 0.0, 2, 20.0, 1, 3.0, 1, 5.0, 9, 10.0, 40.0, 50.0, 1, 7.0, 13.0)
        assertEquals(report, parcelled(report, ReportResponse.CREATOR))
        val info = InfoResponse(BaseResponse(Statuses.OK), true, 7, 1, "serial", "id", "model", "Иванова", 13.0, 8, "a", "b", "c", "190000000", "ООО")
        assertEquals(info, parcelled(info, InfoResponse.CREATOR))
    }

    @Test
    fun intentJsonBecomesTheRequest() {
        // The JSON omits the goods code and most check fields; the expected value gives the code
        // as an empty string and every other field as in a CheckRequest built with only these
        // arguments.
        val json = """{"lines": [{"goods": {"name": "Чай", "codeType": 2}, "price": 4.0, "quantity": 2.0, "discountLabel": "Акция", "discountSum": 0.5}],
            "payments": [{"sum": 7.5, "typeFlag": 3}], "refund": true, "header": "Шапка"}"""
        assertEquals(CheckRequest(arrayListOf(CheckLine(Goods("Чай", 2, ""), 4.0, 2.0, "Акция", 0.5)), arrayListOf(Payment(7.5, 3)),
            refund = true, header = "Шапка"), Gson().fromJson(json, CheckRequest::class.java))
    }

    /** What the client answers itself, before it starts the Kassa. */
    @Test
    fun clientRefusesWhatTheKassaCannotTake() {
        // Resets the client's statics, so the first call finds the client not inited.
        SdkJobs.newClientProcess()
        val caller = Robolectric.buildActivity(SdkCallerActivity::class.java).setup().get()
        // openShift before init, answered NOTINITED.
        caller.openShift()
        // init succeeds only once the CKO package is installed.
        shadowOf(caller.packageManager).installPackage(PackageInfo().apply { packageName = "com.mileria.cko" })
        caller.init()
        // An empty cashier is refused with DATAERROR before any screen is started.
        caller.open("")
        // A money order without an open session is answered NOTOPENED.
        caller.moneyOrder(5.0, true)
        // Each DocResponse is compared by its baseResponse alone.
        assertEquals(listOf(BaseResponse(Statuses.NOTINITED), BaseResponse(Statuses.OK),
            BaseResponse(Statuses.DATAERROR, "Не указан идентификатор кассира"), BaseResponse(Statuses.NOTOPENED)),
            caller.answers.map { if (it is DocResponse) it.baseResponse else it })
        // No activity was started, so the client answered all four calls itself.
        assertEquals(null, shadowOf(caller).nextStartedActivity)
    }
}
