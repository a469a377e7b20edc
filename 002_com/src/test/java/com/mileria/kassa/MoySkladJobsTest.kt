/*
 * Drives the Kassa's MoySklad flows against a local MoySkladServer. The courier flows list orders
 * by state, then confirm, cancel or deliver them, with a fiscal receipt on delivery. The retail
 * store flows open a shift, refresh the store settings, and sell and annul a product, and two
 * tests cover the offline queue and the licence refusal. Every test goes through login, which
 * resets the MoySklad statics, starts the server with the device serial and stores the mode.
 * courier() or pos() then performs the MoySklad login and settles the shift dialog. Services the
 * app starts run only when runServices is called, so every wait for data sent to MoySklad or
 * printed calls it on each poll.
 */
package com.mileria.kassa

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mileria.kassa.data.moysklad.MetaResponse
import com.mileria.kassa.domain.AppMode
import com.mileria.kassa.domain.CustomerOrderStatus
import com.mileria.kassa.domain.KassaOrdersKeeper
import com.mileria.kassa.domain.MoySklad
import com.mileria.kassa.domain.SettingsKeeper
import com.mileria.kassa.domain.SkoInfoKeeper
import com.mileria.kassa.printer.PrinterType
import com.mileria.kassa.services.MoySkladService
import com.mileria.kassa.services.PrintService
import com.mileria.kassa.ui.close_bill.CloseBillFragment
import com.mileria.kassa.ui.customer_order.CustomerOrderFragment
import com.mileria.kassa.ui.kassa.KassaFragment
import com.mileria.kassa.ui.kassa.KassaFragmentCourierAuthHandler
import com.mileria.kassa.ui.kassa.KassaFragmentRetailStoresAuthHandler
import com.mileria.kassa.ui.main.MainFragment
import com.mileria.kassa.ui.operation.OperationFragment
import com.mileria.kassa.ui.sale.SaleFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.file.Files
import stubs.licence.LicenceServer
import stubs.moysklad.MoySkladServer

/**
 * The MoySklad jobs against the MoySklad replacement (stubs.moysklad), from the state the app is in
 * once its licence was granted: the mode stored for the token's serial through SettingsKeeper, the
 * MoySklad login that follows the check (KassaFragment.serviceAuth), the shift opened by the CKO;
 * and the check itself refusing a shift in a MoySklad mode without a licence.
 */
class MoySkladJobsTest : KassaJobs() {
    /**
     * Set only by login; stopMoySklad checks isInitialized because a test that fails before login
     * never creates it.
     */
    private lateinit var ms: MoySkladServer
    /**
     * A getter, so each read constructs a new SettingsKeeper instead of holding one instance for
     * the test.
     */
    private val settings get() = SettingsKeeper()
    /**
     * The one MoySkladService instance runServices keeps between calls, so a test can see when it
     * has stopped itself; null until the app first starts that service.
     */
    private var moySkladService: ServiceController<MoySkladService>? = null

    @After
    fun stopMoySklad() {
        if (::ms.isInitialized) ms.close()
        // Only the delivery test sets this property; clearing it keeps its temp directory from
        // reaching later tests in the same JVM.
        System.clearProperty("android.device.PrinterManager.dir")
    }

    @Test
    fun courierSeesHisOrdersByState() {
        courier()
        assertEquals("Иванов П.С.", settings.cashierName)
        // The unfiltered list shows 00006 and 00007, the left button 00001 and 00002, and the
        // right button 00004, so each button gives a different group of the server's orders.
        assertEquals(listOf("00006 от 2024-05-20 10:06:00", "00007 от 2024-05-20 10:07:00"), orders())
        assertEquals(listOf("00001 от 2024-05-20 10:01:00", "00002 от 2024-05-20 10:02:00"), orders(R.id.left_action_button))
        assertEquals(listOf("00004 от 2024-05-20 10:04:00"), orders(R.id.right_action_button))
        // drop(1) removes the row's first text, the order name and date, and keeps the delivery
        // details in the order the row shows them.
        assertEquals(listOf("г. Минск, ул. Ленина, 1-15", "Смирнов Алексей", "+375291112233", "Доставка до 18:00"),
            texts(rows(R.id.list)[0]).drop(1))
    }

