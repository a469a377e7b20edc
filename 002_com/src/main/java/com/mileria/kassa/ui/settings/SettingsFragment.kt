/*
 * Settings screen that loads stored values from settingsKeeper and the application object into
 * checkboxes, text fields and three spinners in onViewCreated, and writes most of them back in
 * onClickBtnBack just before leaving for the kassa or main screen. The app-mode, card-payment and
 * printer spinners act at once through their listeners instead of waiting for the back button.
 * Work in other activities goes through startActivityForResult, and onActivityResult sorts the
 * results by request code. Code 1 is the Bluetooth printer picker, 123 is the key-file chooser
 * that feeds Cashew registration, and the certificate ids start a root-then-PUTS install chain
 * that updateCert controls. The inherited uiLocked flag keeps the back, update, certificate and
 * key buttons from running twice while their work is in flight.
 */
package com.mileria.kassa.ui.settings

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.lifecycle.ViewModelProviders

import com.tiper.MaterialSpinner
import com.mileria.kassa.MainActivity
import com.mileria.kassa.R
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.domain.AppLicenser
import com.mileria.kassa.domain.AppMode
import com.mileria.kassa.domain.AppUpdater
import com.mileria.kassa.domain.CardPaymentType
import com.mileria.kassa.domain.Cashew
import com.mileria.kassa.domain.SkoInfoKeeper
import com.mileria.kassa.helper.CertHelper
import com.mileria.kassa.printer.PrinterConnectionType
import com.mileria.kassa.printer.PrinterType
import com.mileria.kassa.printer.baby280.DeviceConnFactoryManager
import com.mileria.kassa.services.PrintService
import com.mileria.kassa.ui.base.BaseFragment
import com.mileria.kassa.ui.dialogs.InputDialog
import com.mileria.kassa.ui.dialogs.QuestionDialog
import com.mileria.kassa.ui.dialogs.utils.InputFilterInt
import com.mileria.kassa.ui.printer.BluetoothDeviceList
import com.mileria.kassa.utils.BuildUtil
import com.mileria.kassa.utils.DeviceType
import com.mileria.kassa.utils.HardwareUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class SettingsFragment : BaseFragment() {
    /**
     * Set when the certificate button starts the root install. While it is true, onActivityResult
     * reads every result as a step of the two-certificate chain, and it is cleared after the PUTS
     * result.
     */
    private var updateCert = false
    private var viewModel: SettingsViewModel? = null
    private val minBL = 15
    private val maxBL = 99

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    /**
     * Created lazily and attached in onViewCreated only after the initial setSelection, so loading
     * the stored mode does not reach this listener. The position indexes AppMode.values(), which
     * assumes the adapter was built from the same array in the same order.
     */
    private val appmodeListener: MaterialSpinner.OnItemSelectedListener by lazy {
        object: MaterialSpinner.OnItemSelectedListener {
            override fun onItemSelected(
                parent: MaterialSpinner,
                view: View?,
                position: Int,
                id: Long
            ) {
                val selectedMode = AppMode.values()[position]
                // Choosing the mode that is already active does nothing: no license dialog and no
                // mode change.
                if(selectedMode == MileRiaApplication.appMode) return
                // Modes with a non-empty licenseType need a key. The dialog is prefilled with the
                // stored key. OK saves the typed key and then verifies it, so the key stays stored
                // even if checkLicense rejects it. Cancel moves the spinner and the mode back to
                // the default mode.
                if(selectedMode.licenseType().isNotEmpty()){
                    InputDialog.newInstance(object: InputDialog.ClickHandler{
                        override fun onOkClick(number: String) {
                            settingsKeeper.setLicense(selectedMode.licenseType(), number)
                            checkLicense(parent, selectedMode)
                        }

                        override fun onCancelClick() {
                            val firstVal = MileRiaApplication.defaultAppMode
                            parent.setSelection(firstVal.ordinal)
                            setAppMode(firstVal)
                            Toast.makeText(context, "Для выбранного режима необходима лицензия!\nЗапуск в базовом режиме", Toast.LENGTH_LONG).show()
                        }
                    }, "OK", "Лицензионный ключ", settingsKeeper.getLicense(selectedMode.licenseType()))
                        .show(childFragmentManager, "InputCheckNumberDialog")
                } else {
                    setAppMode(selectedMode)
                }
            }

            override fun onNothingSelected(parent: MaterialSpinner) {
            }
        }
    }

    /**
     * Writes the choice straight to settingsKeeper, so it takes effect without pressing back. The
     * position indexes CardPaymentType.values() in the same order as the adapter.
     */
    private val cardPaymentTypeListener: MaterialSpinner.OnItemSelectedListener by lazy {
        object: MaterialSpinner.OnItemSelectedListener {
            override fun onItemSelected(
                parent: MaterialSpinner,
                view: View?,
                position: Int,
                id: Long
            ) {
                val selectedCardPaymentType = CardPaymentType.values()[position]
                settingsKeeper.cardPaymentType = selectedCardPaymentType
            }

            override fun onNothingSelected(parent: MaterialSpinner) {
            }
        }
    }

    /**
     * Handles printer selection. An internal printer other than UNDEFINED must match the device's
     * defaultPrinter, or it is replaced. For example, on a device whose default is printer A,
     * picking another internal printer B stores A and moves the spinner back to A.
     */
    private val printerListener: MaterialSpinner.OnItemSelectedListener by lazy {
        object: MaterialSpinner.OnItemSelectedListener {
            override fun onItemSelected(
                parent: MaterialSpinner,
                view: View?,
                position: Int,
                id: Long
            ) {
                var selectedPrinter = PrinterType.values()[position]

                if( (selectedPrinter.connectionType == PrinterConnectionType.INTERNAL) &&
                    (selectedPrinter != PrinterType.UNDEFINED) ){
                    val defPrinter = HardwareUtils().deviceType().defaultPrinter
                    if(defPrinter != selectedPrinter){
                        Toast.makeText(context, "Принтер $selectedPrinter не совместим с данным устройством!", Toast.LENGTH_LONG).show()
                        selectedPrinter = defPrinter
                        parent.setSelection(selectedPrinter.ordinal)
                    }
                }

                // The stored type is the corrected one, so an incompatible internal printer is
                // never persisted.
                settingsKeeper.printerType = selectedPrinter

                // A Bluetooth printer also needs a device, so the picker opens and its result is
                // handled under request code 1. setPrinter on the next line runs before that
                // result arrives, because the picker works asynchronously.
                if(selectedPrinter.connectionType == PrinterConnectionType.BLUETOOTH){
                    openPortDialogueClicked()
                }
                PrintService.setPrinter()
            }

            override fun onNothingSelected(parent: MaterialSpinner) {
            }
        }
    }

    /**
     * Updates the global mode and enables the cashier-name field for every mode except the two
     * MOY_SKLAD modes.
     */
    fun setAppMode(mode: AppMode){
        MileRiaApplication.appMode = mode
        requireView().findViewById<EditText>(R.id.edit_person_name).isEnabled =
            (mode != AppMode.POS_MOY_SKLAD) && (mode != AppMode.COURIER_MOY_SKLAD)
    }

    /**
     * Verifies the license for selectedMode while the loading dialog is shown. On success the mode
     * is applied. On error the message is shown and both the spinner and the mode go back to
     * MileRiaApplication.defaultAppMode. The dialog is hidden on both paths.
     */
    fun checkLicense(parent: MaterialSpinner, selectedMode: AppMode){
        showLoadingDialog()
        val licenser = AppLicenser()
        licenser.checkLicense(requireContext(), selectedMode, object: AppLicenser.Callbacks {
            override fun onSuccess(){
                hideLoadingDialog()
                setAppMode(selectedMode)
            }
            override fun onError(error: String){
                Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                parent.setSelection(MileRiaApplication.defaultAppMode.ordinal)
                setAppMode(MileRiaApplication.defaultAppMode)
                hideLoadingDialog()
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The ViewModel is scoped to this fragment. The layout is inflated with attachToRoot false
        // because the fragment manager attaches the returned view itself.
        viewModel = ViewModelProviders.of(this).get(
            SettingsViewModel::class.java)
        return inflater.inflate(
            R.layout.settings_fragment,
            container,
            false
        )
    }

    /**
     * An empty field gives defValue; otherwise the text is parsed with toInt, which throws on
     * anything that is not a whole number in Int range. Examples: "" gives 0 and "150" gives 150.
     * Callers rely on the field filters to keep the text numeric.
     */
    private fun getIntValue(edit: EditText, defValue: Int): Int{
        return if (edit.text.isNullOrEmpty()) defValue else edit.text.toString().toInt()
    }

    /**
     * Copies every checkbox and text field back into settingsKeeper, then leaves the screen. The
     * spinner values were already saved by their listeners. Hidden checkboxes are saved too; they
     * were loaded from the same settings, so their values pass through unchanged.
     */
    private fun onClickBtnBack(){
        settingsKeeper.createMoneyOrderOnCloseShift =
            requireView().findViewById<AppCompatCheckBox>(R.id.create_money_order_on_close_shift).isChecked
        settingsKeeper.enableCardSumEdit =
            requireView().findViewById<AppCompatCheckBox>(R.id.enable_card_edit).isChecked
        settingsKeeper.enableCashSumEdit =
            requireView().findViewById<AppCompatCheckBox>(R.id.enable_cash_edit).isChecked
        settingsKeeper.enableOtherSumEdit =
            requireView().findViewById<AppCompatCheckBox>(R.id.enable_other_edit).isChecked
        settingsKeeper.enableKassaOrderType =
            requireView().findViewById<AppCompatCheckBox>(R.id.enable_kassa_order_type).isChecked

        settingsKeeper.checkEmail = requireView().findViewById<AppCompatCheckBox>(R.id.check_email).isChecked
        settingsKeeper.externalCheck = requireView().findViewById<AppCompatCheckBox>(R.id.external_check).isChecked
        settingsKeeper.goodsCheckAllwaysPrint = requireView().findViewById<AppCompatCheckBox>(R.id.goods_check_allways).isChecked
        settingsKeeper.paperCheckAllways = requireView().findViewById<AppCompatCheckBox>(R.id.paper_check_allways).isChecked
        settingsKeeper.allwaysPrintQuantity = requireView().findViewById<AppCompatCheckBox>(R.id.allways_print_quantity).isChecked
        settingsKeeper.autoCloseCheque = requireView().findViewById<AppCompatCheckBox>(R.id.auto_close_cheque).isChecked
        settingsKeeper.autoCloseDay = requireView().findViewById<AppCompatCheckBox>(R.id.auto_close_day).isChecked
        settingsKeeper.full_report_close_day = requireView().findViewById<AppCompatCheckBox>(R.id.full_report_close_day).isChecked

        // Saved even when the field is disabled for the current app mode, so the text shown on
        // screen is what gets stored.
        settingsKeeper.cashierName = requireView().findViewById<EditText>(R.id.edit_person_name).text.toString()
        settingsKeeper.billHeader = requireView().findViewById<EditText>(R.id.edit_bill_header).text.toString()
        settingsKeeper.billFooter = requireView().findViewById<EditText>(R.id.edit_bill_footer).text.toString()

        settingsKeeper.goodsCashSize = getIntValue(requireView().findViewById<EditText>(R.id.goods_cash_size), 0)
        // A size of 0, which an empty field also gives, clears the cached goods table. The clear
        // runs on the IO dispatcher, and the null-safe chain skips it when the application
        // instance or its database is null.
        if(getIntValue(requireView().findViewById<EditText>(R.id.goods_cash_size), 0) == 0){
            //clear goods cash database
            launch {
                withContext(Dispatchers.IO) {
                    MileRiaApplication.instance?.database?.goodsCashDao()?.clear()
                }
            }
        }

        settingsKeeper.maxGoodsPrice = getIntValue(requireView().findViewById<EditText>(R.id.max_goods_price), 0)

        //restoring from file
        val restoreMessage = settingsKeeper.restoreFromFile(requireContext())
        var delay:Long = 1
        if(restoreMessage.isNotEmpty()) {
            Toast.makeText(context, restoreMessage, Toast.LENGTH_LONG).show()
            delay = 3000
        }

        // The no-argument Handler posts to the looper of the current thread, here the main thread.
        // An appState of 3 opens the kassa screen and any other value opens the main screen. The
        // cast requires the host activity to be MainActivity.
        Handler().postDelayed({
            launch {
                if(MileRiaApplication.appState == 3)
                    (activity as MainActivity).openKassaScreen()
                else
                    (activity as MainActivity).openMainScreen()
            }
        }, delay)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            // Guards against a second tap saving the settings and scheduling navigation twice.
            if(uiLocked) return@setOnClickListener
            uiLocked = true

            onClickBtnBack()
        }

        requireView().findViewById<EditText>(R.id.goods_cash_size).setText(settingsKeeper.goodsCashSize.toString())
        // The input filter is given the bounds 0 and 200 for the goods cache size.
        requireView().findViewById<EditText>(R.id.goods_cash_size).filters = arrayOf<InputFilter>(InputFilterInt(0, 200))
        // When focus leaves the field, its text is rewritten in normalised form: empty becomes "0"
        // and "007" becomes "7".
        requireView().findViewById<EditText>(R.id.goods_cash_size).setOnFocusChangeListener { view, focused ->
            if(!focused) {
                requireView().findViewById<EditText>(R.id.goods_cash_size)
                    .setText(getIntValue(requireView().findViewById<EditText>(R.id.goods_cash_size), 0).toString())
            }
        }

        requireView().findViewById<EditText>(R.id.max_goods_price).setText(settingsKeeper.maxGoodsPrice.toString())
        // The upper bound is Integer.MAX_VALUE, so any accepted value still fits the toInt in
        // getIntValue.
        requireView().findViewById<EditText>(R.id.max_goods_price).filters = arrayOf<InputFilter>(InputFilterInt(0, java.lang.Integer.MAX_VALUE))
        requireView().findViewById<EditText>(R.id.max_goods_price).setOnFocusChangeListener { view, focused ->
            if(!focused) {
                requireView().findViewById<EditText>(R.id.max_goods_price)
                    .setText(getIntValue(requireView().findViewById<EditText>(R.id.max_goods_price), 0).toString())
            }
        }

        requireView().findViewById<EditText>(R.id.edit_person_name).setText(settingsKeeper.cashierName)
        requireView().findViewById<EditText>(R.id.edit_bill_footer).setText(settingsKeeper.billFooter)
        requireView().findViewById<EditText>(R.id.edit_bill_header).setText(settingsKeeper.billHeader)

        requireView().findViewById<TextView>(R.id.version_mobile).text = "Titan POS Mobile 1.0.0 (221109)"
        requireView().findViewById<TextView>(R.id.version_sko).text = "Titan POS SKO ${SkoInfoKeeper.buildVersion}"

        // When card payments are not allowed, the card-type spinner and its label are hidden,
        // along with the auto-close-day and full-report checkboxes.
        if(BuildUtil.isCardPaymentsAllowed()) {
            //card payment devices
            val cardAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item,
                CardPaymentType.values().map { it.toString() })
            cardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // setSelection runs before the listener is attached, so the stored value is shown
            // without being written back.
            requireView().findViewById<MaterialSpinner>(R.id.cardPaymentType_spinner).let {
                it.setAdapter(cardAdapter)
                it.setSelection(settingsKeeper.cardPaymentType.ordinal)
                it.setOnItemSelectedListener(cardPaymentTypeListener)
            }
        } else {
            requireView().findViewById<TextView>(R.id.cardPaymentType_label).visibility = View.GONE
            requireView().findViewById<MaterialSpinner>(R.id.cardPaymentType_spinner).visibility = View.GONE
            requireView().findViewById<AppCompatCheckBox>(R.id.auto_close_day).visibility = View.GONE
            requireView().findViewById<AppCompatCheckBox>(R.id.full_report_close_day).visibility = View.GONE
        }

        //printers spinner
        val pAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item,
            PrinterType.values().map { it.toString() })
        pAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<MaterialSpinner>(R.id.printer_spinner).let {
            it.setAdapter(pAdapter)
            // As with the card spinner, the listener is attached last, so loading the stored
            // printer does not open the Bluetooth picker or call setPrinter.
            it.setSelection(settingsKeeper.printerType.ordinal)
            it.setOnItemSelectedListener(printerListener)
        }

        //appmode spinner
        val aAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item,
            AppMode.values().map { it.toString() })
        aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<MaterialSpinner>(R.id.appmode_spinner).let {
            it.setAdapter(aAdapter)
            it.setSelection(MileRiaApplication.appMode.ordinal)
            it.setOnItemSelectedListener(appmodeListener)
        }
        // The app mode cannot be changed while a shift is open.
        requireView().findViewById<MaterialSpinner>(R.id.appmode_spinner).isEnabled = !SkoInfoKeeper.isShiftOpen
        // At load time the name field is editable only in KASSA mode. After a mode is picked,
        // setAppMode applies its own rule instead.
        requireView().findViewById<EditText>(R.id.edit_person_name).isEnabled =
            (MileRiaApplication.appMode == AppMode.KASSA)

        requireView().findViewById<AppCompatCheckBox>(R.id.enable_card_edit).isChecked = settingsKeeper.enableCardSumEdit
        requireView().findViewById<AppCompatCheckBox>(R.id.enable_cash_edit).isChecked = settingsKeeper.enableCashSumEdit
        requireView().findViewById<AppCompatCheckBox>(R.id.enable_other_edit).isChecked = settingsKeeper.enableOtherSumEdit
        requireView().findViewById<AppCompatCheckBox>(R.id.enable_kassa_order_type).isChecked = settingsKeeper.enableKassaOrderType
        requireView().findViewById<AppCompatCheckBox>(R.id.create_money_order_on_close_shift).isChecked = settingsKeeper.createMoneyOrderOnCloseShift

        //Update button
        if(HardwareUtils().deviceType() == DeviceType.XGD_N5)
            requireView().findViewById<TextView>(R.id.btn_update).visibility = View.GONE
        else {
            requireView().findViewById<TextView>(R.id.btn_update).setOnClickListener {
                if(uiLocked) return@setOnClickListener
                uiLocked = true

                showLoadingDialog()
                val updater = AppUpdater()

                // OLDER tells the user that no update is needed. SAME hides the loading dialog and
                // asks about reinstalling; OK shows the dialog again and downloads. NEWER
                // downloads at once and keeps the loading dialog shown.
                updater.checkUpdate(requireContext(), object: AppUpdater.Callbacks{
                    override fun onError(error: String) {
                        if(error.isNotEmpty()) Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                        hideLoadingDialog()
                    }

                    override fun onCheckUpdateSuccess(fileName: String, updateStatus: AppUpdater.UpdateStatus) {
                        when(updateStatus){
                            AppUpdater.UpdateStatus.OLDER -> {
                                Toast.makeText(context, "Установлена самая свежая версия.\nОбновление не требуется", Toast.LENGTH_LONG).show()
                                hideLoadingDialog()
                            }
                            AppUpdater.UpdateStatus.SAME -> {
                                hideLoadingDialog()
                                QuestionDialog.newInstance(object: QuestionDialog.ClickHandler{
                                    override fun onOkClick() {
                                        showLoadingDialog()
                                        getUpdate(fileName)
                                    }
                                }, "Менеджер обновлений", "Установлена самая свежая версия.\nХотите переустановить?")
                                    .show(childFragmentManager, "question_dialog")
                            }
                            AppUpdater.UpdateStatus.NEWER -> {
                                getUpdate(fileName)
                            }
                        }
                    }
                })
            }
        }

        // Starts the root certificate install. The second certificate is started from
        // onActivityResult once this step returns, so the two always run in order.
        requireView().findViewById<TextView>(R.id.btn_cert).setOnClickListener {
            if(uiLocked) return@setOnClickListener
            uiLocked = true

            launch { showLoadingDialog() }
            updateCert = true
            val helper = CertHelper()
            startActivityForResult(helper.installCert(requireContext(), CertHelper.CertType.ROOT_CERT),
                CertHelper.CertType.ROOT_CERT.id())
        }

        // The certificate button is hidden on API levels above 29, which means Android 11 and
        // later.
        if(Build.VERSION.SDK_INT > 29) {
            requireView().findViewById<TextView>(R.id.btn_cert).visibility = View.GONE
        }

        // Opens a chooser that accepts any file type. The chosen file is read as the Cashew key
        // under request code 123.
        requireView().findViewById<TextView>(R.id.btn_connect_cashew).setOnClickListener {
            if(uiLocked) return@setOnClickListener
            uiLocked = true

            val i = Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT)
            val intent = Intent.createChooser(i, "Ключ Cashew")
            startActivityForResult(intent, 123)
        }

        requireView().findViewById<TextView>(R.id.btn_change_pin).setOnClickListener {
            // The flag is set before openPinCode is called. This button is not guarded by
            // uiLocked.
            MileRiaApplication.isChangePinMode = true
            (activity as MainActivity).openPinCode()
        }

        requireView().findViewById<AppCompatCheckBox>(R.id.check_email).isChecked = settingsKeeper.checkEmail
        requireView().findViewById<AppCompatCheckBox>(R.id.external_check).isChecked = settingsKeeper.externalCheck
        requireView().findViewById<AppCompatCheckBox>(R.id.goods_check_allways).isChecked = settingsKeeper.goodsCheckAllwaysPrint
        requireView().findViewById<AppCompatCheckBox>(R.id.paper_check_allways).isChecked = settingsKeeper.paperCheckAllways
        requireView().findViewById<AppCompatCheckBox>(R.id.allways_print_quantity).isChecked = settingsKeeper.allwaysPrintQuantity
        requireView().findViewById<AppCompatCheckBox>(R.id.auto_close_cheque).isChecked = settingsKeeper.autoCloseCheque
        requireView().findViewById<AppCompatCheckBox>(R.id.auto_close_day).isChecked = settingsKeeper.autoCloseDay
        requireView().findViewById<AppCompatCheckBox>(R.id.full_report_close_day).isChecked = settingsKeeper.full_report_close_day
    }

    /**
     * Downloads and installs the update file found by checkUpdate. Progress messages replace the
     * text of the loading dialog, and both the success and the error callbacks hide it.
     */
    fun getUpdate(fileName: String){
        val updater = AppUpdater()

        updater.getUpdate(requireContext(), fileName, object: AppUpdater.Callbacks{
            override fun onError(error: String) {
                if(error.isNotEmpty()) Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                hideLoadingDialog()
            }

            override fun onUpdateSuccess() {
                hideLoadingDialog()
            }

            override fun onProgressMessage(message: String) {
                loadinDialogText = message
            }
        })
    }

    fun openPortDialogueClicked() {
        val intent = Intent(context, BluetoothDeviceList::class.java)
        // Request code 1 is the one onActivityResult treats as a Bluetooth printer selection.
        startActivityForResult(intent, 1)
    }

    /**
     * While updateCert is set, only the certificate ids are handled. A finished root step always
     * starts the PUTS step, whatever its result was. After PUTS the flag is cleared and
     * onClickBtnBack saves the settings and leaves the screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(updateCert) {
            if (requestCode == CertHelper.CertType.ROOT_CERT.id()) {
                // Only a successful result marks the certificate as installed. A cancelled result
                // still lets the chain go on.
                if (resultCode == Activity.RESULT_OK)
                    settingsKeeper.rootCertInstalled = true
                val helper = CertHelper()
                startActivityForResult(helper.installCert(requireContext(), CertHelper.CertType.PUTS_CERT),
                    CertHelper.CertType.PUTS_CERT.id())
            } else if (requestCode == CertHelper.CertType.PUTS_CERT.id()) {
                if (resultCode == Activity.RESULT_OK)
                    settingsKeeper.putsCertInstalled = true
                updateCert = false
                hideLoadingDialog()
                onClickBtnBack()
            }
        } else {
            // A device picked for a Bluetooth printer is stored as a BABY280 with its MAC address,
            // and a connection manager with id 0 is built for it.
            if (requestCode == 1) {
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == 1) {
                        val address = data?.getStringExtra("address")
                        settingsKeeper.printerType = PrinterType.BABY280
                        settingsKeeper.printerMac = address.toString()
                        DeviceConnFactoryManager.Build()
                            .setId(0)
                            .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                            .setMacAddress(address)
                            .build()
                    }
                } else {
                    if (requestCode == 1) {
                        Toast.makeText(context, "Необходимо связать выбранный принтер с подключенным устройством!", Toast.LENGTH_LONG).show()
                        val defPrinter = HardwareUtils().deviceType().defaultPrinter
                        requireView().findViewById<MaterialSpinner>(R.id.printer_spinner).setSelection(defPrinter.ordinal)
                        settingsKeeper.printerType = defPrinter
                    }
                }
            }
            // On a result for code 123, the first line of the chosen file is taken as the master
            // key.
            if (requestCode == 123) {
                if (resultCode == Activity.RESULT_OK) {
                    val mKeyFile = data?.data
                    // use closes the reader even if readLine throws. The null-safe chain gives
                    // null when the context or the stream is missing. The !! throws if the result
                    // carries no Uri.
                    val masterKey =
                        context?.contentResolver?.openInputStream(mKeyFile!!)?.bufferedReader().use { it?.readLine() }
                    // A missing or empty key, like a cancelled pick below, unlocks the UI so the
                    // button can be tried again.
                    if (masterKey.isNullOrEmpty()) {
                        Toast.makeText(context, "Ошбика чтения ключа!", Toast.LENGTH_LONG).show()
                        uiLocked = false
                        return
                    }
                    getCashewCredintails(masterKey)
                } else {
                    uiLocked = false
                    return
                }
            }
        }
    }

    /**
     * Registers the device with Cashew using the master key. The test-mode flag is set before
     * createPosId runs, and the earlier value is kept so it can be restored if registration fails.
     */
    private fun getCashewCredintails(masterKey: String){
        showLoadingDialog()
        // a key with an "@"-separated prefix switches Cashew to test mode
        val keys =
            masterKey.split("@")
            // Examples: "abc" gives key "abc" with test mode off; "t@abc" gives key "abc" with
            // test mode on; "a@b@c" gives key "b" with test mode on, and the third part is
            // ignored.
            val mKey = if (keys.size == 1) keys[0] else keys[1]
            val isTest = settingsKeeper.isCashewTestMode
        settingsKeeper.isCashewTestMode =
                keys.size > 1
        Cashew.createPosId(requireContext(), mKey, object: Cashew.Handler {
            override fun onOk(data: JSONObject) {
                hideLoadingDialog()
                // Both fields must be present for anything to be stored. If either is missing,
                // only the test-mode flag is rolled back and no key or POS id is saved.
                if(data.has("apiKey") && data.has("posId")) {
                    Toast.makeText(
                        context,
                        "Подключение выполнено",
                        Toast.LENGTH_LONG
                    ).show()
                    settingsKeeper.cashewApiKey = data.getString("apiKey")
                    settingsKeeper.cashewPosId = data.getString("posId")
                } else {
                    settingsKeeper.isCashewTestMode = isTest
                    Toast.makeText(
                        context,
                        "Ответ сервиса не содержит ключа!",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            // On failure the previous test-mode flag is restored and the service's error text is
            // shown.
            override fun onError(error: String) {
                settingsKeeper.isCashewTestMode = isTest
                Toast.makeText(
                    context,
                    error,
                    Toast.LENGTH_LONG
                ).show()
                hideLoadingDialog()
            }
        })
    }
}
