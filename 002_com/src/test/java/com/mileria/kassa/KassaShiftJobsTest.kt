/*
 * Runs the PIN, shift and time flows of the Kassa against the CKO and the servers set up by
 * ShiftJobs. Most tests enter the PIN and wait for a screen. They then read the CKO's state
 * through cko("info/pin/2"), the paper returned by openShift and print(), or the servers' request
 * logs. timeCheckWithoutNtp stops the shared NTP server and starts a new one at its end, so later
 * tests have one again.
 */
package com.mileria.kassa

import android.net.Uri
import com.instacart.library.truetime.TrueTime
import com.mileria.kassa.data.DocTypes
import com.mileria.kassa.db.entity.JournalItem
import com.mileria.kassa.domain.AppLicenser
import com.mileria.kassa.domain.SettingsKeeper
import com.mileria.kassa.domain.SkoInfoKeeper
import com.mileria.kassa.ui.kassa.KassaFragment
import com.mileria.kassa.ui.main.MainFragment
import com.mileria.kassa.ui.pin.PinCodeFragment
import com.mileria.kassa.ui.sale.SaleFragment
import com.mileria.kassa.ui.settings.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.ntp.SntpServer
import kotlin.concurrent.thread

/** PIN login and change, opening and closing the shift, the Z report and its repeat, the time check. */
class KassaShiftJobsTest : ShiftJobs() {

    @Test
    fun pinLogin() {
        // A wrong PIN keeps the PIN screen and shows the CKO's message.
        enterPin("111111")
        assertEquals("Неверный пин-код", skoMessage())
        assertTrue(screen is PinCodeFragment)

        enterPin()
        waitForScreen<KassaFragment>()
        // The device details the Kassa stored at login must match what the CKO reports.
        val info = cko("info/pin/2")
        assertEquals(3, MileRiaApplication.appState)
        assertEquals(info.getString("unp"), SkoInfoKeeper.unp)
        assertEquals(info.getString("deviceSerialNumber"), SkoInfoKeeper.deviceSerialNumber)
        assertEquals(info.getString("orgName"), SkoInfoKeeper.orgName)
        assertEquals(info.getString("skoVersion"), SkoInfoKeeper.skoVersion)
        // The operation button offers to open a shift, so the shift is closed.
        assertEquals("Открыть смену", text(R.id.btn_operation))
    }

    /** An open shift leads to the sale screen, or to the main screen while the bill has lines. */
    @Test
    fun loginWithOpenShiftRoutesToSaleOrMain() {
        // Verifies the PIN and opens a shift through the CKO's content providers before login, so
        // the app finds a shift already open.
        activity.contentResolver.query(Uri.parse("content://com.mileria.cko.verification/pin/$PIN"), null, null, null, null)!!.close()
        activity.contentResolver.query(Uri.parse("content://com.mileria.cko.openshift/refound/0"), null, null, null, null)!!.close()
        enterPin()
        waitForScreen<SaleFragment>()
        // Two digit keys give a price, and add_to_bill puts a line on the bill.
        listOf(R.id.num_3, R.id.num_5).forEach { tap(it) }
        tap(R.id.add_to_bill)
        waitForScreen<MainFragment>()

        // Back at the PIN screen, with a line on the bill, the login leads to the main screen
        // instead of the sale screen.
        activity.openPinCode()
        enterPin()
        waitForScreen<MainFragment>()
    }

    @Test
    fun pinChangeFromSettings() {
        enterPin()
        waitForScreen<KassaFragment>()
        tap(R.id.btn_settings)
        waitForScreen<SettingsFragment>()
        tap(R.id.btn_change_pin)
        waitForScreen<PinCodeFragment>()
        assertEquals("Режим изменения PIN-кода\nВведите PUK-код", text(R.id.title_action))
        // The PUK comes first, then the new PIN. Once the PIN is saved, the change mode ends and
        // the plain PIN prompt returns.
        enterPin(PUK)
        assertEquals("Режим изменения PIN-кода\nВведите НОВЫЙ PIN-код", text(R.id.title_action))
        enterPin("654321")
        waitFor("the PIN screen again") { !MileRiaApplication.isChangePinMode && text(R.id.title_action) == "Введите PIN-код" }

        enterPin()
        // The old PIN is refused after the change.
        assertEquals("Неверный пин-код", skoMessage())
        enterPin("654321")
        waitForScreen<KassaFragment>()
    }

