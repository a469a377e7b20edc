/*
 * Each test first stores the server's CRLs or lets the revocation loop fetch them. It then drives
 * jobs through providers or single ForegroundService passes. Finally it compares the requests,
 * events, documents and report answers the server recorded with what the app answers. onePass and
 * updateCrls both poll through waitFor.
 */
package com.mileria.cko

import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import by.peltelin.crypto.conscrypt.OpenSSLX509CRL
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CrlStorage
import com.mileria.cko.managers.SkoManager
import com.mileria.cko.services.ForegroundService
import com.mileria.cko.settings.SkoPreferenceKeeper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.fiscalserver.FiscalServer
import stubs.fiscalserver.TestPki
import stubs.token.FiscalTokenStandIn
import stubs.token.TokenCertificate
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.ThreadPoolExecutor

/**
 * The CKO jobs that reach the fiscal server, run against its replacement on loopback (the "url"
 * setting points there), with a token whose certificate the replacement's test PKI issued.
 * The ForegroundService loops are driven one pass at a time: a loop runs on its own thread until
 * it rests in its sleep, and is then interrupted.
 */
class CkoServerJobsTest : CkoJobs() {
    private lateinit var server: FiscalServer

    @Before
    fun startServer() {
        server = FiscalServer.start()
        SkoPreferenceKeeper.updateSettings(SkoPreferenceKeeper.settings.apply { url = server.url() })
        // The base class's @Before, which JUnit runs first, attached a default token; it is
        // swapped here for one whose certificate issuer is the server's put certificate and
        // private key.
        token.detach(app)
        token = FiscalTokenStandIn.attach(app, FiscalTokenStandIn.Profile().apply {
            issuer = TokenCertificate.Issuer(server.pki.put.certificate, server.pki.put.privateKey())
        })
    }

    @After
    fun stopServer() {
        server.close()
        SkoManager.isCertificateValid = true // as in a new process: Robolectric keeps statics from test to test
    }

    @Test
    fun clockSyncWithTheServer() {
        storeCrls()
        login()
        assertEquals(listOf(100 to "{}"), rows("sync"))

        // Once the server's put CA revokes the token certificate, the second sync is refused with
        // 101, while the first answered 100 with "{}".
        server.pki.put.revoke(TestPki.parse(SkoManager.getToken().tokenRegistrationInfo.certificate))
        assertEquals(listOf(101 to "Запрос отвергнут сервером"), rows("sync"))
        // The last three characters of each logged POST /timesync/ request are read as its status:
        // 200 for the first sync, 401 for the revoked one.
        assertEquals(listOf(200, 401), server.requests.filter { it.startsWith("POST /timesync/") }.map { it.takeLast(3).toInt() })
    }

    @Test
    fun proxyQueryReportsAndTelemetry() {
        storeCrls()
        openShift()
        // Items 10.00 and 4.50 − 0.50 make 14.00, all paid in cash; the rollback below annuls this
        // sale as id 1 for the same 14.00.
        ok("sale/sale/" + sale(Triple("2.000", "10.00", "0.00"), Triple("1.000", "4.50", "0.50"), cash = "14.00"), CASHIER)
        ok("deposit/refound/50.0", CASHIER, code = 0)
        ok("rollback/sale/" + """{"id":1,"totalSum":"14.00","totalCashlessSum":"0.00","totalCashSum":"14.00","totalOtherSum":"0.00"}""", CASHIER)
        onePass("createSender")

        val period = """{"start_date":"${LocalDate.now()}","end_date":"${LocalDate.now().plusDays(1)}","serial":"$SERIAL"}"""
        // With the 14.00 sale annulled, proceeds are expected at 0.00, while the checks journal
        // still lists two 14.00 documents and the orders journal holds the 50.00 deposit.
        assertEquals("0.00", select("/api/report/proceeds", period).getString("total_sum"))
        val checks = select("/api/report/checks_journal", period).getJSONArray("cash_documents")
        assertEquals(listOf(0 to "14.00", 4 to "14.00"), (0 until checks.length()).map { checks.getJSONObject(it).let { d -> d.getInt("type") to d.getString("total_sum") } })
        assertEquals("50.00", select("/api/report/orders_journal", period).getString("total_sum"))
        val telemetry = select("/api/telemetry/appinfo", """{"serial":"$SERIAL","name":"MileRiaMobile_1.0.0","version":"221109"}""")
        assertEquals(1, telemetry.getInt("reports"))
    }

    @Test
    fun eventsAreSignedSentAndDeleted() {
        storeCrls()
        login()
        // The journal is read before the pass so it can be compared with what the server receives.
        val journal = events()
        assertTrue(journal.isNotEmpty())
        onePass("createSender")

        // The server must get the same codes in the same order, each with a non-empty signature
        // value, and the local journal must be empty afterwards.
        assertEquals(journal, server.events.map { it.path("code").asInt() })
        assertTrue(server.events.all { it.path("signature").path("value").asText().isNotEmpty() })
        assertEquals(emptyList<Int>(), events())
    }