    @Test
    fun courierConfirmsPickUpWithShipment() {
        courier()
        orders(R.id.left_action_button)
        // open returns only once the order's positions have loaded, so the sum read next is
        // complete.
        val order = open("00001")
        assertEquals("5.56", text(R.id.order_sum))
        // Entering 1 for the second position lowers the order sum from 5.56 to 3.86, and the
        // shipment below carries 1.0 for that row.
        rows(R.id.list)[1].performLongClick()
        dialog(order, "InputMoneyDialog").apply { findViewById<EditText>(R.id.edit_sum).setText("1") }
            .findViewById<View>(R.id.ok).performClick()
        assertEquals("3.86", text(R.id.order_sum))
        confirm(order, R.id.button_ok)
        waitForScreen<MainFragment>()
        // The shipment is the demand whose externalCode holds the customer order's id; the id
        // itself is looked up by the order name first.
        val shipment = ms.find("demand", "externalCode", ms.find("customerorder", "name", "00001")["id"].asText())
        // Quantities as shipped: 2 for the untouched first position and 1 for the edited one.
        assertEquals(listOf(2.0, 1.0), shipment["positions"]["rows"].map { it["quantity"].asDouble() })
        assertEquals("Отгружен", state("00001"))
    }

    @Test
    fun courierCancelsShippedOrder() {
        courier()
        // Cancelling is the other answer of the same confirm flow, on an order from the unfiltered
        // list.
        confirm(open("00006"), R.id.button_cancel)
        waitForScreen<MainFragment>()
        assertEquals("Отменен", state("00006"))
    }

    @Test
    fun courierDeliversAndReceiptIsFiscalised() {
        courier()
        val order = open("00007")
        // the water of the order was not shipped, so it is not handed over
        assertEquals(listOf("Кофе зерновой"), rows(R.id.list).map { texts(it)[0] })
        confirm(order, R.id.button_ok)
        waitForScreen<CloseBillFragment>()
        assertEquals("Доставлен", state("00007"))
        assertEquals("23.28", text(R.id.total))
        // A fresh temp directory is set as the printer's directory through this property, and
        // printed.txt is read back from it below.
        val paper = Files.createTempDirectory("courier").toFile()
        System.setProperty("android.device.PrinterManager.dir", paper.path)
        tap(R.id.close)
        // Each poll runs the started services, so the print job the close started can run and the
        // app can return to MainFragment.
        waitFor("receipt printed") { runServices(); screen is MainFragment }
        // The sale reaches the CKO's shift counters after the screen has changed, so the sum is
        // polled rather than read once.
        waitFor("sale at the CKO") { SkoInfoKeeper.shiftInfo.sumOfSales == 23.28 }
        assertTrue(File(paper, "printed.txt").readText().let { "Кофе зерновой" in it && "23.28" in it })
    }

    @Test
    fun storeLoginOpensRetailShift() {
        pos()
        assertEquals("Петрова А.", settings.cashierName)
        // The shift is sent by MoySkladService, which runs only when runServices starts it, so the
        // wait must call it.
        waitFor("retail shift") { runServices(); ms.documents("retailshift").isNotEmpty() }
        val shift = ms.documents("retailshift")[0]
        // The shift's syncId is the id the Kassa stored as its shift id; the sale test checks the
        // demand's retailShift against the same stored id.
        assertEquals(settings.moySkladShiftId, shift["syncId"].asText())
        // The store picked at login is the first retail store the server holds.
        assertEquals(ms.documents("retailstore")[0]["id"].asText(), settings.moySkladRetailStore.id)
    }

    @Test
    fun storeSettingsRefresh() {
        pos()
        // The price type is changed on the server's own document, so only the refresh from the
        // operations screen can bring it into the settings.
        ms.documents("retailstore")[0].put("priceType", "Оптовая цена")
        tap(R.id.operations)
        waitForScreen<OperationFragment>()
        tap(R.id.update_store_button)
        // The refresh runs in the background; this toast text is what the test waits on before
        // reading the settings.
        waitFor("store updated") { ShadowToast.getTextOfLatestToast() == "Настройки торговой точки обновлены успешно!" }
        assertEquals("Оптовая цена", settings.moySkladRetailStore.priceType)
    }

