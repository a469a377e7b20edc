/*
 * Holds one shared fiscal token session and the fiscal-server client factories for the app.
 * createManager builds the USB token manager once; getToken then opens the first device that
 * opens, caches it in fiscalToken and can authenticate with the stored PIN. releaseToken closes
 * the token and clears the cache, so the next getToken opens it again. docHeader and
 * registerCheque take cheque numbers and registration from that cached token. The revocation
 * subscriber counts downloaded CRLs and stores their numbers; from the second one on it checks the
 * token certificate again and sets isCertificateValid, which verifyCertificate reads.
 */
package com.mileria.cko.managers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.util.Log

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientConfig
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientFactory
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateVerificationException
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.DefaultFiscalClientFactory
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadConfigSuccededEvent
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadCrlErrorEvent
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadCrlSuccededEvent
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationSubscriber
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.StartDownloadCrlEvent
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException
import by.peltelin.softwarecashdesk.fiscaltoken.TokenRegistrationInfo
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Cheque
import by.peltelin.softwarecashdesk.fiscaltoken.impl.DefaultFiscalTokenManagerFactory

import com.mileria.cko.SkoApplication
import com.mileria.cko.settings.SkoPreferenceKeeper

import java.io.IOException
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.json.JSONException
import org.json.JSONObject

object SkoManager {
    private val job: CompletableJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    private var tokenManager: FiscalTokenManager? = null

    private var fiscalToken : FiscalSoftwareToken? = null

    private var fiscalClientFactory: FiscalClientFactory? = null
    private var proxyFiscalClientFactory: FiscalClientFactory? = null

    /**
     * Counts CRL downloads since the last start event whose label names the configuration; the
     * subscriber resets it to 0 there and checks the certificate once it reaches 2.
     */
    var countOfSOS: Int = 0

    /**
     * The subscriber clears this on each CRL success or error; nothing in this object sets it to
     * true.
     */
    var revocationInProgress = false

    var deviceInfo: TokenDeviceInfo? = null
        private set

    var tokenRegistrationInfo: TokenRegistrationInfo? = null
        private set

    /**
     * When true, getToken with needAuth throws before it looks at the cache, while getToken(false)
     * still returns or opens the token.
     */
    var tokenLocked = false

    /**
     * Starts true, so verifyCertificate passes until a CRL-triggered check fails; a later
     * successful check sets it back to true.
     */
    var isCertificateValid = true

    /**
     * Lets callers stop fiscal work once a revocation check has marked the certificate invalid, by
     * throwing with code 0.
     */
    @Throws(CertificateVerificationException::class)
    fun verifyCertificate() {
        if (!isCertificateValid) {
            throw CertificateVerificationException(0, "Действие ТСОК завершено")
        }
    }

    fun createManager(context: Context?) {
        Log.d("DEBUG_TAG", "createManager: tokenManager = $tokenManager")
        // Only the first call builds the manager, and later calls keep it even when they pass
        // another context. context must be non-null on that first call.
        if (tokenManager == null) {
            val usbManager = context!!.getSystemService(Context.USB_SERVICE) as UsbManager
            // The PendingIntent broadcasts the package-scoped action.usb.permission intent and
            // goes to the token manager factory together with the UsbManager. FLAG_CANCEL_CURRENT
            // replaces any earlier intent that has request code 100.
            val usbPermissionIntent = PendingIntent.getBroadcast(context, 100, Intent("action.usb.permission").setPackage(context.packageName), PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE)
            tokenManager = DefaultFiscalTokenManagerFactory(usbManager, usbPermissionIntent).create()
        }
    }

