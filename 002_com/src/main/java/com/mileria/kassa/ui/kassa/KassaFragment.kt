/*
 * Runs the cash-register screen. It shows shift totals from SkoInfoKeeper and starts shift
 * operations: deposit and withdrawal, X-report, tape, Z-report reprint, and opening or closing the
 * shift. Each action sets uiLocked, checks the printer, then launches a SkoManager call whose
 * handler object gets this fragment back to continue or report. Closing runs closeShift, an
 * optional withdrawal of the remaining balance, SkoManager.closeShift, then continueCloseShift and
 * printZReport. Opening runs checkLicense, serviceAuth and getMoneyAndOpenShift. When started with
 * call_from_sdk, most buttons are hidden, the operation button is clicked at once, and results go
 * back as a broadcast whose action is sdkAction.
 */
package com.mileria.kassa.ui.kassa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import by.calrimex.titansdk.request.MoneyOrderRequest

import com.mileria.kassa.MainActivity
import com.mileria.kassa.R
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.ZReport
import com.mileria.kassa.domain.AppLicenser
import com.mileria.kassa.domain.AppMode
import com.mileria.kassa.domain.CardPaymentType
import com.mileria.kassa.domain.MoySklad
import com.mileria.kassa.domain.SkoInfoKeeper
import com.mileria.kassa.domain.SkoManager
import com.mileria.kassa.services.MoySkladService
import com.mileria.kassa.services.PrintService
import com.mileria.kassa.ui.base.BaseFragment
import com.mileria.kassa.ui.custom.TitanImageTextButton
import com.mileria.kassa.ui.dialogs.AuthDialog
import com.mileria.kassa.ui.dialogs.InputMoneyDialog
import com.mileria.kassa.utils.BuildUtil


import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mdd.libs.gtpos.connect.GTConnectOrder

import org.json.JSONObject

class KassaFragment : BaseFragment() {

    private var viewModel: KassaViewModel? = null
    /**
     * Filled from the titanSdkData argument only when sdkAction is the moneyOrder action;
     * otherwise it stays a default request and is read only by the moneyOrder branches.
     */
    var sdkMoneyOrderRequest: MoneyOrderRequest = MoneyOrderRequest()

    /**
     * Keeps the pending-documents counter live while the screen is resumed; a broadcast without a
     * "count" extra resets the counter to 0.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            SkoInfoKeeper.documentsToSendCount = intent.getIntExtra("count", 0)
            updateStatus()
        }
    }

    /**
     * The status text is refreshed before registering, so the counter is current even if no
     * broadcast arrives while the screen is shown.
     */
    override fun onResume() {
        super.onResume()
        val statusPushFilter = IntentFilter()
        updateStatus()
        statusPushFilter.addAction("action.document.tosent")
        // Registered in every onResume and unregistered in onPause, so the receiver is active only
        // between these two calls.
        activity?.let { ContextCompat.registerReceiver(it, statusReceiver, statusPushFilter, ContextCompat.RECEIVER_EXPORTED) }
    }

    override fun onPause() {
        super.onPause()
        activity?.unregisterReceiver(statusReceiver)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The printer connection lives for the whole fragment, from onCreate to onDestroy, not for
        // each view.
        PrintService.connectPrinter()
    }

