/*
 * Brings up the CKO application and its content providers inside the Kassa's Robolectric process,
 * so that the Kassa's calls to com.mileria.cko authorities reach real provider code. install first
 * attaches a new SkoApplication to the test application's base context and runs its onCreate. It
 * then registers the package with the shadow package manager and creates each provider in the
 * table under its authority. The providers are created after onCreate, so whatever that onCreate
 * sets up already exists when each provider starts.
 */
package com.mileria.kassa

import android.app.Application
import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import com.mileria.cko.SkoApplication
import com.mileria.cko.providers.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Installs the CKO app beside the Kassa in one Robolectric run, as the device would have it: its
 * SkoApplication created on the same process context, its package known to the package manager,
 * its 16 providers under their authorities.
 */
object CkoInstall {

    /**
     * Maps the last part of each authority to its provider class. install puts com.mileria.cko. in
     * front of every key, so "sale" is served at com.mileria.cko.sale.
     */
    private val providers = mapOf<String, Class<out ContentProvider>>(
        "verification" to AuthorizationContentProvider::class.java,
        "change_pin" to ChangePinContentProvider::class.java,
        "closeshift" to CloseShiftContentProvider::class.java,
        "deposit" to DepositContentProvider::class.java,
        "info" to InfoContentProvider::class.java,
        "moneyback" to MoneyBackContentProvider::class.java,
        "openshift" to OpenShiftContentProvider::class.java,
        "query" to QueryContentProvider::class.java,
        "refound" to RefoundContentProvider::class.java,
        "rollback" to RollBackContentProvider::class.java,
        "sale" to SaleContentProvider::class.java,
        "shiftinfo" to ShiftInfoContentProvider::class.java,
        "settings" to SkoSettingsContentProvider::class.java,
        "state" to StateContentProvider::class.java,
        "sync" to SyncContentProvider::class.java,
        "xreport" to XReportContentProvider::class.java,
    )

    fun install(): SkoApplication {
        val base: Context = RuntimeEnvironment.getApplication().baseContext
        val cko = SkoApplication()
        // Application.attach is not public, so it is called by reflection. It gives the new
        // application the Kassa's base context, so both apps read the same process context,
        // preferences and files.
        ReflectionHelpers.callInstanceMethod<Any>(Application::class.java, cko, "attach",
            ClassParameter.from(Context::class.java, base))
        cko.onCreate()
        // Registering the package lets package-manager lookups of com.mileria.cko succeed, as they
        // would with both apps installed.
        shadowOf(base.packageManager).installPackage(PackageInfo().apply { packageName = "com.mileria.cko" })
        for ((name, type) in providers) {
            val info = ProviderInfo().apply {
                authority = "com.mileria.cko.$name"
                packageName = "com.mileria.cko"
                // Exported, so the Kassa, which is another package, may query it.
                exported = true
            }
            // create registers the provider under info.authority with Robolectric's content
            // resolver and runs its onCreate.
            Robolectric.buildContentProvider(type).create(info)
        }
        return cko
    }
}
