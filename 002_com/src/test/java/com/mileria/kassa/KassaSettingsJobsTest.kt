/*
 * Exercises the Settings screen that a cashier reaches from the Kassa screen after the PIN. back()
 * saves the screen, and the test then checks the saved values through SettingsKeeper, the CKO's
 * cashier name and a restore from the YAML config file. Local licence, Cashew and update servers
 * are started inside the tests, and their URLs are written into SettingsKeeper before the screen
 * reads them. Device make, SDK level, bonded Bluetooth devices and activity results are arranged
 * through Robolectric shadows and reflection. A system property is switched before each test and
 * put back after it, so a spinner reports each selection once.
 */
package com.mileria.kassa

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.security.KeyChain
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.mileria.cko.settings.SkoPreferenceKeeper
import com.mileria.kassa.db.entity.GoodsCash
import com.mileria.kassa.domain.AppMode
import com.mileria.kassa.domain.AppUpdater
import com.mileria.kassa.domain.CardPaymentType
import com.mileria.kassa.domain.Cashew
import com.mileria.kassa.domain.SettingsKeeper
import com.mileria.kassa.domain.SkoInfoKeeper
import com.mileria.kassa.printer.DriverBaby280
import com.mileria.kassa.printer.DriverNextGo
import com.mileria.kassa.printer.DriverSunmiP2
import com.mileria.kassa.printer.DriverUBXi9100
import com.mileria.kassa.printer.PrinterType
import com.mileria.kassa.printer.baby280.DeviceConnFactoryManager
import com.mileria.kassa.services.PrintService
import com.mileria.kassa.ui.dialogs.InputDialog
import com.mileria.kassa.ui.kassa.KassaFragment
import com.mileria.kassa.ui.printer.BluetoothDeviceList
import com.mileria.kassa.ui.settings.SettingsFragment
import com.tiper.MaterialSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.json.JSONObject
import stubs.cashew.CashewServer
import stubs.installer.InstallerSession
import stubs.licence.LicenceServer
import stubs.update.UpdateServer
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Duration
import kotlin.concurrent.thread

/** The Settings jobs, from the Kassa screen a cashier reaches after the PIN. */
class KassaSettingsJobsTest : KassaJobs() {

    // Robolectric's ShadowAbsSpinner reports setSelection at once, and the platform Spinner again after
    // layout; its switch robolectric.useRealSpinnerSelection leaves the platform's one report.
    private val spinnerSwitch: String? = System.getProperty(REAL_SPINNER)

    /**
     * Set before each test so that pick() fires the spinner's selection listener once.
     */
    @Before
    fun realSpinners() { System.setProperty(REAL_SPINNER, "true") }

    @After
    fun shadowSpinners() {
        // Puts back the value the property had when this instance was created, or removes the
        // property if it had none.
        if (spinnerSwitch == null) System.clearProperty(REAL_SPINNER) else System.setProperty(REAL_SPINNER, spinnerSwitch)
    }

    private val keeper get() = SettingsKeeper()
    private val toast get() = ShadowToast.getTextOfLatestToast()

    /**
     * Enters the PIN only when the Kassa screen is not already shown, so it can be called again
     * after back(). The final idle lets the fragment finish its setup before any field is typed.
     */
    private fun openSettings(): SettingsFragment {
        if (screen !is KassaFragment) enterPin()
        waitForScreen<KassaFragment>()
        tap(R.id.btn_settings)
        return waitForScreen<SettingsFragment>().also { idle() }
    }

    private fun <T : View> v(id: Int): T = activity.findViewById(id)

    /** Clears the field, then types the text key by key (each key passes the field's filters). */
    private fun type(id: Int, text: String, root: View = activity.window.decorView) =
        root.findViewById<EditText>(id).text.run { clear(); text.forEach { append(it.toString()) } }

