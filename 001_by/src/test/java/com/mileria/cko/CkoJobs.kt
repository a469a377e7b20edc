package com.mileria.cko

import android.net.Uri
import com.mileria.cko.managers.SkoManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.token.FiscalTokenStandIn
import stubs.token.ShadowTokenUsbConnection
import kotlin.concurrent.thread

/**
 * The CKO app (SkoApplication, its providers) with the fiscal token stand-in plugged in as its USB
 * device; jobs are called through the providers as the Kassa's SkoManager calls them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTokenUsbConnection::class])
abstract class CkoJobs {

    protected lateinit var app: SkoApplication
    protected lateinit var token: FiscalTokenStandIn

    @Before
    fun plugToken() {
        // This must run before the token is attached, so that no loop from an earlier test uses
        // this test's token.
        stopServiceLoops()
        app = RuntimeEnvironment.getApplication() as SkoApplication
        token = FiscalTokenStandIn.attach(app)
    }

    @After
    fun unplugToken() {
        // The app's token handle is released before the device is detached, so the next test
        // starts without an open token.
        SkoManager.releaseToken()
        token.detach(app)
    }

    /** One provider call: the response code and the description. */
    protected fun query(uri: String, projection: Array<String>? = null): Pair<Int, String> {
        // Only the first row is read; the columns are looked up by name.
        app.contentResolver.query(Uri.parse("content://com.mileria.cko.$uri"), projection, null, null, null)!!.use {
            it.moveToFirst()
            return it.getInt(it.getColumnIndex("response")) to it.getString(it.getColumnIndex("description"))
        }
    }

    /** A call that must succeed with this code; its JSON answer. */
    protected fun ok(uri: String, projection: Array<String>? = null, code: Int = 100): JSONObject {
        val (response, description) = query(uri, projection)
        // The description is the assertion message, so a wrong code shows the provider's own error
        // text.
        assertEquals(description, code, response)
        return JSONObject(description)
    }

    protected fun login(pin: String = PIN) = ok("verification/pin/$pin")

    protected fun openShift() {
        login()
        ok("openshift/refound/0")
    }

    /** The event codes in the journal (Room DB "events") for the token's serial number. */
    protected fun events(): List<Int> {
        var codes = emptyList<Int>()
        // Room refuses queries on the main thread, so the read runs on its own thread; join waits
        // for it and makes codes visible here.
        thread { codes = app.appDatabase.eventDao!!.getEvents(SERIAL)!!.map { it.eventCode } }.join()
        return codes
    }

    /**
     * The ForegroundService loops of an earlier start keep running in this JVM and would use the
     * token (and the fiscal server) between the calls of a job; they end on interrupt.
     */
    private fun stopServiceLoops() {
        // Loops are found by a ForegroundService frame on their stack; the current thread is never
        // interrupted.
        Thread.getAllStackTraces().filter { (thread, stack) ->
            thread != Thread.currentThread() && stack.any { it.className.startsWith("com.mileria.cko.services.ForegroundService") }
        }.keys.forEach {
            it.interrupt()
            // Waits at most 10 s for each loop to end.
            it.join(10_000)
        }
    }

    companion object {
        const val PIN = "123456"
        const val PUK = "12345678"
        const val SERIAL = "FT0A0100017"
        /**
         * The cashier name is passed as the query projection.
         */
        val CASHIER = arrayOf("Петрова")

        /**
         * Every item has type 0 and id 1; the net of an item is its sum less its discount, e.g.
         * 10.00 and 4.50 less 0.50 give a totalSum of 14.00. Payments are not checked against the
         * total here.
         */
        fun sale(vararg items: Triple<String, String, String>, cash: String, cashless: String = "0.00"): String {
            val list = items.joinToString(",") { (qty, sum, discount) ->
                """{"type":0,"id":1,"qantity":"$qty","sum":"$sum","discount":"$discount"}"""
            }
            // Adding scale-2 BigDecimals keeps two decimals, so the JSON carries "14.00" rather
            // than "14".
            val total = items.sumOf { it.second.toBigDecimal() - it.third.toBigDecimal() }
            val discount = items.sumOf { it.third.toBigDecimal() }
            return """{"items":[$list],"subtotalSum":"$total","subtotalDiscount":"$discount","totalSum":"$total",""" +
                """"totalCashlessSum":"$cashless","totalCashSum":"$cash","totalOtherSum":"0.00"}"""
        }
    }
}
