package com.mileria.kassa

import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.mileria.kassa.db.entity.JournalItem
import com.mileria.kassa.domain.KassaOrdersKeeper
import com.mileria.kassa.domain.SettingsKeeper
import com.mileria.kassa.domain.SkoInfoKeeper
import com.mileria.kassa.printer.PrinterType
import com.mileria.kassa.services.PrintService
import com.mileria.kassa.ui.close_bill.CloseBillFragment
import com.mileria.kassa.ui.main.MainFragment
import com.mileria.kassa.ui.operation.OperationFragment
import com.mileria.kassa.ui.sale.SaleFragment
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder

/**
 * The cashier's till for the sale and bill jobs: the shift opened at the CKO, the built-in UBX printer
 * chosen in the settings (its stand-in writes printed.txt), bills typed on the sale screen.
 */
abstract class BillJobs : KassaJobs() {

    /**
     * JUnit reads rules from public members; the annotation goes on the getter because the Kotlin
     * backing field is private.
     */
    @get:Rule
    val paper = TemporaryFolder()

    /**
     * A new SettingsKeeper on every read.
     */
    protected val settings get() = SettingsKeeper()

    @Before
    fun till() {
        // A new process: the bill and the sale state start as the app declares them.
        KassaOrdersKeeper.currentOrder.clearBill()
        MileRiaApplication.appState = 1
        SkoInfoKeeper.shiftInfo.apply { sumOfMoney = 0.0; sumOfSales = 0.0; sumOfReturns = 0.0; sumOfDeposit = 0.0; sumOfWithdraws = 0.0 }
        System.setProperty("android.device.PrinterManager.dir", paper.root.path)
        System.clearProperty("android.device.PrinterManager.paper")
        settings.printerType = PrinterType.APOLLO_i9100_INT
        PrintService.setPrinter()
    }

    /**
     * Empty while printed.txt is missing; each read loads the whole file again.
     */
    protected val printed: String get() = File(paper.root, "printed.txt").let { if (it.exists()) it.readText() else "" }

    /** A CKO provider call as the Kassa's SkoManager makes it; the JSON of its description. */
    protected fun cko(path: String, projection: Array<String>? = null): JSONObject =
        activity.contentResolver.query(Uri.parse("content://com.mileria.cko.$path"), projection, null, null, null)!!.use {
            it.moveToFirst()
            // Column 0 holds a code and column 1 a text; the call fails, with that text as the
            // message, when the code is 101.
            assertNotEquals(it.getString(1), 101, it.getInt(0))
            JSONObject(it.getString(1).ifEmpty { "{}" })
        }

    /**
     * Only the first entry of counters; a missing or empty array throws JSONException.
     */
    protected fun counters(): JSONObject = cko("xreport/refound/").getJSONArray("counters").getJSONObject(0)

    /** Opens the shift at the CKO (with cash put in), then logs in: the Kassa lands on the sale screen. */
    protected fun openShift(deposit: String? = null) {
        cko("verification/pin/$PIN")
        cko("openshift/refound/0")
        // Runs only when a deposit amount is given, after the shift is opened.
        deposit?.let { cko("deposit/refound/$it", arrayOf("Кассир")) }
        enterPin()
        waitForScreen<SaleFragment>()
    }

    protected fun keys(text: String) = text.forEach {
        // Only digits and '.' map to keys; any other character indexes outside 0..9 and throws.
        tap(if (it == '.') R.id.key_dot else listOf(R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4,
            R.id.num_5, R.id.num_6, R.id.num_7, R.id.num_8, R.id.num_9)[it - '0'])
    }

    protected fun type(id: Int, text: String, root: View = front.window.decorView) =
        root.findViewById<EditText>(id).setText(text)

    protected fun text(id: Int, root: View = front.window.decorView): String =
        root.findViewById<TextView>(id).text.toString()

    /** One bill line on the sale screen: its name, the price on the keypad, the quantity after the К key. */
    protected fun line(name: String, price: String, count: String? = null) {
        if (screen is MainFragment) tap(R.id.left_action_button)
        waitForScreen<SaleFragment>()
        type(R.id.name, name)
        keys(price)
        count?.let { tap(R.id.key_count); keys(it) }
        tap(R.id.add_to_bill)
        waitForScreen<MainFragment>()
    }

    /** The row of the bill list at position. */
    protected fun row(position: Int, list: RecyclerView = activity.findViewById(R.id.list)): View {
        // scrollToPosition only requests a layout; measuring and laying out here creates the
        // holder, which the !! below needs.
        list.scrollToPosition(position)
        list.measure(exactly(list.width), exactly(list.height)) // the frame that lays the list out
        list.layout(list.left, list.top, list.right, list.bottom)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

    /** The shown dialog of the current screen under tag, as its root view. */
    protected fun dialog(tag: String): View {
        var view: View? = null
        waitFor("dialog $tag") {
            view = (screen?.childFragmentManager?.findFragmentByTag(tag) as? DialogFragment)?.dialog
                ?.takeIf { it.isShowing }?.window?.decorView
            view != null
        }
        return view!!
    }

    /** Opens the close screen, enters what the buyer pays besides the cash field's own amount. */
    protected fun closeScreen(cash: String? = null, other: String? = null): CloseBillFragment {
        tap(R.id.right_action_button)
        val close = waitForScreen<CloseBillFragment>()
        other?.let { type(R.id.otherSum, it) }
        cash?.let { type(R.id.cash, it) }
        return close
    }

    /** Taps "Закрыть чек" and waits for the receipt: the bill is cleared and the main screen is back. */
    protected fun close() {
        tap(R.id.close)
        printedThen<MainFragment>()
    }

    protected inline fun <reified T> printedThen() = waitFor("the print, then ${T::class.simpleName}") {
        // Print jobs run on every poll, so a queued receipt is processed before the screen check.
        runPrintJobs()
        screen is T
    }

    protected fun operations(): OperationFragment {
        tap(R.id.operations)
        return waitForScreen()
    }

    /** The Kassa's journal of documents (a database read, off the main thread as Room wants). */
    protected fun journal(): List<JournalItem> = io { MileRiaApplication.instance.database.journalDao().getAll() }

    /**
     * get blocks the caller until block finishes and rethrows its failure wrapped in
     * ExecutionException.
     */
    protected fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()
}