    /**
     * The selection goes through the spinner's own listener. idle then runs the posted report and
     * whatever the screen does with it, such as dialogs, toasts or creating a driver.
     */
    private fun pick(id: Int, position: Int) {
        v<MaterialSpinner>(id).setSelection(position)
        idle()
    }

    /** Back saves the screen (and the config file) and leaves it after the toast's delay. */
    private fun back() {
        tap(R.id.back)
        // Three seconds of main-looper time covers the toast's delay before the screen is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        idle()
    }

    /**
     * Writes MileRiaMobile.yaml to the app's external files directory, which back() and
     * restoreFromFile read; trimIndent strips the raw string's margin.
     */
    private fun yaml(text: String) =
        File(activity.getExternalFilesDir(null), "MileRiaMobile.yaml").writeText(text.trimIndent())

    /**
     * Runs the block on a new thread and joins it, so database calls are made off the main thread.
     * The result is read only after the join.
     */
    private fun <T> io(block: () -> T): T {
        var result: T? = null
        thread { result = block() }.join()
        @Suppress("UNCHECKED_CAST") return result as T
    }

    /**
     * Reads PrintService's static printer field by reflection, to see which driver a printer
     * choice created; the field is null when no driver was made.
     */
    private val driver get() = ReflectionHelpers.getStaticField<Any?>(PrintService::class.java, "printer")

    @Test
    fun generalSettings() {
        val goods = MileRiaApplication.instance.database.goodsCashDao()
        // A cached good, so that saving a cache size of 0 can be seen to empty the cache.
        io { goods.save(GoodsCash("Хлеб", 1.5)) }
        openSettings()
        type(R.id.edit_person_name, "Иванова Анна Сергеевна")
        type(R.id.edit_bill_header, "ООО Ромашка")
        type(R.id.edit_bill_footer, "Спасибо за покупку!")
        // The field's filter refuses any key that takes the value out of range: 2 and 25 pass, but
        // 250 does not, which leaves 25.
        type(R.id.goods_cash_size, "250")
        assertEquals("25", v<EditText>(R.id.goods_cash_size).text.toString()) // 0..200
        type(R.id.goods_cash_size, "0")
        // Only digits pass the filter, so the minus sign and the x are dropped, leaving 1250.
        type(R.id.max_goods_price, "-12x50")
        assertEquals("1250", v<EditText>(R.id.max_goods_price).text.toString())
        val boxes = mapOf<Int, () -> Boolean>(
            R.id.create_money_order_on_close_shift to { keeper.createMoneyOrderOnCloseShift },
            R.id.enable_card_edit to { keeper.enableCardSumEdit },
            R.id.enable_cash_edit to { keeper.enableCashSumEdit },
            R.id.enable_other_edit to { keeper.enableOtherSumEdit },
            R.id.enable_kassa_order_type to { keeper.enableKassaOrderType },
            R.id.check_email to { keeper.checkEmail },
            R.id.external_check to { keeper.externalCheck },
            R.id.goods_check_allways to { keeper.goodsCheckAllwaysPrint },
            R.id.paper_check_allways to { keeper.paperCheckAllways },
            R.id.allways_print_quantity to { keeper.allwaysPrintQuantity },
            R.id.auto_close_cheque to { keeper.autoCloseCheque })
        // Records each box's stored value before the taps. After one tap on each box and a save,
        // every stored value must be the opposite.
        val before = boxes.mapValues { it.value() }
        boxes.keys.forEach { tap(it) }
        back()

        waitForScreen<KassaFragment>()
        // The resource entry name identifies the failing box in the assert message.
        boxes.forEach { (id, read) -> assertEquals(activity.resources.getResourceEntryName(id), !before[id]!!, read()) }
        assertEquals("Иванова Анна Сер", keeper.cashierName) // 16 characters
        assertEquals("Иванова Анна Сер", SkoPreferenceKeeper.settings.worker) // the CKO's cashier
        assertEquals("ООО Ромашка" to "Спасибо за покупку!", keeper.billHeader to keeper.billFooter)
        assertEquals(0 to 1250, keeper.goodsCashSize to keeper.maxGoodsPrice)
        // The cache is cleared asynchronously after the save, so its count is polled.
        waitFor("goods cache cleared") { io { goods.count() } == 0 }

        openSettings()
        // Reopening the screen loads the saved values back into the fields and boxes.
        assertEquals("Иванова Анна Сер", v<EditText>(R.id.edit_person_name).text.toString())
        assertEquals("1250", v<EditText>(R.id.max_goods_price).text.toString())
        boxes.keys.forEach { assertEquals(!before[it]!!, v<CheckBox>(it).isChecked) }
    }