    @Throws(UnpluggedTokenException::class)
    fun getToken(needAuth: Boolean = true) : FiscalSoftwareToken{
        // This runs before the cache lookup, so a locked token is refused even when already open,
        // but only when auth is requested.
        if (needAuth && tokenLocked) throw UnpluggedTokenException(Throwable())

        return fiscalToken ?: run {
            // createManager must have run first. Devices are tried in list order and the first
            // that opens is used; a device that throws is logged and skipped, and fiscalToken is
            // reset so a half-opened token is not returned.
            tokenManager!!.deviceInfoList.forEach { paramTokenDeviceInfo ->
                try {
                    fiscalToken = tokenManager?.openFiscalToken(paramTokenDeviceInfo)
                    deviceInfo = paramTokenDeviceInfo
                    tokenRegistrationInfo = fiscalToken?.tokenRegistrationInfo
                    // onStart runs only when a token is freshly opened, and releaseToken pairs it
                    // with onFinish.
                    EventsManager.onStart()
                    if (needAuth) {
                        try {
                            // A failed PIN authentication does not stop the method, so the token
                            // is still cached and returned.
                            fiscalToken!!.pinCodeAuth(SkoPreferenceKeeper.settings.pinCode)
                        } catch (ignored: Exception) {
                        }
                    }
                    return fiscalToken!!
                } catch (e: Exception) {
                    e.message?.let { Log.e("SkoManager", it)}
                    fiscalToken = null
                }
            }
            // Reached when the device list is empty or every device failed to open.
            throw UnpluggedTokenException(Throwable())
        }
    }

    @Throws(Exception::class)
    fun docHeader(cashier: String) : Cheque.Header {
        // The header reads the token's next cheque number when it is built, and the currency is
        // fixed to BYN.
        return Cheque.Header(cashier,
            getToken().nextChequeNumber, Calendar.getInstance().time, "BYN")
    }

    @Throws(UnpluggedTokenException::class, IOException::class, TokenException::class, InterruptedException::class)
    fun releaseToken() {
        // Does nothing when no token is open, so onFinish is not called twice.
        fiscalToken ?: return
        try {
            fiscalToken?.close()
        } catch (e: IOException) {
            e.message?.let { Log.e("SkoManager", it) }
        } catch (e: TokenException) {
            e.message?.let { Log.e("SkoManager", it) }
        } catch (e: UnpluggedTokenException) {
            e.message?.let { Log.e("SkoManager", it) }
        }
        // Close failures of the three caught types are only logged, so onFinish and clearing the
        // cache still happen; any other exception propagates and leaves fiscalToken set.
        EventsManager.onFinish()
        fiscalToken = null
    }

    private const val DEFAULT_URL = "https://sb.calrimex.by"
    private var fiscalClientUrl: String? = null
    private var proxyFiscalClientUrl: String? = null

    // The fiscal server's address is the "url" setting, DEFAULT_URL when it is empty; a factory is
    // made again when the setting changes.
    private fun serverUrl(): String = SkoPreferenceKeeper.settings.url.takeUnless { it.isNullOrEmpty() } ?: DEFAULT_URL

    fun getFiscalClientFactory(context: Context): FiscalClientFactory? {
        Log.d("SkoManager", "getFiscalClientFactory")
        val url = serverUrl()
        // The cache is keyed on the resolved url, so a factory built for the default address is
        // replaced once a url is configured.
        if (fiscalClientFactory == null || fiscalClientUrl != url) {
            fiscalClientFactory = DefaultFiscalClientFactory(context, FiscalClientConfig(url))
            fiscalClientUrl = url
        }
        return fiscalClientFactory
    }

    fun getProxyFiscalClientFactory(context: Context): FiscalClientFactory? {
        Log.d("SkoManager", "getProxyFiscalClientFactory")
        // The proxy client uses the same resolved base with /proxy appended and is cached
        // separately, so the two factories are rebuilt independently.
        val url = serverUrl() + "/proxy"
        if (proxyFiscalClientFactory == null || proxyFiscalClientUrl != url) {
            proxyFiscalClientFactory = DefaultFiscalClientFactory(context, FiscalClientConfig(url))
            proxyFiscalClientUrl = url
        }
        return proxyFiscalClientFactory
    }