    @Test
    fun syncedProductSoldAndAnnulledAtMoySklad() {
        pos()
        tap(R.id.operations)
        waitForScreen<OperationFragment>()
        tap(R.id.update_products_button)
        // The products must be loaded from MoySklad first; the goods dialog below lists them.
        waitFor("products") { ShadowToast.getTextOfLatestToast() == "Товары успешно загружены!" }
        activity.openAddScreen()
        val sale = waitForScreen<SaleFragment>()
        // This button opens the goods_cash dialog on the sale screen.
        tap(R.id.btn_precet)
        // the bag has no price and the store allows no price of one's own
        val goods = rows(R.id.recycle, dialog(sale, "goods_cash"))
        // Each row gives its name and price; the list comes sorted by name, with three products.
        assertEquals(listOf(listOf("Вода 0,5 л", "0.95"), listOf("Кофе зерновой", "24.50"), listOf("Хлеб ржаной", "1.50")),
            goods.map { texts(it) })
        goods[1].performClick()
        // Lets the click's handlers run before the name field is read.
        idle()
        assertEquals("Кофе зерновой", (sale.requireView().findViewById<EditText>(R.id.name)).text.toString())
        tap(R.id.add_to_bill)
        waitForScreen<MainFragment>()
        tap(R.id.right_action_button)
        waitForScreen<CloseBillFragment>()
        tap(R.id.close)
        waitFor("retail demand") { runServices(); ms.documents("retaildemand").isNotEmpty() }
        val demand = ms.documents("retaildemand")[0]
        val coffee = ms.find("product", "name", "Кофе зерновой")["id"].asText()
        // The position names the product by its full href under /api/posap/1.0 on this server; the
        // product id is looked up by name.
        assertEquals(ms.url() + "/api/posap/1.0/entity/product/$coffee", demand["positions"][0]["assortment"]["meta"]["href"].asText())
        // Sums are in kopecks: 24.50 is sent as 2450, both as the total and as the cash part.
        assertEquals(listOf(2450L, 2450L), listOf(demand["sum"].asLong(), demand["cashSum"].asLong()))
        // The shift is identified by the last path segment of the demand's retailShift href.
        assertEquals(settings.moySkladShiftId, demand["retailShift"]["meta"]["href"].asText().substringAfterLast('/'))
        // annulled: a return of that demand
        tap(R.id.operations)
        val operation = waitForScreen<OperationFragment>()
        tap(R.id.cancel_button)
        // The number entered is the demand's name, which ties the annulment to that demand.
        dialog(operation, "InputCheckNumberDialog").apply { findViewById<EditText>(R.id.edit_text).setText(demand["name"].asText()) }
            .findViewById<View>(R.id.ok).performClick()
        waitFor("retail return") { runServices(); ms.documents("retailsalesreturn").isNotEmpty() }
        // The return points at the very demand, compared by its whole meta object.
        assertEquals(demand["meta"], ms.documents("retailsalesreturn")[0]["demand"]["meta"])
    }

    @Test
    fun queueIsSentInOrderAndKeptWhileMoySkladIsDown() {
        // open = false returns while the shift_open dialog is still up, so a sum can be typed.
        val kassa = pos(open = false)
        // Closing the server before the deposit leaves every request the shift causes unsent.
        ms.close()
        dialog(kassa, "shift_open").apply { findViewById<EditText>(R.id.edit_sum).setText("10") }
            .findViewById<View>(R.id.ok).performClick()
        waitFor("deposit printed") { runServices(); screen is MainFragment }
        // The wait ends when the service has stopped itself, read from its shadow, instead of
        // after a fixed time.
        waitFor("queue stopped") { runServices(); moySkladService?.let { shadowOf(it.get()).isStoppedBySelf } == true }
        // Both requests stay queued in the order they were made, the shift opening before the
        // cash-in; substringAfter("1.0") keeps only the path after the API version.
        assertEquals(listOf("/rpc/openshift", "/entity/retaildrawercashin"), queue().map { it.url.substringAfter("1.0") })
        ms.reopen()
        tap(R.id.operations)
        waitForScreen<OperationFragment>()
        // The trip to the operations screen and back, with the server up again, is followed by the
        // queue emptying once the services run.
        tap(R.id.back)
        waitFor("queue sent") { runServices(); queue().isEmpty() }
        // The 10 entered while the server was down arrives as 1000 kopecks.
        assertEquals(1000L, ms.documents("retaildrawercashin")[0]["sum"].asLong())
    }