    override fun onDestroy() {
        super.onDestroy()
        PrintService.disconnectPrinter()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.kassa_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(KassaViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both flags default to false when there are no arguments, as with the no-argument
        // newInstance, so the screen runs in normal mode.
        this.callFromSdk = arguments?.getBoolean("call_from_sdk") ?: false
        this.callByIntent = arguments?.getBoolean("call_by_intent") ?: false
        // Reset before reading so that outside SDK mode sdkAction is empty and no branch keyed on
        // an action string matches.
        this.sdkAction = ""
        if (this.callFromSdk) {
            this.sdkAction = arguments?.getString("titanSdkAction") ?: ""
            if (this.sdkAction == "by.calrimex.titansdk.moneyOrder") {
                sdkMoneyOrderRequest = arguments?.getParcelable<MoneyOrderRequest>("titanSdkData")
                    ?: MoneyOrderRequest()
                // Shows the requested sum with two decimals in the default locale, for example
                // totalSum 150.5 shows as "150.50" (or "150,50" with a comma locale).
                view.findViewById<TextView>(R.id.current_action_label).setText(
                    "Сумма ${if (sdkMoneyOrderRequest.isDeposit) "внесения" else "изъятия"}"
                )
                view.findViewById<TextView>(R.id.current_action_sum)
                    .setText(String.format("%.2f", sdkMoneyOrderRequest.totalSum))
                view.findViewById<TextView>(R.id.current_action_label).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.current_action_sum).visibility = View.VISIBLE
            }
        }
        // setupUI runs here before any shift info is fetched, so it first shows whatever
        // SkoInfoKeeper already holds; refreshShiftInfo calls it again once fresh data is in.
        setupUI()
        view.findViewById<TextView>(R.id.appmode_label).text =
            MileRiaApplication.appMode.toString()
        view.findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            if (uiLocked) return@setOnClickListener
            uiLocked = true
            // In SDK mode, back is reported to the caller as a cancel broadcast on the same
            // action. The activity finishes only when it was not started by an intent.
            if (callFromSdk) {
                val intent = Intent(this@KassaFragment.sdkAction)
                intent.putExtra("titanSdkData", "{\"canceled\": \"\"}")
                activity?.sendBroadcast(intent)
                if (!callByIntent)
                    activity?.finish()
            } else {
                (activity as MainActivity).openMainScreen()
            }
        }
        view.findViewById<TitanImageTextButton>(R.id.btn_withdraw).setOnClickListener {
            if (uiLocked) return@setOnClickListener
            uiLocked = true
            // The current cash balance is passed as the dialog's amount, and
            // KassaWithdrawDialogHandler carries the entered sum back to this fragment.
            InputMoneyDialog.newInstance(
                KassaWithdrawDialogHandler(this),
                SkoInfoKeeper.shiftInfo.sumOfMoney,
                "Изъятие денег"
            ).show(
                childFragmentManager,
                "InputMoneyDialog"
            )
        }
        view.findViewById<TitanImageTextButton>(R.id.btn_deposit).setOnClickListener {
            if (uiLocked) return@setOnClickListener
            uiLocked = true
            // A deposit starts from 0.0, unlike a withdrawal, which starts from the current
            // balance.
            InputMoneyDialog.newInstance(
                KassaDepositDialogHandler(this),
                0.0,
                "Внесение денег"
            ).show(
                childFragmentManager,
                "InputMoneyDialog"
            )
        }
        // Settings, terminal and reports buttons only navigate, so they do not take the uiLocked
        // guard.
        view.findViewById<TitanImageTextButton>(R.id.btn_settings).setOnClickListener {
            (activity as MainActivity).openSettingsScreen()
        }
        view.findViewById<TitanImageTextButton>(R.id.btn_terminal).setOnClickListener {
            (activity as MainActivity).openOperationsScreen()
        }
        view.findViewById<TitanImageTextButton>(R.id.btn_reports).setOnClickListener {
            (activity as MainActivity).openReportsScreen(KassaFragment::class.simpleName!!)
        }
        view.findViewById<TitanImageTextButton>(R.id.btn_x_report).setOnClickListener {
            if (uiLocked) return@setOnClickListener
            uiLocked = true
            onClickXReport()
        }
        view.findViewById<TitanImageTextButton>(R.id.btn_tape).setOnClickListener {
            if (uiLocked) return@setOnClickListener
            uiLocked = true
            printTape()
        }
        view.findViewById<TitanImageTextButton>(R.id.btn_repeat_z_report).setOnClickListener {
            if (uiLocked) return@setOnClickListener
            uiLocked = true
            // The printer is checked before repeatZReport shows the loading dialog; on failure the
            // lock is released so the button can be pressed again.
            val checkRes = checkPrinter()
            if (checkRes.hasError) {
                Toast.makeText(context, checkRes.errorText, Toast.LENGTH_LONG).show()
                uiLocked = false
                return@setOnClickListener
            }
            repeatZReport()
        }
        view.findViewById<TextView>(R.id.btn_operation).setOnClickListener {
            if (uiLocked) return@setOnClickListener
            uiLocked = true
            if (callFromSdk) {
                // Each SDK action except closeShift is sent to its own routine and returns. A
                // closeShift action, or an unknown one, falls through to the shift-closing checks
                // below.
                when (sdkAction) {
                    "by.calrimex.titansdk.printTape" -> {
                        printTape()
                        return@setOnClickListener
                    }
                    "by.calrimex.titansdk.moneyOrder" -> {
                        // createMoneyOrderFromSdkRequest is a suspend call, so it runs in a new
                        // coroutine while the click handler returns at once.
                        launch {
                            createMoneyOrderFromSdkRequest()
                        }
                        return@setOnClickListener
                    }
                    "by.calrimex.titansdk.reprintZ" -> {
                        repeatZReport()
                        return@setOnClickListener
                    }
                    "by.calrimex.titansdk.xReport" -> {
                        onClickXReport()
                        return@setOnClickListener
                    }
                    "by.calrimex.titansdk.openShift" -> {
                        checkSkoBlocking()
                        return@setOnClickListener
                    }
                }
            }
            // app state 3: shift is closed
            if (MileRiaApplication.appState != 3 &&
                SkoInfoKeeper.shiftInfo.sumOfMoney != 0.0 &&
                (callFromSdk || !settingsKeeper.createMoneyOrderOnCloseShift)
            ) {
                // Reached when the shift is not closed and cash remains, while no automatic
                // withdrawal may run. That holds in SDK mode, or when createMoneyOrderOnCloseShift
                // is off. Example: state 2, balance 50.0, setting off: closing is refused and the
                // UI unlocked.
                Toast.makeText(
                    context,
                    "Невозможно закрыть смену с ненулевым остатком",
                    Toast.LENGTH_LONG
                ).show()
                uiLocked = false
                return@setOnClickListener
            }
            // In SDK mode this always takes the close path. Otherwise the button opens the shift
            // (through the license check) when state is 3 and closes it in any other state.
            if (callFromSdk)
                closeShift()
            else
                if (MileRiaApplication.appState == 3)
                    checkSkoBlocking()
                else
                    closeShift()
        }
        if (callFromSdk) {
            // Disabling blocks only user taps; callOnClick below invokes the listener directly, so
            // the SDK action still runs once.
            view.findViewById<TextView>(R.id.btn_operation).isEnabled = false
        }