    @Test
    fun openShiftWithDeposit() {
        fetchCrls()
        val paper = openShift("25.50")
        assertTrue(paper, paper.contains("операции внесения") && Regex("Сумма +25.50").containsMatchIn(paper))
        // The blacklist check got 204, which the opening takes as not listed.
        assertEquals(listOf("GET /blacklist/${SkoInfoKeeper.unp}/${SkoInfoKeeper.deviceSerialNumber} 204"), vendor.requests)
        // Opening the shift also sends a time sync request to the server.
        assertTrue(server.requests.toString(), server.requests.contains("POST /timesync/ 200"))
        val info = cko("info/pin/2")
        assertTrue(info.getBoolean("shiftIsOpen"))
        assertEquals(25.5, info.getDouble("cashIn"), 0.0)
        assertEquals("25.50", text(R.id.summ_in_kassa))
        assertEquals("Закрыть смену", text(R.id.btn_operation))
    }

    /** A listed cash desk gets the operator-payment notice; the check is advisory and the opening goes on. */
    @Test
    fun blacklistedDeskIsWarned() {
        enterPin()
        waitForScreen<KassaFragment>()
        // Listing this desk's UNP and serial makes the blacklist check find it.
        vendor.list(SkoInfoKeeper.unp, SkoInfoKeeper.deviceSerialNumber)
        tap(R.id.btn_operation)
        val notice = dialog("QuestionDialog")
        assertEquals(AppLicenser.SKO_BLOCKED_MESSAGE, text(R.id.question, notice))
        assertTrue(SettingsKeeper().skoBlocked)
        // Once the notice is confirmed the deposit dialog opens, so the shift opening continues.
        tap(R.id.ok, notice)
        assertEquals("Сумма внесения", text(R.id.title, dialog("shift_open")))
    }

    @Test
    fun closeShiftWithdrawsPrintsZAndRepeatsIt() {
        openShift("25.50")
        // With this setting the close first withdraws the remaining 25.50 and prints that order
        // before the Z report.
        SettingsKeeper().createMoneyOrderOnCloseShift = true
        tap(R.id.btn_operation)
        val withdraw = print()
        assertTrue(withdraw, withdraw.contains("операции изъятия") && Regex("Сумма +25.50").containsMatchIn(withdraw))
        val z = print()
        assertTrue(z, z.contains("Z-отчет"))
        assertFalse(cko("info/pin/2").getBoolean("shiftIsOpen"))
        waitFor("the closed-shift buttons") { text(R.id.btn_operation) == "Открыть смену" }
        var journal = emptyList<JournalItem>()
        thread { journal = MileRiaApplication.instance.database.journalDao().getAll() }.join()
        // The journal's only entry is the Z report, numbered 0.
        assertEquals(listOf("0" to DocTypes.REPORT.ordinal), journal.map { it.number to it.type })

        tap(R.id.btn_repeat_z_report)
        val again = print()
        // The repeat prints the same shift number as the first Z report.
        assertEquals(z.lines().filter { "Номер смены" in it }, again.lines().filter { "Номер смены" in it })
    }

    /** Without the auto-withdraw setting a shift with cash in the drawer is not closed. */
    @Test
    fun closeRefusedWithCashInDrawer() {
        openShift("5.00")
        tap(R.id.btn_operation)
        assertEquals("Невозможно закрыть смену с ненулевым остатком", ShadowToast.getTextOfLatestToast())
        assertTrue(cko("info/pin/2").getBoolean("shiftIsOpen"))
    }

    /** No NTP server answers at the start: the PIN check shows the device time to confirm, then goes on. */
    @Test
    fun timeCheckWithoutNtp() {
        // Stops the NTP server, shortens TrueTime's timeout and clears its initialized flag.
        // Running the application's onCreate again then tries a fresh sync, which fails within the
        // 1000 ms idle.
        ntp.close()
        System.setProperty("truetime.timeout.ms", "300")
        ReflectionHelpers.setStaticField(TrueTime::class.java, "initialized", false)
        activity.application.onCreate()
        idle(1000)
        assertFalse(TrueTime.isInitialized())
        enterPin()
        // Without TrueTime, the PIN check asks the cashier to confirm the device time.
        tap(R.id.ok, dialog("current_time"))
        waitForScreen<KassaFragment>()
        ntp = SntpServer.start() // for the class's later tests, whose applications sync again
    }
}