    @Test
    fun configRestore() {
        openSettings()
        // Boolean values are read in either case, as FALSE shows. The header keeps everything
        // after its first colon, including the quotes and the second colon. The comment line is
        // skipped.
        yaml("""
            # MileRia Mobile
            Cashier: Петрова Ольга
            Header: ООО "Ромашка": магазин 1
            Footer: Ждём вас снова
            PaperCheckAllwaysPrint: FALSE
            AutoCloseCheck: true
            EnableCashSum: false
            MaxGoodsPrice: 500
            GoodsCashSize: 50
        """)
        // Leaving the screen restores from the file, so its values replace the ones shown on the
        // screen.
        back()
        assertEquals("Конфигурация восстановлена успешно!", toast)
        waitForScreen<KassaFragment>()
        assertEquals("Петрова Ольга", SkoPreferenceKeeper.settings.worker)
        assertEquals("ООО \"Ромашка\": магазин 1" to "Ждём вас снова", keeper.billHeader to keeper.billFooter)
        assertEquals(listOf(false, true, false), listOf(keeper.paperCheckAllways, keeper.autoCloseCheque, keeper.enableCashSumEdit))
        assertEquals(500 to 50, keeper.maxGoodsPrice to keeper.goodsCashSize)
    }

    @Test
    fun configRestoreRules() {
        // Calls restoreFromFile directly and returns its message; each call overwrites the same
        // single file.
        val restore = { text: String -> yaml(text); keeper.restoreFromFile(activity) }
        val err = "Ошибка загрузки конфигурационного файла"
        assertEquals("", keeper.restoreFromFile(activity)) // no file
        // the card payment key is read with a Latin "C" as well as with the code's Cyrillic one
        assertEquals("Конфигурация восстановлена успешно!", restore("Header: A\nCardPaymentType: 1"))
        assertEquals("A" to CardPaymentType.ZPOS, keeper.billHeader to keeper.cardPaymentType)
        // Only 1 is accepted as a card type here. The message names the key with the code's
        // Cyrillic С.
        assertEquals("$err: недопустимое значение параметра \u0421ardPaymentType", restore("\u0421ardPaymentType: 2"))
        // A boolean key takes only true or false, so yes is an invalid value.
        assertEquals("$err: недопустимое значение параметра AutoCloseDay", restore("AutoCloseDay: yes"))
        // A negative cache size is refused.
        assertEquals("$err: недопустимое значение параметра GoodsCashSize", restore("GoodsCashSize: -1"))
        // A key with no value is a format error, and the message quotes the line.
        assertEquals("$err: неверный формат строки!\nFooter:", restore("Footer:"))
        // A file holding only comments is refused as having no data.
        assertEquals("$err: отсутствуют данные!", restore("# only a comment"))
    }

