package com.mileria.kassa

import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.mileria.cko.managers.SkoManager
import com.mileria.cko.services.ForegroundService
import com.mileria.cko.settings.SkoPreferenceKeeper
import com.mileria.kassa.domain.SettingsKeeper
import com.mileria.kassa.printer.PrinterType
import com.mileria.kassa.services.PrintService
import com.mileria.kassa.ui.kassa.KassaFragment
import com.mileria.kassa.ui.main.MainFragment
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.licence.LicenceServer

/**
 * The shift and cash jobs: the licence/blacklist replacement behind the vendor_server_url setting,
 * the UBX built-in printer chosen in the settings (its stand-in writes printed.txt).
 */
abstract class ShiftJobs : KassaJobs() {
    /**
     * A fresh folder for each test, so printed.txt starts absent and a printout never carries over
     * from an earlier test.
     */
    @get:Rule
    val paper = TemporaryFolder()
    protected lateinit var vendor: LicenceServer

    @Before
    fun vendorAndPrinter() {
        // Started before any screen reads vendorServerUrl, so the Kassa uses this server for the
        // whole test.
        vendor = LicenceServer.start()
        SettingsKeeper().vendorServerUrl = vendor.url()
        // printed.txt is written under this directory, which is where printed reads it.
        System.setProperty("android.device.PrinterManager.dir", paper.root.path)
        SettingsKeeper().printerType = PrinterType.APOLLO_i9100_INT
        PrintService.setPrinter()
        // the CKO's own service start, which no job here waits for
        while (shadowOf(activity.application).nextStartedService != null) continue
    }

    @After
    fun stopVendor() = vendor.close()

    /**
     * Empty while nothing has been printed yet, so print() can take a length before the first job.
     */
    protected val printed: String get() = File(paper.root, "printed.txt").takeIf { it.exists() }?.readText() ?: ""

    /** Runs the print jobs the screen has started and returns what came out on paper. */
    protected fun print(): String {
        // Only the text added after this point is returned, so earlier printouts in the same test
        // are left out.
        val before = printed.length
        // Waits until PrintService is the next started service, which runPrintJobs then runs.
        waitFor("a print job") { shadowOf(activity.application).peekNextStartedService()?.component?.className == PrintService::class.java.name }
        runPrintJobs()
        waitFor("the printout") { printed.length > before }
        // The printout may still be growing when it first gets longer; the pause lets it settle
        // before it is cut.
        idle(300)
        return printed.substring(before)
    }

    /** The view of the dialog the current screen shows under this tag. */
    protected fun dialog(tag: String): View {
        // The fragment can exist before its dialog shows, so this waits for isShowing; the !!
        // calls below rely on it.
        waitFor("dialog $tag") { (screen?.childFragmentManager?.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        return (screen!!.childFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!.window!!.decorView
    }

    /**
     * Reads from the front window by default; pass a dialog's view to read inside that dialog.
     */
    protected fun text(id: Int, root: View = front.window.decorView) = root.findViewById<TextView>(id).text.toString()

    /** Types a sum into the money dialog under this tag and confirms it. */
    protected fun enterSum(tag: String, sum: String) {
        val view = dialog(tag)
        view.findViewById<EditText>(R.id.edit_sum).setText(sum)
        tap(R.id.ok, view)
    }

    /** The message the screen shows from the CKO. */
    protected fun skoMessage() = text(R.id.question, dialog("sko_message"))

    /** What a CKO provider answers now (as the Kassa asks it). */
    protected fun cko(path: String): JSONObject =
        activity.contentResolver.query(Uri.parse("content://com.mileria.cko.$path"), null, null, null, null)!!.use {
            // The provider answers with one row whose column 1 holds the JSON.
            it.moveToFirst()
            JSONObject(it.getString(1))
        }

    /** PIN → Kassa screen (closed shift) → open the shift with this deposit → main screen → Kassa screen. */
    protected fun openShift(sum: String): String {
        enterPin()
        waitForScreen<KassaFragment>()
        tap(R.id.btn_operation)
        enterSum("shift_open", sum)
        // A zero deposit prints nothing, so print() is skipped or it would wait for a printout
        // that never comes. A sum that is not a number throws NumberFormatException.
        val paper = if (sum.toDouble() > 0) print() else ""
        waitForScreen<MainFragment>()
        tap(R.id.kassa)
        waitForScreen<KassaFragment>()
        idle(300)
        return paper
    }

    /** Runs a loop of the CKO's ForegroundService (its background work on a device) until it first rests, then ends it. */
    protected fun ckoLoop(loop: String) {
        val service = Robolectric.buildService(ForegroundService::class.java).create().get()
        // The named method is a private no-argument method of ForegroundService that returns the
        // loop's Runnable.
        val runnable = ForegroundService::class.java.getDeclaredMethod(loop).apply { isAccessible = true }.invoke(service) as Runnable
        val thread = Thread(runnable).apply { start() }
        // The loop counts as resting once its thread is inside a method whose name ends in
        // "AndSleep".
        waitFor(loop, 30) { thread.stackTrace.any { it.methodName.endsWith("AndSleep") } }
        thread.interrupt()
        // Interrupting ends the sleep; the join is bounded to 10 s so a loop that keeps running
        // cannot hang the test.
        thread.join(10_000)
    }

    /** The revocation lists the CKO fetches from its start; every later connection to the server needs them. */
    protected fun fetchCrls() {
        // Shared state that an earlier test may have left set, so it is cleared before the loop
        // starts.
        SkoManager.revocationInProgress = false
        ckoLoop("createRevocationService")
        // the download starts 3 s later on the main looper
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Both lists count as fetched once their stored number is no longer 0.
        waitFor("the revocation lists", 30) { listOf("root", "put").all { SkoPreferenceKeeper.readSosNumber(it) != 0L } }
    }
}