    @Test
    fun cashInIsSentInWholeKopecks() {
        val kassa = pos(open = false)
        // 0.29 × 100 as a double is 28.999999999999996, so truncating would send 28; the assertion
        // below requires 29.
        dialog(kassa, "shift_open").apply { findViewById<EditText>(R.id.edit_sum).setText("0.29") }
            .findViewById<View>(R.id.ok).performClick()
        waitFor("cash in") { runServices(); ms.documents("retaildrawercashin").isNotEmpty() }
        assertEquals(29L, ms.documents("retaildrawercashin")[0]["sum"].asLong())
    }

    @Test
    fun shiftInMoySkladModeStaysClosedWhenLicenceIsRefused() {
        // Only the mode is set here; no MoySklad login follows, since the check is meant to refuse
        // before it.
        val kassa = login(AppMode.POS_MOY_SKLAD)
        // use closes the vendor server when the block ends.
        LicenceServer.start().use { vendor ->
            settings.vendorServerUrl = vendor.url()
            tap(R.id.btn_operation)
            waitFor("licence refused") { ShadowToast.getTextOfLatestToast() == "Для режима POS (\"Мой Склад\") необходима лицензия!" }
            // The only call to the vendor is the blacklist lookup for this UNP and serial,
            // answered with 204.
            assertEquals(listOf("GET /blacklist/${SkoInfoKeeper.unp}/${SkoInfoKeeper.deviceSerialNumber} 204"), vendor.requests)
        }
        // Gives any late dialog time to appear before the test asserts that none did.
        idle(500)
        assertEquals(null, kassa.childFragmentManager.findFragmentByTag("auth_dialog"))
        assertEquals(3, MileRiaApplication.appState)
        // No shift ever reached the server.
        assertTrue(ms.documents("retailshift").isEmpty())
    }

    // ---- the state behind the licence check -------------------------------------------------------

    /** PIN login to the Kassa screen (shift closed); the app put in [mode] as a granted licence leaves it. */
    private fun login(mode: AppMode): KassaFragment {
        enterPin()
        val kassa = waitForScreen<KassaFragment>()
        // MoySklad keeps caches for the process: they start afresh, as in the new process a device would run
        // (Robolectric keeps statics from test to test).
        ReflectionHelpers.setStaticField(MoySklad::class.java, "customerOrdedAttributes", mutableListOf<Any>())
        ReflectionHelpers.setStaticField(MoySklad::class.java, "customerOrdedMetadata", MetaResponse())
        // Another static, reset for the same reason: each test starts from SHIPPED.
        MileRiaApplication.customerOrderStatus = CustomerOrderStatus.SHIPPED
        // Clears the bill a previous test may have left in the shared order keeper.
        KassaOrdersKeeper.currentOrder.clearBill()
        // The server is started with the device serial, the same serial the app mode is stored
        // under below.
        ms = MoySkladServer.start(SkoInfoKeeper.deviceSerialNumber)
        settings.moySkladUrl = ms.url()
        settings.setAppMode(mode, SkoInfoKeeper.deviceSerialNumber)
        settings.printerType = PrinterType.APOLLO_i9100_INT
        // Called after the printer type is stored, so it takes up the type set on the line above.
        PrintService.setPrinter()
        return kassa
    }

    /** The courier's MoySklad login (what follows the licence check), the shift opened, the order list. */
    private fun courier() {
        val kassa = login(AppMode.COURIER_MOY_SKLAD)
        // Called directly with the handler the Kassa screen uses, which skips the licence check
        // and starts with the MoySklad login.
        MoySklad.authCourier(activity, "courier@romashka", "c0urier", KassaFragmentCourierAuthHandler(kassa))
        // Accepts the shift_open dialog with whatever sum it shows by default.
        dialog(kassa, "shift_open").findViewById<View>(R.id.ok).performClick()
        waitForScreen<MainFragment>()
        // The orders load in the background after the main screen appears.
        waitFor("orders") { rows(R.id.list).isNotEmpty() }
    }