    @Test
    fun appMode() {
        val licences = LicenceServer.start()
        try {
            // The licence requests go to this local server, which has no licence for the device
            // and answers 404.
            keeper.vendorServerUrl = licences.url()
            val settings = openSettings()
            // Types into the key dialog that a mode choice opens, then presses OK or Cancel on it.
            val key = { ok: Boolean, text: String ->
                val dialog = settings.childFragmentManager.findFragmentByTag("InputCheckNumberDialog") as InputDialog
                val root = dialog.dialog!!.window!!.decorView
                type(R.id.edit_text, text, root)
                tap(if (ok) R.id.ok else R.id.cancel, root)
            }
            pick(R.id.appmode_spinner, AppMode.COURIER_MOY_SKLAD.ordinal)
            // Cancelling the key dialog keeps the basic mode and shows the licence toast.
            key(false, "")
            assertEquals("Для выбранного режима необходима лицензия!\nЗапуск в базовом режиме", toast)

            pick(R.id.appmode_spinner, AppMode.POS_MOY_SKLAD.ordinal)
            // The key is saved before the check. The server's 404 shows Лицензия не найдена and
            // leaves the mode at KASSA.
            key(true, "POS-KEY-1")
            waitFor("licence refused") { toast == "Лицензия не найдена" }
            assertEquals(listOf("GET /lic/PosMoySklad/${SkoInfoKeeper.deviceSerialNumber} 404"), licences.requests)
            assertEquals("POS-KEY-1", keeper.getLicense("PosMoySklad"))
            assertEquals(AppMode.KASSA, MileRiaApplication.appMode)

            licences.close() // no server: refused too
            pick(R.id.appmode_spinner, AppMode.COURIER_MOY_SKLAD.ordinal)
            key(true, "COURIER-KEY")
            waitFor("no licence server") { toast == "Сервер не отвечает" }

            // After all three refusals, the mode, the spinner and the enabled cashier field are
            // all back at the basic mode.
            assertEquals(AppMode.KASSA, MileRiaApplication.appMode)
            assertEquals(AppMode.KASSA.ordinal, v<MaterialSpinner>(R.id.appmode_spinner).selectedItemPosition)
            assertTrue(v<EditText>(R.id.edit_person_name).isEnabled)
            back()
            assertEquals("Касса (базовый функционал)", waitForScreen<KassaFragment>().requireView()
                .findViewById<TextView>(R.id.appmode_label).text.toString())
        } finally {
            licences.close()
        }
    }

    @Test
    fun printerSelection() {
        openSettings()
        pick(R.id.printer_spinner, PrinterType.SUNMI_INT.ordinal) // this phone has no built-in printer
        assertEquals("Принтер SUNMI internal не совместим с данным устройством!", toast)
        // The refused choice stores UNDEFINED and creates no driver.
        assertEquals(PrinterType.UNDEFINED, keeper.printerType)
        assertNull(driver)
        for ((device, type, driverClass) in listOf(
            Triple("UBX i9100", PrinterType.APOLLO_i9100_INT, DriverUBXi9100::class.java),
            Triple("XGD N5", PrinterType.DORVOVAN_INT, DriverNextGo::class.java),
            Triple("SUNMI V2", PrinterType.SUNMI_INT, DriverSunmiP2::class.java))) {
            // The manufacturer is the first word and the model the rest. On each such device its
            // own built-in printer is accepted and the matching driver is created.
            ShadowBuild.setManufacturer(device.substringBefore(' '))
            ShadowBuild.setModel(device.substringAfter(' '))
            pick(R.id.printer_spinner, type.ordinal)
            assertEquals(type, keeper.printerType)
            assertTrue(driverClass.isInstance(driver))
        }

        // Baby280 on Bluetooth: the list of bonded devices, one picked
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Two bonded devices, only one of them the printer, so the list is seen to show every
        // bonded device.
        val devices = listOf("00:11:22:33:44:55" to "Scanner", "66:77:88:99:AA:BB" to "Baby280")
            .map { (mac, name) -> adapter.getRemoteDevice(mac).also { (shadowOf(it) as ShadowBluetoothDevice).setName(name) } }
        shadowOf(adapter).setBondedDevices(devices.toSet())
        pick(R.id.printer_spinner, PrinterType.BABY280.ordinal)
        assertTrue(driver is DriverBaby280)
        // Choosing Baby280 starts BluetoothDeviceList for a result; the test builds that activity
        // from the same intent.
        val request = shadowOf(activity).nextStartedActivityForResult
        val list = Robolectric.buildActivity(BluetoothDeviceList::class.java, request.intent).setup().get()
        val view = list.findViewById<ListView>(R.id.devices)
        // Each list item is the device name and its MAC on two lines.
        assertEquals(setOf("Scanner\n00:11:22:33:44:55", "Baby280\n66:77:88:99:AA:BB"),
            (0 until view.count).map { view.adapter.getItem(it) }.toSet())
        val baby = (0 until view.count).first { view.adapter.getItem(it).toString().startsWith("Baby280") }
        // The click sets the list's result, which is handed back to the Settings activity as the
        // answer to its request.
        view.performItemClick(null, baby, 0)
        shadowOf(activity).receiveResult(request.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        idle()
        // The picked device's MAC is stored along with the printer type.
        assertEquals(PrinterType.BABY280 to "66:77:88:99:AA:BB", keeper.printerType to keeper.printerMac)
        // The Baby280 connection manager's first slot is filled once a device is picked.
        assertTrue(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0] != null)
    }