    @Throws(IOException::class, UnpluggedTokenException::class, TokenException::class, JSONException::class)
    fun registerCheque(cheque: Cheque): JSONObject {
        val retObj = JSONObject()
        // The number is read before registration, and the response reports it next to the uid.
        // Both calls go through getToken, so a locked token makes this throw.
        val docNumber = getToken().nextChequeNumber
        val uid = getToken().registerCheque(cheque)
        // Formats the header date as day.month.year hour:minute:second, with two-digit fields and
        // a four-digit year.
        retObj.put("date", "%1\$td.%1\$tm.%1\$tY %1\$tH:%1\$tM:%1\$tS".format(cheque.header.date))

        retObj.put("chequeNumber", docNumber)
        retObj.put("uid", uid)
        Log.d("Response", retObj.toString())
        return retObj
    }

    /**
     * Runs for each revocation event and changes this object's shared state (countOfSOS,
     * revocationInProgress, isCertificateValid) on whatever thread delivers the event.
     */
    val revocationSubscriber = RevocationSubscriber {
        when (it) {
            is StartDownloadCrlEvent -> {
                Log.d("RevocationService", "Запуск обновления СОС: ${it.label}")
                // A start event whose label contains this word resets the counter, which begins a
                // new round of CRL downloads.
                if (it.label.contains("Конфигурация")) countOfSOS = 0
            }

            is DownloadConfigSuccededEvent -> {
                Log.d("RevocationService", "Получен файл: ${it.label}")
            }

            is DownloadCrlSuccededEvent -> {
                var mess = "СОС обновлен: ${it.label}"
                // A CRL number of 0 counts as absent, so neither the number nor the date is
                // appended.
                if (it.crlNumber != 0L) {
                    mess += ". номер ${it.crlNumber}"
                    if (it.crlThisUpdate != null) {
                        mess += ". дата ${it.crlThisUpdate}"
                    }
                }
                // Labels that contain this text, ignoring case, are saved under put and all others
                // under root; a number of 0 is still written.
                SkoPreferenceKeeper.writeSosNumber(
                    if (it.label.lowercase(Locale.ROOT).contains("пуц")) "put" else "root",
                    it.crlNumber
                )
                Log.d("RevocationService", mess)
                countOfSOS++
                revocationInProgress = false
                // the certificate is checked once two CRLs (root and put) are in, and after each later one
                if (countOfSOS >= 2) {
                    try {
                        Log.d("RevocationService", "Проверка сертификата")
                        // Uses the direct-url factory. If getFiscalClientFactory was never called,
                        // the safe calls skip verification and isCertificateValid is set to true;
                        // with no open token, a null certificate is passed.
                        fiscalClientFactory?.createCertificateAuthorityStore()?.verifyCertificate(
                            fiscalToken?.tokenRegistrationInfo?.certificate
                        )
                        isCertificateValid = true
                        Log.d("RevocationService", "Сертификат валиден")
                    } catch (ex: CertificateVerificationException) {
                        // Only a verification failure marks the certificate invalid; the other
                        // caught exceptions are logged and keep the previous value.
                        isCertificateValid = false
                        ex.message?.let { message -> Log.e("RevocationService", message) }
                    } catch (ex: IllegalArgumentException) {
                        ex.message?.let { message -> Log.e("RevocationService", message) }
                    } catch (ex: IllegalStateException) {
                        ex.message?.let { message -> Log.e("RevocationService", message) }
                    } catch (ex: IOException) {
                        ex.message?.let { message -> Log.e("RevocationService", message) }
                    } catch (ex: TokenException) {
                        ex.message?.let { message -> Log.e("RevocationService", message) }
                    } catch (ex: UnpluggedTokenException) {
                        ex.message?.let { message -> Log.e("RevocationService", message) }
                    }
                }
            }

            is DownloadCrlErrorEvent -> {
                Log.e("RevocationService", "Ошибка обновления СОС ${it.label}")
                it.exception.printStackTrace()
                // A failed download does not add to countOfSOS.
                revocationInProgress = false
            }
        }
    }

    fun sendMessage(message: String) {
        // The broadcast is sent through the application context, so no Activity is needed;
        // receivers read the text from the message extra.
        val context = SkoApplication.application.applicationContext
        val dataIntent = Intent("action.sko.message").putExtra("message", message)
        context.sendBroadcast(dataIntent)
    }
}