        // The background service is started only in the POS_MOY_SKLAD mode; other modes launch a
        // coroutine that does nothing.
        launch {
            if (MileRiaApplication.appMode == AppMode.POS_MOY_SKLAD) {
                requireContext().startService(Intent(context, MoySkladService::class.java))
            }
        }

        launch {
            // Fetches device info first, then shift info. refreshShiftInfo itself ends with
            // another refreshSkoInfo, so the device info is queried twice here.
            refreshSkoInfo()
            refreshShiftInfo()
        }

        if (callFromSdk) {
            // Fires the requested SDK operation automatically once the view, listeners and refresh
            // coroutines are set up.
            view.findViewById<TextView>(R.id.btn_operation).callOnClick()
        }
    }

    /**
     * On a printer error the UI is unlocked here. After that, the loading dialog is hidden on the
     * empty-tape paths, and otherwise printing goes on in KassaFragmentPrintTapeHandler.
     */
    private fun printTape() {
        val checkRes = checkPrinter()
        if (checkRes.hasError) {
            Toast.makeText(context, checkRes.errorText, Toast.LENGTH_LONG).show()
            uiLocked = false
            return
        }
        showLoadingDialog()
        launch {
            // The journal is loaded on the IO dispatcher; the code after it runs back in the
            // launching context, where the Toast and dialog calls are made.
            val journal = withContext(Dispatchers.IO) { KassaFragmentPrintTapeJournalLoader()(this) }
            // With the shift closed (state 3), the tape is reported empty whatever the loader
            // returned.
            if (MileRiaApplication.appState == 3) {
                Toast.makeText(context, "Контрольная лента пуста!", Toast.LENGTH_LONG).show()
                hideLoadingDialog()
                return@launch
            }
            if (journal == null || journal.isEmpty()) {
                Toast.makeText(context, "Контрольная лента пуста!", Toast.LENGTH_LONG).show()
                hideLoadingDialog()
                return@launch
            }
            // The loaded journal is given to the handler of an xReport call, so the tape is
            // printed from that handler with the journal it holds.
            SkoManager.xReport(KassaFragmentPrintTapeHandler(this@KassaFragment, journal))
        }
    }

    /**
     * Starts the open-shift path; CheckSkoLicenseCallbacks gets the fragment and decides how to go
     * on after the block check.
     */
    private fun checkSkoBlocking() {
        showLoadingDialog()
        launch {
            AppLicenser().checkBlock(requireContext(), CheckSkoLicenseCallbacks(this@KassaFragment))
        }
    }

    fun checkLicense() {
        // Modes with an empty licenseType skip the license check and go straight to serviceAuth; a
        // license error shows its message and hides the loading dialog.
        if (MileRiaApplication.appMode.licenseType().isNotEmpty()) {
            Toast.makeText(context, "Проверка лицензии", Toast.LENGTH_LONG).show()
            val licenser = AppLicenser()
            licenser.checkLicense(requireContext(), MileRiaApplication.appMode, object : AppLicenser.Callbacks {
                override fun onSuccess() {
                    serviceAuth()
                }

                override fun onError(error: String) {
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                    hideLoadingDialog()
                }
            })
        }
        else
            serviceAuth()
    }

    private fun serviceAuth() {
        // Only the two MoySklad modes ask for credentials before opening the shift; any other mode
        // goes straight to getMoneyAndOpenShift.
        when (MileRiaApplication.appMode) {
            AppMode.COURIER_MOY_SKLAD,
            AppMode.POS_MOY_SKLAD -> AuthDialog.newInstance(object : AuthDialog.ClickHandler {
                override fun onOkClick(userName: String, password: String) {
                    when (MileRiaApplication.appMode) {
                        // The mode is read again inside the dialog callback; a mode other than
                        // these two only hides the loading dialog.
                        AppMode.COURIER_MOY_SKLAD -> MoySklad.authCourier(
                            requireContext(), userName, password, KassaFragmentCourierAuthHandler(
                                this@KassaFragment
                            )
                        )
                        AppMode.POS_MOY_SKLAD -> MoySklad.authRetailStores(
                            requireContext(), userName, password, KassaFragmentRetailStoresAuthHandler(
                                this@KassaFragment
                            )
                        )
                        else -> hideLoadingDialog()
                    }
                }

                override fun onCancelClick() {
                    hideLoadingDialog()
                }

            }, MoySklad.userName, "Авторизация в \"Мой Склад\"").show(childFragmentManager, "auth_dialog")
            else -> getMoneyAndOpenShift()
        }
    }

    fun getMoneyAndOpenShift() {
        // An SDK caller opens the shift with a 0.0 deposit and no dialog; otherwise the user
        // enters the opening sum, and cancel only hides the loading dialog.
        if (callFromSdk) {
            launch { openShift(0.0) }
        } else
            InputMoneyDialog.newInstance(object : InputMoneyDialog.ClickHandler {
                override fun onOkClick(sum: Double) {
                    launch {
                        openShiftOnOk(sum)
                    }
                }

                override fun onCancelClick() {
                    hideLoadingDialog()
                }
            }, 0.0, "Сумма внесения", "Открыть смену", true)
                .show(childFragmentManager, "shift_open")
    }

    /**
     * Needs no open shift: it reprints the saved Z-report, and the SDK branch reaches it without a
     * printer check.
     */
    private fun repeatZReport() {
        showLoadingDialog()
        printZReport()
    }

    private fun onClickXReport() {
        val checkRes = checkPrinter()
        if (checkRes.hasError) {
            Toast.makeText(context, checkRes.errorText, Toast.LENGTH_LONG).show()
            uiLocked = false
            return
        }
        showLoadingDialog()
        launch {
            // In state 3 no X-report is taken. An SDK caller gets an error JSON on the fixed
            // xReport action, and otherwise a message is shown.
            if (MileRiaApplication.appState == 3) {
                hideLoadingDialog()
                if (this@KassaFragment.callFromSdk) {
                    val intent = Intent("by.calrimex.titansdk.xReport")
                    intent.putExtra("titanSdkData",
                        "{\"error\": \"Операция возможна только при открытой смене\"}")
                    this@KassaFragment.activity?.sendBroadcast(intent)
                    if (!this@KassaFragment.callByIntent)
                        activity?.finish()
                } else
                    showSkoMessage("Операция возможна только при открытой смене")
                return@launch
            }
            val handler = XReportHandler(this@KassaFragment)
            SkoManager.xReport(handler)
        }
    }


    /**
     * Repaints every sum with two decimals, for example sumOfSales 1234.5 shows as "1234.50", then
     * sets which buttons are visible. Every lookup is null-safe, so calls made while no view
     * exists do nothing.
     */
    fun setupUI() {
        view?.findViewById<TextView>(R.id.summ_in_kassa)?.apply {
            text = String.format("%.2f", SkoInfoKeeper.shiftInfo.sumOfMoney)
        }
        view?.findViewById<TextView>(R.id.summ_za_smenu)?.apply {
            text = String.format("%.2f", SkoInfoKeeper.shiftInfo.sumOfSales)
        }
        view?.findViewById<TextView>(R.id.summ_vozvratov)?.apply {
            text = String.format("%.2f", SkoInfoKeeper.shiftInfo.sumOfReturns)
        }
        view?.findViewById<TextView>(R.id.summ_vneseniy)?.apply {
            text = String.format("%.2f", SkoInfoKeeper.shiftInfo.sumOfDeposit)
        }
        view?.findViewById<TextView>(R.id.summ_izyatiy)?.apply {
            text = String.format("%.2f", SkoInfoKeeper.shiftInfo.sumOfWithdraws)
        }
        // Hidden first every time; it becomes visible again only in the closed-shift branch when
        // card payments are allowed.
        view?.findViewById<TitanImageTextButton>(R.id.btn_terminal)?.visibility = View.GONE
        // SDK mode keeps only back and the operation button and labels the button by action. With
        // an unknown action the button keeps its layout text.
        if (callFromSdk) {
            view?.findViewById<ImageView>(R.id.btn_back)?.visibility = View.VISIBLE
            view?.findViewById<TitanImageTextButton>(R.id.btn_deposit)?.visibility = View.GONE
            view?.findViewById<TitanImageTextButton>(R.id.btn_withdraw)?.visibility = View.GONE
            view?.findViewById<TitanImageTextButton>(R.id.btn_tape)?.visibility = View.GONE
            view?.findViewById<TitanImageTextButton>(R.id.btn_reports)?.visibility = View.GONE
            view?.findViewById<TitanImageTextButton>(R.id.btn_x_report)?.visibility = View.GONE
            view?.findViewById<TitanImageTextButton>(R.id.btn_repeat_z_report)?.visibility = View.GONE
            view?.findViewById<TitanImageTextButton>(R.id.btn_settings)?.visibility = View.GONE
            when (sdkAction) {
                "by.calrimex.titansdk.printTape" -> {
                    view?.findViewById<TextView>(R.id.btn_operation)?.apply {
                        text = "Контрольная лента"
                    }
                }
                "by.calrimex.titansdk.moneyOrder" -> {
                    view?.findViewById<TextView>(R.id.btn_operation)?.apply {
                        text = if (sdkMoneyOrderRequest.isDeposit) "Внесение денег" else "Изъятие денег"
                    }
                }
                "by.calrimex.titansdk.xReport" -> {
                    view?.findViewById<TextView>(R.id.btn_operation)?.apply {
                        text = "Печать Х-Отчета"
                    }
                }
                "by.calrimex.titansdk.closeShift" -> {
                    view?.findViewById<TextView>(R.id.btn_operation)?.apply {
                        text = "Закрытие смены"
                    }
                }
                "by.calrimex.titansdk.openShift" -> {
                    view?.findViewById<TextView>(R.id.btn_operation)?.apply {
                        text = "Открытие смены"
                    }
                }
            }
        } else
            when (MileRiaApplication.appState) {
                // States 1 and 2 are treated as an open shift: cash operations and reports are
                // offered, the Z-report reprint is hidden and the button closes the shift. Any
                // other state leaves visibility unchanged.
                1, 2 -> {
                    view?.findViewById<ImageView>(R.id.btn_back)?.visibility = View.VISIBLE
                    view?.findViewById<TitanImageTextButton>(R.id.btn_deposit)?.visibility =
                        View.VISIBLE
                    view?.findViewById<TitanImageTextButton>(R.id.btn_withdraw)?.visibility =
                        View.VISIBLE
                    view?.findViewById<TitanImageTextButton>(R.id.btn_x_report)?.visibility =
                        View.VISIBLE
                    view?.findViewById<TitanImageTextButton>(R.id.btn_tape)?.visibility = View.VISIBLE
                    view?.findViewById<TitanImageTextButton>(R.id.btn_repeat_z_report)?.visibility =
                        View.GONE
                    view?.findViewById<TextView>(R.id.btn_operation)?.apply {
                        text = "Закрыть смену"
                    }
                }
                // With the shift closed, only the Z-report reprint, the open action and, where
                // allowed, the terminal remain, and back is hidden.
                3 -> {
                    view?.findViewById<ImageView>(R.id.btn_back)?.visibility = View.GONE
                    view?.findViewById<TitanImageTextButton>(R.id.btn_deposit)?.visibility = View.GONE
                    view?.findViewById<TitanImageTextButton>(R.id.btn_withdraw)?.visibility =
                        View.GONE
                    view?.findViewById<TitanImageTextButton>(R.id.btn_x_report)?.visibility =
                        View.GONE
                    view?.findViewById<TitanImageTextButton>(R.id.btn_tape)?.visibility = View.GONE
                    view?.findViewById<TitanImageTextButton>(R.id.btn_repeat_z_report)?.visibility =
                        View.VISIBLE
                    view?.findViewById<TextView>(R.id.btn_operation)?.apply {
                        text = "Открыть смену"
                    }
                    if (BuildUtil.isCardPaymentsAllowed())
                        view?.findViewById<TitanImageTextButton>(R.id.btn_terminal)?.visibility = View.VISIBLE
                }
            }
    }

    /**
     * Re-run after the automatic withdrawal, so each pass checks the printer again before anything
     * else.
     */
    fun closeShift() {
        val checkRes = checkPrinter()
        if (checkRes.hasError) {
            Toast.makeText(context, checkRes.errorText, Toast.LENGTH_LONG).show()
            uiLocked = false
            return
        }
        // With createMoneyOrderOnCloseShift on and cash left, the balance is first withdrawn
        // (isDeposit false). closeShift is registered through setFinalizer and this pass returns
        // without closing. Example: balance 320.0 starts a 320.0 withdrawal. With balance 0.0 the
        // shift is closed at once.
        if (settingsKeeper.createMoneyOrderOnCloseShift &&
            !callFromSdk && SkoInfoKeeper.shiftInfo.sumOfMoney != 0.0) {
            setFinalizer {
                closeShift()
            }
            launch {
                createMoneyOrder(SkoInfoKeeper.shiftInfo.sumOfMoney, false)
            }
            return
        }
        showLoadingDialog()
        launch {
            // CloseShiftHandler gets this fragment, so the steps after closing continue from
            // there; continueCloseShift is the follow-up that ends in a Z-report.
            SkoManager.closeShift(CloseShiftHandler(this@KassaFragment))
        }
    }

    /**
     * Loads the saved Z-report on the IO dispatcher. With none, the loading dialog is hidden and a
     * message shown; otherwise printing is handed to PrintService with action "print_zreport" and
     * the report under "data".
     */
    private fun printZReport() {
        launch {
            // Ref.ObjectRef lets the Z-report loader put its result into a holder that is read back on
            // the main context after the IO block.
            val zReport = Ref.ObjectRef<ZReport>()
            withContext(Dispatchers.IO) {
                KassaFragmentPrintZReportLoader(zReport)(this)
            }
            if (zReport.element == null) {
                hideLoadingDialog()
                Toast.makeText(context, "Нет сохраненного Z-отчета", Toast.LENGTH_LONG).show()
                return@launch
            }
            val intentService = Intent(context, PrintService::class.java)
            intentService.putExtra("action", "print_zreport")
            intentService.putExtra("data", zReport.element)
            context?.startService(intentService)
        }
    }

    fun continueCloseShift() {
        // The terminal day close runs only when card payments are allowed and autoCloseDay is set;
        // otherwise the Z-report prints at once.
        if (BuildUtil.isCardPaymentsAllowed() && settingsKeeper.autoCloseDay) {
            when (settingsKeeper.cardPaymentType) {
                CardPaymentType.GTPOS -> {
                    // The order is a string map: OperationType CloseDay, and ReportType full or
                    // short, set by full_report_close_day.
                    val hashMap = HashMap<String, String>()
                    hashMap["OperationType"] = "CloseDay"
                        if (settingsKeeper.full_report_close_day) {
                            hashMap["ReportType"] = "ReportFull"
                        } else {
                            hashMap["ReportType"] = "ReportShort"
                        }
                    val intent = Intent()
                    // The terminal app is started through its launcher component. Request code 200
                    // ties the result to onActivityResult, which prints the Z-report.
                    intent.setClassName(
                        "by.a3c.gtpos",
                        activity?.packageManager?.getLaunchIntentForPackage("by.a3c.gtpos")?.component!!.className
                    )
                    val go = GTConnectOrder(hashMap)
                    intent.putExtra("GTConnectOrder", go)
                    try
                    {
                        startActivityForResult(intent, 200)
                    } catch (e: Exception) {
                        Toast.makeText(
                            context,
                            "Ошибка запуска ПО для оплаты картой",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                // The day-close outcome is only shown and logged, never acted on: the Z-report
                // prints whether the status code is "0" or not.
                CardPaymentType.ZPOS -> {
                    launch {
                        val operationResult = withContext(Dispatchers.IO) {
                            passOperationResult(this@KassaFragment)
                        }
                        // Index 0 holds the status code and index 1 its description, as the log
                        // line labels them; "0" counts as success.
                        if (operationResult[0] != "0") {
                            Log.e(CardPaymentType.ZPOS.toString(), "OperationType: 4 StatusCode: ${operationResult[0]} StatusDesc: ${operationResult[1]}")
                            Toast.makeText(
                                context,
                                "${CardPaymentType.ZPOS}: ${operationResult[1]}",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        else {
                            Toast.makeText(
                                context,
                                "${CardPaymentType.ZPOS}: ${operationResult[1]}",
                                Toast.LENGTH_LONG
                            ).show()
                            Log.d(CardPaymentType.ZPOS.toString(), "OperationType: 4 StatusCode: ${operationResult[0]} StatusDesc: ${operationResult[1]}")
                        }
                        printZReport()
                    }
                }
                else -> {}
            }
        }
        else printZReport()
    }

    /**
     * withoutNewLoadingDialog tells who owns the loading dialog. When true the caller already
     * shows one, so failures hide it; when false, failures only unlock the UI, and a new dialog is
     * shown before the order is sent.
     */
    suspend fun createMoneyOrder(sum: Double, isDeposit: Boolean, withoutNewLoadingDialog: Boolean = false) {
        val checkRes = checkPrinter()
        if (checkRes.hasError) {
            Toast.makeText(context, checkRes.errorText, Toast.LENGTH_LONG).show()
            if (withoutNewLoadingDialog)
                hideLoadingDialog()
            else
                uiLocked = false
            return
        }
        // In state 3 no money order is made; an SDK caller gets an error JSON on its own action,
        // and otherwise a message is shown.
        if (MileRiaApplication.appState == 3) {
            if (withoutNewLoadingDialog)
                hideLoadingDialog()
            else
                uiLocked = false
            if (this@KassaFragment.callFromSdk) {
                val intent = Intent(this@KassaFragment.sdkAction)
                intent.putExtra("titanSdkData",
                    "{\"error\": \"Операция возможна только при открытой смене\"}")
                this@KassaFragment.activity?.sendBroadcast(intent)
                if (!this@KassaFragment.callByIntent)
                    activity?.finish()
            } else
                showSkoMessage("Операция возможна только при открытой смене")
            return
        }
        if (!withoutNewLoadingDialog)
            launch { showLoadingDialog() }
        // MoneyOrderHandler gets the sum and direction, so the result handling knows what was
        // ordered.
        SkoManager.moneyOrder(sum, isDeposit, MoneyOrderHandler(this, sum, isDeposit))
    }

    suspend fun openShift(sum: Double) {
        // For ZPOS the terminal is asked to open its day first, on the IO dispatcher. The result
        // is only logged or shown, and the shift opens whatever status comes back.
        if (BuildUtil.isCardPaymentsAllowed()) {
            when (settingsKeeper.cardPaymentType) {
                CardPaymentType.ZPOS -> {
                    val operationResult = withContext(Dispatchers.IO) {
                        KassaFragmentOpenShiftOperationResult(this@KassaFragment)(this)
                    }
                    if (operationResult[0] != "0") {
                        Log.e(CardPaymentType.ZPOS.toString(), "OperationType: 5 StatusCode: ${operationResult[0]} StatusDesc: ${operationResult[1]}")
                        Toast.makeText(
                            context,
                            "${CardPaymentType.ZPOS}: ${operationResult[1]}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    else
                        Log.d(CardPaymentType.ZPOS.toString(), "OperationType: 5 StatusCode: ${operationResult[0]} StatusDesc: ${operationResult[1]}")
                }
                else -> {}
            }
        }
        // The device time is synced before the shift opens, and KassaFragmentOpenShiftHandler gets
        // the opening sum to use once the shift is open.
        syncSko()
        SkoManager.openShift(KassaFragmentOpenShiftHandler(this, sum))
    }

    private suspend fun syncSko() {
        SkoManager.syncTime(KassaFragmentSyncSkoHandler())
    }

    /**
     * Fetches the shift totals into SkoInfoKeeper through its handler, then repaints and refreshes
     * the device info in that order.
     */
    suspend fun refreshShiftInfo() {
        SkoManager.shiftInfo(KassaFragmentRefreshShiftInfoHandler())
        setupUI()
        refreshSkoInfo()
    }

    /**
     * An error is ignored, so the counter and shift flag keep their last values. Each field is
     * updated only when the response has its key, then the status line is redrawn.
     */
    suspend fun refreshSkoInfo() {
        SkoManager.info(object : SkoManager.Handler {
            override suspend fun onError(error: String) {
            }

            override suspend fun onOk(data: JSONObject) {
                if (data.has("documentsCount")) {
                    SkoInfoKeeper.documentsToSendCount =
                        data.getInt("documentsCount")
                }
                if (data.has("shiftIsOpen")) {
                    SkoInfoKeeper.isShiftOpen = data.getBoolean("shiftIsOpen")
                }
                updateStatus()
            }
        })
    }

    /**
     * The only place that writes the pending-documents line; the broadcast receiver, onResume and
     * refreshSkoInfo all go through it.
     */
    fun updateStatus() {
        view?.findViewById<TextView>(R.id.status)?.apply {
            text = "Ожидают отправки: ${SkoInfoKeeper.documentsToSendCount}"
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            200 -> {
                // Only request 200, the terminal day close, is handled. When no order can be read
                // from the result, the method returns and no Z-report is printed.
                val go = GTConnectOrder.getOrder(data) ?: return
                // A non-empty ResultText is shown to the user; the Z-report prints whether the
                // text is there or not.
                if (go.map.containsKey("ResultText")) {
                    val resultText = go.map["ResultText"] as String?
                    if (!resultText.isNullOrEmpty())
                    {
                        Toast.makeText(
                            context,
                            resultText,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                printZReport()
            }
        }
    }

    companion object {

        fun newInstance(): KassaFragment {
            return KassaFragment()
        }

        /**
         * Packs the SDK flags, action and request into the arguments that onViewCreated reads
         * back; the request is read only for the moneyOrder action.
         */
        fun newInstance(
            callFromSdk: Boolean = false,
            callByIntent: Boolean = false,
            sdkAction: String,
            request: MoneyOrderRequest
        ): KassaFragment {
            val fragment = KassaFragment()
            val bundle = Bundle()
            bundle.putBoolean("call_from_sdk", callFromSdk)
            bundle.putBoolean("call_by_intent", callByIntent)
            bundle.putString("titanSdkAction", sdkAction)
            bundle.putParcelable("titanSdkData", request)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Same as above without a request, so onViewCreated gets null for titanSdkData and keeps a
         * default MoneyOrderRequest.
         */
        fun newInstance(
            callFromSdk: Boolean = false,
            callByIntent: Boolean = false,
            sdkAction: String
        ): KassaFragment {
            val fragment = KassaFragment()
            val bundle = Bundle()
            bundle.putBoolean("call_from_sdk", callFromSdk)
            bundle.putBoolean("call_by_intent", callByIntent)
            bundle.putString("titanSdkAction", sdkAction)
            fragment.arguments = bundle
            return fragment
        }
    }
}