    @Test
    fun cashewAccount() {
        val cashew = CashewServer.start()
        try {
            // Cashew calls in test mode go to this local server.
            keeper.cashewTestUrl = cashew.url()
            openSettings()
            tap(R.id.btn_connect_cashew)
            val request = shadowOf(activity).nextStartedActivityForResult
            // The connect button asks for a key file through a system chooser.
            assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
            // the picked key file: "x@" before the merchant's master key means a test account
            val file = File(activity.cacheDir, "cashew.key").apply { writeText("x@MERCHANT-7\n") }
            // The key file's URI comes back as the chooser's result.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            waitFor("connected") { toast == "Подключение выполнено" }
            assertTrue(keeper.isCashewTestMode)
            // the POS id and API key stored are this till's account: the server answers its calls
            var answer: JSONObject? = null
            // getTime uses the credentials stored on connect. An error is wrapped in JSON so that
            // the assert below prints it.
            Cashew.getTime(activity, object : Cashew.Handler {
                override fun onOk(data: JSONObject) { answer = data }
                override fun onError(error: String) { answer = JSONObject().put("error", error) }
            })
            waitFor("timestamp") { answer != null }
            assertTrue(answer.toString(), answer!!.has("timestamp"))
        } finally {
            cashew.close()
        }
    }

    @Test
    fun bankTerminalType() {
        openSettings()
        // card payments are off in this build: the terminal choice is not shown
        assertEquals(View.GONE, v<View>(R.id.cardPaymentType_spinner).visibility)
        // A card type restored from the file is still stored as ZPOS, yet the Kassa screen keeps
        // the terminal button hidden.
        yaml("\u0421ardPaymentType: 1")
        back()
        assertEquals(CardPaymentType.ZPOS, keeper.cardPaymentType)
        waitForScreen<KassaFragment>()
        assertEquals(View.GONE, v<View>(R.id.btn_terminal).visibility)
    }