    /** The retail store's login (what follows the licence check), then the shift opened. */
    private fun pos(open: Boolean = true): KassaFragment {
        val kassa = login(AppMode.POS_MOY_SKLAD)
        // The retail counterpart of courier(): the store login with the Kassa screen's handler,
        // then the shift dialog.
        MoySklad.authRetailStores(activity, "cashier@romashka", "kassa1", KassaFragmentRetailStoresAuthHandler(kassa))
        val dialog = dialog(kassa, "shift_open")
        if (open) {
            dialog.findViewById<View>(R.id.ok).performClick()
            waitForScreen<MainFragment>()
        }
        return kassa
    }

    // ---- screens ---------------------------------------------------------------------------------

    /** Runs what the app started, as the system would: one MoySkladService until it stops itself, prints. */
    private fun runServices() {
        // The shadow application records each startService intent; nextStartedService hands them
        // out one at a time and gives null when none remain.
        val app = shadowOf(activity.application)
        while (true) {
            val intent = app.nextStartedService ?: return
            if (intent.component?.className == PrintService::class.java.name) {
                // Each print intent gets a new PrintService that runs one command.
                Robolectric.buildService(PrintService::class.java, intent).create().startCommand(0, 1)
            }
            if (intent.component?.className != MoySkladService::class.java.name) continue
            // A MoySkladService that is still running is reused; one that stopped itself is
            // destroyed and replaced, as Android would create a new instance.
            val running = moySkladService?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            if (running == null) moySkladService?.destroy()
            (running ?: Robolectric.buildService(MoySkladService::class.java, intent).create()
                .also { moySkladService = it }).startCommand(0, 1)
        }
    }

    /**
     * Reads every row the app has queued for MoySklad from its database, blocking the test thread
     * until they are read.
     */
    private fun queue() = runBlocking(Dispatchers.IO) { MileRiaApplication.instance.database.moySkladDao().getAll() }

    /** The list shown after tapping [button] (none: as it is). */
    private fun orders(button: Int = 0): List<String> {
        val main = screen as MainFragment
        if (button != 0) {
            tap(button)
            // The list is loading while uiLocked is true.
            waitFor("orders loaded") { !main.uiLocked }
        }
        return rows(R.id.list).map { texts(it)[0] }
    }

    private fun open(name: String): CustomerOrderFragment {
        // first throws when no row starts with the name, failing the test there.
        rows(R.id.list).first { texts(it)[0].startsWith(name) }.performClick()
        val order = waitForScreen<CustomerOrderFragment>()
        waitFor("positions") { order.adapter.items.isNotEmpty() }
        return order
    }

    /** Taps the button and says yes to its question. */
    private fun confirm(fragment: Fragment, button: Int) {
        tap(button)
        dialog(fragment, "question_dialog").findViewById<View>(R.id.ok).performClick()
    }

    private fun state(order: String): String {
        // The order's state is a meta href whose last segment is the state's id, which is then
        // resolved to its name.
        val href = ms.find("customerorder", "name", order)["state"]["meta"]["href"].asText()
        return ms.entity("state", href.substringAfterLast('/'))["name"].asText()
    }

    private fun dialog(fragment: Fragment, tag: String): View {
        // The safe cast gives null while the fragment is missing, so the wait covers both the
        // fragment and its Dialog being created.
        waitFor("dialog $tag") { (fragment.childFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog != null }
        return (fragment.childFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!.window!!.decorView
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The rows a RecyclerView shows, laid out as on a 480×800 screen. */
    private fun rows(id: Int, root: View = activity.window.decorView): List<View> {
        // Measuring and laying out at 480×800 makes the RecyclerView create views for the rows
        // that fit; rows below that height are not returned.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val list = root.findViewById<RecyclerView>(id)
        // childCount counts the views laid out, not the adapter's items.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Depth-first, skipping invisible or gone views and their children and dropping blank texts,
     * so index 0 is the first visible text of a row.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
