/*
 * Drives HttpFiscalClient, CrlConfigParser and DefaultCertificateAuthorityStore against a
 * FiscalServer under Robolectric. JUnit makes a new instance for each test, so every test gets its
 * own started server, key pair and token certificate valid from a day before now to a day after;
 * stop closes the server. Documents are built with DocumentHeader and BinaryWriter, signed with
 * the key pair and wrapped as CashDoc. CRLs from the server's PKI go into CrlStorage before a
 * client is made or a certificate is checked.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl

import by.peltelin.crypto.conscrypt.OpenSSLX509CRL
import by.peltelin.fiscal.cheque.rest.request.CashDoc
import by.peltelin.fiscal.cheque.rest.request.CashDocDeposit
import by.peltelin.fiscal.cheque.rest.request.DocId
import by.peltelin.fiscal.cheque.rest.request.Signature
import by.peltelin.fiscal.cheque.rest.request.SignatureType
import by.peltelin.softwarecashdesk.config.AppConfig
import by.peltelin.softwarecashdesk.config.CrlConfigParser
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientConfig
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateVerificationException
import by.peltelin.softwarecashdesk.fiscalserver.client.http.impl.JacksonObjectMarshaller
import by.peltelin.softwarecashdesk.fiscalserver.client.http.impl.OkHttpRepository
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CrlStorage
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Cheque
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.DocumentHeader
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary.BinaryWriter
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.TokenDocumentFacade
import by.peltelin.softwarecashdesk.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.fiscalserver.FiscalServer
import stubs.fiscalserver.TestPki
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.security.cert.X509Certificate
import java.util.Date

/**
 * The rules the server jobs rest on, against the fiscal server replacement: HttpFiscalClient's
 * ticket handling (at once, at Location, polling giving up), the CRL configuration parser, and the
 * certificate check with CRLs (good, expired, revoked).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FiscalServerRulesTest {
    private val server = FiscalServer.start()
    private val context = RuntimeEnvironment.getApplication()
    private val keys = TestPki.newKeyPair()
    /**
     * The certificate's CN is 1001, the same register id that document writes into the header.
     */
    private val tokenCert = issue(Date(System.currentTimeMillis() - DAY), Date(System.currentTimeMillis() + DAY))

    @After
    fun stop() = server.close()

    @Test
    fun ticketAtOnceCountsOnlyWhenAccepted() {
        val client = client()
        // The second document's signature covers other bytes, so the server answers it with
        // BAD_SIGNATURE while the first is accepted.
        val accepted = client.submitDocument(document(signedBy = true))
        val badSign = client.submitDocument(document(signedBy = false))

        assertTrue(accepted.isAccepted)
        assertEquals(FiscalServer.BAD_SIGNATURE, badSign.errorCode)
        assertFalse(badSign.isAccepted)
        // The sum the server read from its first stored document must be the 12.50 that document
        // writes after the header.
        assertEquals(BigDecimal("12.50"), server.documents[0].sum)
        // With no GET request, both tickets came back in the submit response and no polling took
        // place.
        assertTrue(server.requests.none { it.startsWith("GET") })
    }

    @Test
    fun ticketAtLocationIsPolledUntilFinal() {
        // Three deferred answers cost three GETs at the ticket's location before the final ticket
        // arrives.
        server.deferTickets(3)
        val ticket = client().submitDocument(document(signedBy = true))

        assertTrue(ticket.isAccepted)
        assertEquals(3, server.requests.count { it.startsWith("GET /cashdoc/") })
    }

    @Test
    fun pollingGivesUpAfterFiveAttempts() {
        // Six deferred answers exceed the five polls client allows, so polling stops after five
        // GETs and the ticket stays PENDING and not accepted.
        server.deferTickets(6)
        val ticket = client().submitDocument(document(signedBy = true))

        assertFalse(ticket.isAccepted)
        assertEquals(FiscalServer.PENDING, ticket.errorCode)
        assertEquals(5, server.requests.count { it.startsWith("GET /cashdoc/") })
    }

    @Test
    fun crlConfigurationNamesEachListWithItsAddress() {
        // The first entry uses the host placeholder and the second a full address under
        // crlProtocol; the parser gets the server address to fill the placeholder.
        val config = """{"revocationServer":{"crls":[
            {"subject":"CN=A","label":"СОС А","url":"{CRL_SRV_HOST_URL}/a.crl"},
            {"subject":"CN=B","label":"СОС Б","crlProtocol":{"url":"http://crl.example/b.crl"}}]}}"""
        val crls = CrlConfigParser(config, "https://host:8443/cashdoc/").revocationServerConfig.crlConfigs

        // The placeholder takes the scheme, host and port of the server address and drops its
        // /cashdoc/ path, while the second address is kept unchanged.
        assertEquals(listOf("https://host:8443/a.crl", "http://crl.example/b.crl"), crls.map { it.url })
        assertEquals(listOf("СОС А", "СОС Б"), crls.map { it.label })
        // Each of these must throw IllegalStateException: an entry without a label, an ftp
        // address, and an empty list.
        for (bad in listOf("""{"revocationServer":{"crls":[{"subject":"CN=A","url":"https://h/a"}]}}""",
                """{"revocationServer":{"crls":[{"subject":"CN=A","label":"A","url":"ftp://h/a"}]}}""",
                """{"revocationServer":{"crls":[]}}""")) {
            try {
                CrlConfigParser(bad, "https://host/").revocationServerConfig
                fail(bad)
            } catch (expected: IllegalStateException) {
            }
        }
    }

    @Test
    fun certificateIsCheckedAgainstCaStoreAndCrls() {
        val store = DefaultCertificateAuthorityStore(context)
        // Before storeCrls runs in this test, the store reports CRL_NOT_FOUND.
        assertEquals(CertificateVerificationException.CRL_NOT_FOUND, codeOf { store.verifyCertificate(tokenCert.encoded) })

        storeCrls()
        store.verifyCertificate(tokenCert.encoded)
        val expired = issue(Date(System.currentTimeMillis() - 3 * DAY), Date(System.currentTimeMillis() - DAY))
        assertEquals(CertificateVerificationException.EXPIRED, codeOf { store.verifyCertificate(expired.encoded) })

        // The revocation is seen only once fresh CRLs are stored again, so storeCrls must follow
        // revoke.
        server.pki.put.revoke(tokenCert)
        storeCrls()
        assertEquals(CertificateVerificationException.REVOKED, codeOf { store.verifyCertificate(tokenCert.encoded) })
    }

    /**
     * A result of 0 means the check passed. Only CertificateVerificationException is turned into
     * its code; any other exception still fails the test.
     */
    private fun codeOf(block: () -> Unit): Int = try {
        block()
        0
    } catch (e: CertificateVerificationException) {
        e.errorCode
    }

    /**
     * Parses the current DER CRLs of the root and put authorities and saves them under the names
     * root and put.
     */
    private fun storeCrls() {
        val storage = CrlStorage(context)
        storage.put("root", OpenSSLX509CRL.fromX509DerInputStream(server.pki.root.crl().encoded.inputStream()))
        storage.put("put", OpenSSLX509CRL.fromX509DerInputStream(server.pki.put.crl().encoded.inputStream()))
    }

    private fun issue(from: Date, to: Date): X509Certificate =
        server.pki.issue("CN=1001, O=Test shop, C=BY", keys.public, from, to, null)

    /** The client the CKO's factory makes, with 1 ms between polls. */
    private fun client(): HttpFiscalClient {
        storeCrls()
        val http = DefaultHttpClient.Builder().context(context)
            .cipherSuites("DHT-BIGN-BELT-CTR-HBELT,DHE-BIGN-BELT-CTR-HBELT,AVSTB-BDH-GOST89").build().httpClient
        val config = AppConfig(FiscalClientConfig(server.url())).fiscalServerConfig
        // The final 5 is the number of polls, the limit that pollingGivesUpAfterFiveAttempts
        // relies on.
        return HttpFiscalClient(OkHttpRepository(http, config), JacksonObjectMarshaller(), 1, 5)
    }

    /** A deposit of 12.50 as the token queues it, signed with the token key (or over other bytes). */
    private fun document(signedBy: Boolean): TokenDocumentFacade {
        val out = ByteArrayOutputStream()
        // Type 1, register 1001, cheque number 7 and currency BYN fill the header block, which is
        // followed by the sum and 12 zero bytes.
        out.write(DocumentHeader(1, 1001, Cheque.Header("Кассир", 7, Date(), "BYN")).toByteArray())
        BinaryWriter(out).apply { writeSum(BigDecimal("12.50")); writeEmpty(12) }
        val body = out.toByteArray()
        val sign = java.security.Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            // copyOf with size − 1 drops the last byte, so the signature no longer matches the
            // body that is sent.
            update(if (signedBy) body else body.copyOf(body.size - 1))
            sign()
        }
        val doc = CashDocDeposit().apply {
            setBody(Base64.encodeBase64ToString(body))
            signature = Signature(SignatureType.Cms, Base64.encodeBase64ToString(sign))
                .apply { certificate = Base64.encodeBase64ToString(tokenCert.encoded) }
        }
        // Distinct unique ids keep the two documents of ticketAtOnceCountsOnlyWhenAccepted apart.
        val id = DocId().apply { uniqueId = if (signedBy) "0A0B0C01" else "0A0B0C02"; counter = 7 }
        return TokenDocumentFacade(CashDoc(id, "190000001", "T-0001", doc))
    }

    private companion object {
        /**
         * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        const val DAY = 24L * 60 * 60 * 1000
    }
}
