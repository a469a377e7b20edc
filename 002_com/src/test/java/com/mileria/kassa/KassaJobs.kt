package com.mileria.kassa

import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.instacart.library.truetime.TrueTime
import com.mileria.cko.SkoApplication
import com.mileria.cko.managers.SkoManager
import com.mileria.cko.settings.SkoPreferenceKeeper
import com.mileria.kassa.domain.Cashew
import com.mileria.kassa.domain.MoySklad
import com.mileria.kassa.services.PrintService
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import stubs.fiscalserver.FiscalServer
import stubs.ntp.SntpServer
import stubs.token.FiscalTokenStandIn
import stubs.token.ShadowTokenUsbConnection
import stubs.token.TokenCertificate

/**
 * The Kassa as a cashier uses it: the CKO app installed beside it on the token stand-in, the fiscal
 * server and an NTP server on loopback, MainActivity on its PIN screen. Jobs tap the real screens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTokenUsbConnection::class])
abstract class KassaJobs {

    protected lateinit var cko: SkoApplication
    protected lateinit var server: FiscalServer
    protected lateinit var token: FiscalTokenStandIn
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()

    @Before
    fun startKassa() {
        // PrintService, Cashew and MoySklad keep a SettingsKeeper for the process; Robolectric keeps statics
        // from test to test, so they read this run's preferences, as a new process would
        for ((type, field) in listOf(PrintService::class.java to "settingsKeeper", Cashew::class.java to "settingsKeeper",
                MoySklad::class.java to "settings"))
            ReflectionHelpers.setField(ReflectionHelpers.getStaticField<Any>(type, field), "sharedPreferences",
                RuntimeEnvironment.getApplication().getSharedPreferences("settings_pref", 0))
        // FileProvider keeps its roots for the process too; they would name an earlier test's cache folder
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // The server comes first because its URL goes into the CKO settings. The CKO comes before
        // the token, which attaches to it.
        server = FiscalServer.start()
        cko = CkoInstall.install()
        SkoPreferenceKeeper.updateSettings(SkoPreferenceKeeper.settings.apply { url = server.url() })
        // The token's certificate is issued by the fiscal server's own PKI.
        token = FiscalTokenStandIn.attach(cko, FiscalTokenStandIn.Profile().apply {
            issuer = TokenCertificate.Issuer(server.pki.put.certificate, server.pki.put.privateKey())
        })
        // MainActivity is set up last, once the CKO, its server and the token are in place.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // the application's own time sync, at its creation, against the NTP server started before it
        waitFor("the time sync") { TrueTime.isInitialized() }
    }

    @After
    fun stopKassa() {
        // The CKO lets go of the token before the token is detached; the server closes last.
        SkoManager.releaseToken()
        token.detach(cko)
        server.close()
    }

    /** Runs the main looper until the background work it waits for has come back. */
    protected fun idle(millis: Long = 200) {
        // Sleeping between rounds lets background threads post their results. 200 ms gives about
        // ten rounds, and one more idle runs what came in at the end.
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits (running the main looper) until the condition holds. */
    protected fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The condition is tested only after the looper has run, so work posted to it is seen.
            // When the time is up, the test fails naming what it waited for.
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    /** The Kassa activity in front: MainActivity, or the SdkApi serving another app's call. */
    protected open val front: FragmentActivity get() = activity

    protected val screen: Fragment? get() = front.supportFragmentManager.findFragmentById(R.id.container)

    protected inline fun <reified T : Fragment> waitForScreen(): T {
        // The failure message names the screen shown instead.
        waitFor("screen ${T::class.simpleName}, showing ${screen?.javaClass?.simpleName}") { screen is T }
        return screen as T
    }

    protected fun tap(id: Int, root: View = front.window.decorView) {
        // A missing view fails with its resource name rather than a null pointer.
        val view = root.findViewById<View>(id) ?: error("no view ${front.resources.getResourceEntryName(id)}")
        view.performClick()
        idle(50)
    }

    /** Types a PIN on the PIN screen's keys and confirms it. */
    protected fun enterPin(pin: String = PIN) {
        val keys = intArrayOf(R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9)
        // A digit less '0' is its key's index: '3' taps key_3.
        pin.forEach { tap(keys[it - '0']) }
        tap(R.id.key_done)
    }

    /**
     * Runs the PrintService jobs the app has started since the last call (Robolectric only records
     * startService): each on the service's own worker thread, its result broadcast back to the screen.
     */
    protected fun runPrintJobs() {
        val app = shadowOf(activity.application)
        // The sequence ends when no started service is left. Intents for other services are taken
        // off the queue and dropped.
        generateSequence { app.nextStartedService }
            .filter { it.component?.className == com.mileria.kassa.services.PrintService::class.java.name }
            .forEach { Robolectric.buildService(com.mileria.kassa.services.PrintService::class.java, it).create().startCommand(0, 1) }
    }

    companion object {
        const val PIN = "123456"
        const val PUK = "12345678"

        lateinit var ntp: SntpServer

        /** Before Robolectric creates the application, whose time sync asks this server. */
        @BeforeClass @JvmStatic
        fun startNtp() { ntp = SntpServer.start() }

        @AfterClass @JvmStatic
        fun stopNtp() = ntp.close()
    }
}