    @Test
    fun certificates() {
        enterPin()
        waitForScreen<KassaFragment>()
        // Settings offers the install on Android 10 (API 29) and older: the device is one of those,
        // where androidx.core's receivers need the app's own signature permission (granted at install)
        shadowOf(activity.application).grantPermissions("${activity.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION")
        // SDK_INT reads 29 only while the screen is built and is restored at once, so the install
        // button is offered while later code sees the real level.
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            openSettings()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Two install requests follow, the root first; each is answered OK before the next one is
        // read.
        tap(R.id.btn_cert)
        val x509 = CertificateFactory.getInstance("X.509")
        val installed = listOf("Корневой сертификат АИС ККО", "Подч сертификат АИС ККО").map { name ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(KeyChain.createInstallIntent().action, request.intent.action)
            assertEquals(name, request.intent.getStringExtra(KeyChain.EXTRA_NAME))
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
            idle()
            // Parses the certificate bytes that the install request carried.
            x509.generateCertificate(request.intent.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE)!!.inputStream()) as X509Certificate
        }
        installed[1].verify(installed[0].publicKey) // the subordinate CA under the root
        // Both certificates are marked installed once both requests are answered.
        assertTrue(keeper.rootCertInstalled && keeper.putsCertInstalled)
        // A short idle runs posted work before the test waits for the Kassa screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        waitForScreen<KassaFragment>()
    }

    @Test
    @Config(shadows = [InstallerSession::class])
    fun appUpdate() {
        // The shadow keeps the committed session in a static field, so it is reset before this
        // test.
        InstallerSession.committed = null
        val updates = UpdateServer.start()
        try {
            keeper.vendorServerUrl = updates.url()
            // 300 000 bytes of a repeating pattern, so the download can be compared byte for byte.
            val apk = ByteArray(300_000) { it.toByte() }
            // publish returns the file name the server then offers for download.
            val name = updates.publish("MileRiaMobile", "1.0.1", 221110, apk)
            val settings = openSettings()
            tap(R.id.btn_update)
            // Tapping update queries the server for the latest build, downloads it and commits it
            // to an installer session.
            waitFor("the build handed to the installer") { InstallerSession.committed != null }
            assertTrue(apk.contentEquals(File(activity.getExternalFilesDir(null), "updates/$name").readBytes()))
            // The version query comes first, then the file download.
            assertEquals(listOf("GET /update/MileRiaMobile 200", "GET /update/MileRiaMobile/$name 200"), updates.requests)
            // the system installer asks the user to confirm, then reports the install
            val status = { code: Int, extra: Intent.() -> Unit ->
                InstallerSession.committed!!.sendIntent(activity, 0,
                    Intent().putExtra(PackageInstaller.EXTRA_STATUS, code).apply(extra), null, null)
                idle()
            }
            // On pending user action the app starts the installer's confirm intent, and the
            // loading dialog stays up.
            status(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")) }
            assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(activity.application).nextStartedActivity.action)
            assertTrue(settings.childFragmentManager.findFragmentByTag("loading_dialog") != null)
            // A success status removes the loading dialog.
            status(PackageInstaller.STATUS_SUCCESS) {}
            assertNull(settings.childFragmentManager.findFragmentByTag("loading_dialog"))
        } finally {
            updates.close()
        }
    }

    @Test
    fun updateVersionComparison() {
        val updates = UpdateServer.start()
        keeper.vendorServerUrl = updates.url()
        // Runs one update check and waits for its answer: either the status and file name, or the
        // error text.
        val check = {
            var answer = ""
            AppUpdater().checkUpdate(activity, object : AppUpdater.Callbacks {
                override fun onError(error: String) { answer = error }
                override fun onCheckUpdateSuccess(fileName: String, updateStatus: AppUpdater.UpdateStatus) {
                    answer = "$updateStatus $fileName"
                }
            })
            waitFor("update check") { answer.isNotEmpty() }
            answer
        }
        assertEquals("OLDER ", check()) // the server has no build
        // the installed build is 1.0.0 (221109)
        for ((version, code, status) in listOf(Triple("0.9.9", 221108L, "OLDER"), Triple("1.0.0", 221109L, "SAME"),
                Triple("1.0.1", 221110L, "NEWER"))) {
            // The check compares the build just published with the installed one. The offered file
            // name is built as name_version_code.apk.
            updates.publish("MileRiaMobile", version, code, byteArrayOf(1))
            assertEquals("$status MileRiaMobile_${version}_$code.apk", check())
        }
        updates.close()
        // With the server closed, the check gives the error text instead of a status.
        assertEquals("Сервер обновлений не отвечает", check())
    }

    private companion object {
        const val REAL_SPINNER = "robolectric.useRealSpinnerSelection"
    }
}
