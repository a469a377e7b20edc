package com.mileria.cko

import android.app.NotificationManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.mileria.cko.activity.DefaultActivity
import com.mileria.cko.services.ForegroundService
import com.mileria.cko.settings.SkoPreferenceKeeper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.fiscalserver.FiscalServer
import stubs.token.FiscalTokenStandIn
import stubs.token.ShadowTokenUsbConnection
import stubs.token.TokenCertificate
import stubs.screen.Screen

/**
 * The CKO start: Robolectric plays the host. It creates the real SkoApplication (Room DB, service start),
 * plugs in the token stand-in, starts the fiscal server replacement on loopback (the "url" setting points
 * there), runs the ForegroundService it started, launches DefaultActivity, queries the state and info
 * providers, and shows what the app shows (a PNG in target/starts/cko.png, the texts on stdout).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTokenUsbConnection::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CkoStartTest {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as SkoApplication
        assertNotNull(app.appDatabase.eventDao)
        val server = FiscalServer.start()
        SkoPreferenceKeeper.updateSettings(SkoPreferenceKeeper.settings.apply { url = server.url() })
        FiscalTokenStandIn.attach(app, FiscalTokenStandIn.Profile().apply {
            issuer = TokenCertificate.Issuer(server.pki.put.certificate, server.pki.put.privateKey())
        })

        // The host runs the service that SkoApplication.onCreate started.
        val started = shadowOf(app).nextStartedService
        assertEquals(ForegroundService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(ForegroundService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(manager.getNotificationChannel(ForegroundService.CHANNEL_ID))
        println("notification: " + shadowOf(notification).contentTitle + " / " + shadowOf(notification).contentText)

        val activity = Robolectric.buildActivity(DefaultActivity::class.java).setup().get()
        val root = activity.window.decorView
        Screen.show(root, "cko")

        for (name in listOf("verification/pin/123456", "state", "info")) {
            val rows = rows(app.contentResolver.query(Uri.parse("content://com.mileria.cko.$name"), null, null, null, null))
            println("$name: $rows")
            assertEquals(100, rows.first().substringBefore(' ').toInt())
        }
        server.close()
    }

    private fun rows(cursor: Cursor?): List<String> {
        val rows = ArrayList<String>()
        cursor?.use { while (it.moveToNext()) rows.add("${it.getInt(0)} ${it.getString(1)}") }
        return rows
    }
}