    @Test
    fun documentsAreSentAndTheirTicketsTaken() {
        storeCrls()
        openShift()
        ok("deposit/refound/30.0", CASHIER, code = 0)
        ok("refound/refound/10.0", CASHIER)
        // The 30.00 deposit and the 10.00 withdrawal leave two documents counted before the pass
        // and none after it.
        assertEquals(2, ok("info/pin/2").getInt("documentsCount"))
        onePass("createSender")

        assertEquals(listOf(1 to "30.00", 2 to "10.00"), server.documents.map { it.type to it.sum.toPlainString() })
        assertTrue(server.documents.all { it.status == FiscalServer.ACCEPTED })
        assertEquals(0, ok("info/pin/2").getInt("documentsCount"))
        // The first three "action.document.tosent" broadcasts must carry the counts 2, 1 and 0,
        // falling from two pending documents to none.
        val counts = shadowOf(app).broadcastIntents.filter { it.action == "action.document.tosent" }.map { it.getIntExtra("count", -1) }
        assertEquals(listOf(2, 1, 0), counts.take(3))
    }

    @Test
    fun revocationListsAndTokenCertificateCheck() {
        login()
        updateCrls()
        // Two CRL files ending in .c0 are expected in avcrl, and the stored root and put CRL
        // numbers must match the server's.
        assertEquals(2, File(app.filesDir, "avcrl").list()!!.count { it.endsWith(".c0") })
        assertEquals(listOf(server.pki.root.crlNumber(), server.pki.put.crlNumber()),
            listOf(SkoPreferenceKeeper.readSosNumber("root"), SkoPreferenceKeeper.readSosNumber("put")))
        assertTrue(SkoManager.isCertificateValid)

        // Revoking the token certificate and fetching again must raise the stored put number, mark
        // the certificate invalid and make a sale answer 101.
        server.pki.put.revoke(TestPki.parse(SkoManager.getToken().tokenRegistrationInfo.certificate))
        updateCrls()
        assertEquals(server.pki.put.crlNumber(), SkoPreferenceKeeper.readSosNumber("put"))
        assertFalse(SkoManager.isCertificateValid)
        assertEquals(101 to "Действие ТСОК завершено", query("sale/sale/" + sale(Triple("1.000", "1.00", "0.00"), cash = "1.00"), CASHIER))
    }

    /** One pass of the revocation loop, then the CRL download it started (3 s later on the main looper). */
    private fun updateCrls() {
        val put = SkoPreferenceKeeper.readSosNumber("put")
        SkoManager.revocationInProgress = false
        onePass("createRevocationService")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The download counts as done once the put number read before the pass has changed and the
        // AsyncTask pool has no running or queued task.
        val tasks = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        waitFor { SkoPreferenceKeeper.readSosNumber("put") != put && tasks.activeCount == 0 && tasks.queue.isEmpty() }
    }

    /** The rows a provider answers. */
    private fun rows(uri: String): List<Pair<Int, String>> =
        app.contentResolver.query(Uri.parse("content://com.mileria.cko.$uri"), null, null, null, null)!!.use {
            // Reads rows until moveToNext fails, taking the code from column 0 and the description
            // from column 1.
            generateSequence { if (it.moveToNext()) it.getInt(0) to it.getString(1) else null }.toList()
        }

    /** A proxy query as the Kassa's anyQuery sends it: the path in the URI, the JSON as selection. */
    private fun select(path: String, body: String): JSONObject =
        app.contentResolver.query(Uri.parse("content://com.mileria.cko.query/$path"), null, body, null, null)!!.use {
            it.moveToFirst()
            assertEquals(it.getString(1), 100, it.getInt(0))
            JSONObject(it.getString(1))
        }

    /** Runs a ForegroundService loop (its private Runnable factory) until it first rests, then ends it. */
    private fun onePass(loop: String) {
        val service = Robolectric.buildService(ForegroundService::class.java).create().get()
        // The loop factory is private, so it is looked up by name through reflection and called on
        // a service that Robolectric created.
        val runnable = ForegroundService::class.java.getDeclaredMethod(loop).apply { isAccessible = true }.invoke(service) as Runnable
        val thread = Thread(runnable).apply { start() }
        // A method whose name ends in "AndSleep" on the thread's stack marks the loop as resting
        // after its first pass; interrupting it there ends the loop before a second pass.
        waitFor { thread.stackTrace.any { it.methodName.endsWith("AndSleep") } }
        thread.interrupt()
        thread.join(10_000)
    }

    /** The CRLs the revocation job leaves on the device, which every other connection to the server needs. */
    private fun storeCrls() {
        CrlStorage(app).put("root", OpenSSLX509CRL.fromX509DerInputStream(server.pki.root.crl().encoded.inputStream()))
        CrlStorage(app).put("put", OpenSSLX509CRL.fromX509DerInputStream(server.pki.put.crl().encoded.inputStream()))
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 20 ms against a 30 s deadline; once the deadline passes, check throws
        // IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
