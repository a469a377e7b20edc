/*
 * Provides the cash register's operations screen: annulling a cheque, printing a cheque copy,
 * reprinting the unprinted document, switching the sale or return state, clearing the bill,
 * reloading products and stores, and the card terminal's day close and short report. When its
 * arguments carry call_from_sdk, it hides the buttons unrelated to the requested SDK action and
 * clicks the matching button itself. Answers go back as a broadcast whose action is the SDK action
 * string and whose titanSdkData extra is a small JSON object. The printer is connected in onCreate
 * and disconnected in onDestroy. The pending-documents label follows a broadcast receiver that is
 * registered in onResume and unregistered in onPause. Card terminal work goes either through
 * zPosHundler or through an external app started with request code 200, whose result arrives in
 * onActivityResult.
 */
package com.mileria.kassa.ui.operation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import by.calrimex.titansdk.request.RollbackRequest
import com.google.gson.Gson
import com.mileria.kassa.MainActivity
import com.mileria.kassa.R
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.DocTypes
import com.mileria.kassa.data.models.Check
import com.mileria.kassa.data.models.Rollback
import com.mileria.kassa.db.entity.JournalItem
import com.mileria.kassa.domain.AppMode
import com.mileria.kassa.domain.CardPaymentType
import com.mileria.kassa.domain.KassaOrdersKeeper
import com.mileria.kassa.domain.MoySklad
import com.mileria.kassa.domain.SkoInfoKeeper
import com.mileria.kassa.domain.SkoManager
import com.mileria.kassa.services.PrintService
import com.mileria.kassa.ui.base.BaseFragment
import com.mileria.kassa.ui.custom.TitanImageTextButton
import com.mileria.kassa.ui.dialogs.InputDialog
import com.mileria.kassa.ui.dialogs.InputMoneyDialog
import com.mileria.kassa.utils.BuildUtil
import java.util.HashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mdd.libs.gtpos.connect.GTConnectOrder
import org.json.JSONObject

class OperationFragment : BaseFragment() {

    private lateinit var viewModel: OperationViewModel

    /**
     * Cheque number taken from the titanSdkData argument. In reprint mode an empty value means
     * "reprint the unprinted document" and a non-empty value means "print a copy of this cheque".
     * It is also appended to the cancel button's label and passed straight to rollback or
     * printCheckCopy when called from the SDK.
     */
    private var sdkChequeNumber = ""



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with disconnectPrinter in onDestroy, so the printer stays connected for the
        // fragment's whole lifetime, not just while it is visible.
        PrintService.connectPrinter()

        // Each intent this handler receives is handed to onReceiveOperation inside a new
        // coroutine, so onReceive itself returns at once.
        zPosHundler = object : BaseFragment.IzPosHundler {
            override fun onReceive(context: Context, intent: Intent) {
                launch {
                    onReceiveOperation(intent, context)
                }
            }

        }
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter()
        // Refreshes the label from the stored count before any broadcast arrives, so the screen is
        // correct even if no new count is sent while it is visible.
        updateStatus()
        intentFilter.addAction("action.document.tosent")
        // Must stay balanced with the unregisterReceiver call in onPause, because Android throws
        // when unregistering a receiver that is not registered.
        activity?.let { ContextCompat.registerReceiver(it, statusReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED) }

    }

    override fun onPause() {
        super.onPause()
        activity?.unregisterReceiver(statusReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        PrintService.disconnectPrinter()

    }

    /**
     * Keeps the pending-documents count in SkoInfoKeeper rather than in the fragment, so
     * updateStatus in the next onResume still shows the last value. A missing "count" extra is
     * read as 0.
     */
    private val statusReceiver : BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val count = intent.getIntExtra("count", 0)
            SkoInfoKeeper.documentsToSendCount = count
            updateStatus()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.operation_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(OperationViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both flags default to false when the fragment was made by the no-argument newInstance,
        // so normal use never enters the SDK branches.
        callFromSdk = arguments?.getBoolean("call_from_sdk") ?: false
        callByIntent = arguments?.getBoolean("call_by_intent") ?: false
        // Reset to empty so that, outside SDK mode, sdkAction never matches the SDK action strings
        // checked later.
        sdkAction = ""

        if(callFromSdk) {
            sdkAction = arguments?.getString("titanSdkAction") ?: ""
            sdkChequeNumber = arguments?.getString("titanSdkData") ?: ""

            // In SDK mode return and clear-bill are hidden because they change the local sale
            // state rather than answering the SDK request.
            requireView().findViewById<TitanImageTextButton>(R.id.return_button).visibility = View.GONE
            requireView().findViewById<TitanImageTextButton>(R.id.clear_bill_button).visibility = View.GONE

            if(sdkAction == "by.calrimex.titansdk.rollback") {
                // Disabled rather than hidden: the user cannot tap it, but the automatic
                // callOnClick at the end of this method still runs its listener, since callOnClick
                // does not check the enabled state.
                requireView().findViewById<TitanImageTextButton>(R.id.cancel_button).isEnabled = false

                requireView().findViewById<TitanImageTextButton>(R.id.reprint_button).visibility = View.GONE
                requireView().findViewById<TitanImageTextButton>(R.id.check_copy_button).visibility = View.GONE
            }
            else if(sdkAction == "by.calrimex.titansdk.reprint") {
                requireView().findViewById<TitanImageTextButton>(R.id.cancel_button).visibility = View.GONE

                // An empty number leaves the reprint button visible but disabled for the automatic
                // click. A number such as "15" instead hides reprint and keeps the disabled copy
                // button for it.
                if(sdkChequeNumber.isEmpty()) {
                    requireView().findViewById<TitanImageTextButton>(R.id.check_copy_button).visibility = View.GONE
                    requireView().findViewById<TitanImageTextButton>(R.id.reprint_button).isEnabled = false
                }
                else {
                    requireView().findViewById<TitanImageTextButton>(R.id.reprint_button).visibility = View.GONE
                    requireView().findViewById<TitanImageTextButton>(R.id.check_copy_button).isEnabled = false
                }
            }
        }

        // With SDK number "15" the label gets " № 15" appended. Otherwise the label is used as it
        // is.
        requireView().findViewById<TitanImageTextButton>(R.id.cancel_button)
            .setText("Аннулирование чека" + if(callFromSdk) " № $sdkChequeNumber" else "")
        requireView().findViewById<TextView>(R.id.appmode_label)
            .text = MileRiaApplication.appMode.toString()


        if(MileRiaApplication.appState == 2) {
            requireView().findViewById<TitanImageTextButton>(R.id.return_button)
                .setText("Продажа")
        }

        // Every locked action starts with this guard: a second tap while uiLocked is set is
        // ignored. Code paths that stop early set uiLocked back to false themselves.
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            if(uiLocked) return@setOnClickListener
            uiLocked = true

            if(callFromSdk) {
                // Tells the SDK caller the request was cancelled by broadcasting {"canceled": ""}
                // on the same action it asked for. The activity is finished only when callByIntent
                // is false.
                val intent = Intent(sdkAction)
                intent.putExtra("titanSdkData", "{\"canceled\": \"\"}")
                activity?.sendBroadcast(intent)

                if(!callByIntent) activity?.finish()

                return@setOnClickListener
            }

            // appState 3 goes back to the kassa screen, any other state to the main screen.
            if(MileRiaApplication.appState == 3) {
                (activity as MainActivity).openKassaScreen()
            }
            else (activity as MainActivity).openMainScreen()

        }

        if(MileRiaApplication.appState == 3)
            requireView().findViewById<TitanImageTextButton>(R.id.cancel_button)
            .visibility = View.GONE

        requireView().findViewById<TitanImageTextButton>(R.id.cancel_button).setOnClickListener {
            if(uiLocked) return@setOnClickListener
            uiLocked = true

            // The printer is checked before the cheque number is asked for, so a printer error is
            // shown at once and the lock is released without opening the dialog.
            val checkRes = checkPrinter()
            if(checkRes.hasError) {
                Toast.makeText(context, checkRes.errorText, Toast.LENGTH_LONG).show()
                uiLocked = false
                return@setOnClickListener
            }

            if(callFromSdk) {
                rollback(sdkChequeNumber)

                return@setOnClickListener
            }

            // The entered number reaches RollbackInputHandler, which holds this fragment. In SDK
            // mode the dialog is skipped and the number from the arguments is used.
            InputDialog.newInstance(
                RollbackInputHandler(this),
                "Аннулировать",
                "",
                "",
                isNumeric = true
            ).show(childFragmentManager, "InputCheckNumberDialog")
        }

        if(MileRiaApplication.appState == 3) {
            requireView().findViewById<TitanImageTextButton>(R.id.return_button)
                .visibility = View.GONE
        }

        requireView().findViewById<TitanImageTextButton>(R.id.return_button).setOnClickListener {
            // Toggles between states 1 and 2. State 2 becomes 1, and any other value, including 1,
            // becomes 2. State 3 never gets here because the button is hidden in that state.
            MileRiaApplication.appState =
                if (MileRiaApplication.appState == 2)
                    1
                else 2

            // The bill is cleared only when it holds more than one kassa order. With one order it
            // is kept as it is.
            if (KassaOrdersKeeper.currentOrder.kassaOrders.size > 1)
                KassaOrdersKeeper.currentOrder.clearBill()
            (activity as MainActivity).openMainScreen()
        }

        if(MileRiaApplication.appState == 3) {
            requireView().findViewById<TitanImageTextButton>(R.id.check_copy_button)
                .visibility = View.GONE
        }

        requireView().findViewById<TitanImageTextButton>(R.id.check_copy_button).setOnClickListener {
            if(uiLocked) return@setOnClickListener
            uiLocked = true

            // Same printer check as the cancel button, done before the cheque number is asked for.
            val checkRes = checkPrinter()
            if(checkRes.hasError) {
                Toast.makeText(context, checkRes.errorText, Toast.LENGTH_LONG).show()
                uiLocked = false
                return@setOnClickListener
            }

            if(callFromSdk) {
                printCheckCopy(sdkChequeNumber)

                return@setOnClickListener
            }

            InputDialog.newInstance(
                PrintCheckCopyInputHandler(this),
                "Печатать копию",
                "",
                "",
                isNumeric = true
            ).show(childFragmentManager, "InputCheckNumberDialog")
        }

        if(MileRiaApplication.appState == 3) {
            requireView().findViewById<TitanImageTextButton>(R.id.clear_bill_button)
                .visibility = View.GONE
        }

        // No uiLocked guard here: clearing and navigating happen synchronously in one step.
        requireView().findViewById<TitanImageTextButton>(R.id.clear_bill_button).setOnClickListener {
            KassaOrdersKeeper.currentOrder.clearBill()
            (activity as MainActivity).openMainScreen()
        }

        if(MileRiaApplication.appState == 3)
            requireView().findViewById<TitanImageTextButton>(R.id.reprint_button)
                .visibility = View.GONE

        requireView().findViewById<TitanImageTextButton>(R.id.reprint_button).setOnClickListener {
            if(uiLocked) return@setOnClickListener
            uiLocked = true

            // The loading dialog is shown before the coroutine starts. printUnprintedDocument runs
            // in the fragment's coroutine scope.
            showLoadingDialog()
            launch {
                printUnprintedDocument()
            }
        }

        // Outside the one app mode checked here, the product and store update buttons are hidden,
        // so their listeners below can only be reached in that mode.
        if(MileRiaApplication.appMode != AppMode.POS_MOY_SKLAD) {
            requireView().findViewById<TitanImageTextButton>(R.id.update_products_button).visibility =
                View.GONE

            requireView().findViewById<TitanImageTextButton>(R.id.update_store_button).visibility =
                View.GONE
        }
        requireView().findViewById<TitanImageTextButton>(R.id.update_products_button)
            .setOnClickListener {
                if(uiLocked) return@setOnClickListener
                uiLocked = true

                // The loading indicator is started in a coroutine, while getProducts is called
                // right away on this thread. The result is delivered to ProductsLoadHandler.
                launch {
                    showLoading()
                }

                MoySklad.getProducts(requireContext(), ProductsLoadHandler(this))
            }

        requireView().findViewById<TitanImageTextButton>(R.id.update_store_button)
            .setOnClickListener {
                if(uiLocked) return@setOnClickListener
                uiLocked = true

                showLoadingDialog()
                launch {
                    updateRetailStores()
                }
            }

        // Card terminal buttons are shown only when the build allows card payments and the screen
        // was not opened from the SDK.
        if(!BuildUtil.isCardPaymentsAllowed() || callFromSdk) {
            requireView().findViewById<TitanImageTextButton>(R.id.card_cancel_button).visibility =
                View.GONE

            requireView().findViewById<TitanImageTextButton>(R.id.close_day_button).visibility =
                View.GONE

            requireView().findViewById<TitanImageTextButton>(R.id.terminl_short_report).visibility =
                View.GONE
        }
        requireView().findViewById<TitanImageTextButton>(R.id.card_cancel_button)
            .setOnClickListener {
                if(uiLocked) return@setOnClickListener
                uiLocked = true

                // Asks for the cancelled cheque's amount, starting at 0.0 and not accepting an
                // empty sum. The value goes to MoneyInputHandler.
                InputMoneyDialog.newInstance(
                    MoneyInputHandler(this),
                    0.0,
                    "Сумма отменяемого чека",
                    "",
                    enableEmptySum = false,
                    isMoneyDialog = true,
                    sumIsMaxSum = false).show(childFragmentManager, "card_sum")
            }
        requireView().findViewById<TitanImageTextButton>(R.id.close_day_button)
            .setOnClickListener {
                if(uiLocked) return@setOnClickListener
                uiLocked = true

                // The ZPOS branch runs passOperationFour in a coroutine. The GTPOS branch starts
                // the external payment app. Any other payment type does nothing.
                when(settingsKeeper.cardPaymentType) {

                    CardPaymentType.ZPOS -> {
                        launch {
                            passOperationFour()
                        }
                    }
                    CardPaymentType.GTPOS -> {
                        val params: HashMap<String, String> = HashMap()
                        params["OperationType"] = "CloseDay"
                        // The report type depends on the full_report_close_day setting: true asks
                        // for the full report, false for the short one.
                        params["ReportType"] = if(settingsKeeper.full_report_close_day) "ReportFull" else "ReportShort"
                        val order = GTConnectOrder(params)
                        val intent = Intent()
                        val packageManager: PackageManager? = activity?.packageManager
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launch activity. The component is then null and only a toast
                        // is shown.
                        val launchIntent: Intent? = packageManager?.getLaunchIntentForPackage("by.a3c.gtpos")
                        val component = launchIntent?.component
                        if (component == null) {
                            Toast.makeText(context, "Ошибка запуска ПО для оплаты картой", Toast.LENGTH_LONG).show()
                        } else {
                            // Only the class name of the launch activity is reused. The order
                            // travels as a serialized extra, and the reply comes back in
                            // onActivityResult under request code 200.
                            intent.setClassName("by.a3c.gtpos", component.className)
                            intent.putExtra("GTConnectOrder", order)
                            try {
                                startActivityForResult(intent, 200)
                            } catch (e: Exception) {
                                Toast.makeText(context, "Ошибка запуска ПО для оплаты картой", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                    else -> {}
                }

                // The lock is released as soon as the operation is dispatched, without waiting for
                // the coroutine or the external app to finish.
                uiLocked = false
            }
        requireView().findViewById<TitanImageTextButton>(R.id.terminl_short_report)
            .setOnClickListener {
                if(uiLocked) return@setOnClickListener
                uiLocked = true

                // Same dispatch as day close, but the ZPOS branch runs passOperationSix and the
                // GTPOS order always asks for a short DayReport.
                when(settingsKeeper.cardPaymentType) {

                    CardPaymentType.ZPOS -> {
                        launch {
                            passOperationSix()
                        }
                    }
                    CardPaymentType.GTPOS -> {
                        val params: HashMap<String, String> = HashMap()
                        params["OperationType"] = "DayReport"
                        params["ReportType"] =  "ReportShort"
                        val order = GTConnectOrder(params)
                        val intent = Intent()
                        val packageManager: PackageManager? = activity?.packageManager
                        val launchIntent: Intent? = packageManager?.getLaunchIntentForPackage("by.a3c.gtpos")
                        val component = launchIntent?.component
                        if (component == null) {
                            Toast.makeText(context, "Ошибка запуска ПО для оплаты картой", Toast.LENGTH_LONG).show()
                        } else {
                            intent.setClassName("by.a3c.gtpos", component.className)
                            intent.putExtra("GTConnectOrder", order)
                            try {
                                startActivityForResult(intent, 200)
                            } catch (e: Exception) {
                                Toast.makeText(context, "Ошибка запуска ПО для оплаты картой", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                    else -> {}
                }
                uiLocked = false

            }

        // Автоматически запускаем действие, запрошенное через SDK
        if(callFromSdk) {
            // Reuses the button listeners so that the printer check, the uiLocked guard and the
            // SDK replies apply exactly as for a user tap.
            launch {
                if(sdkAction == "by.calrimex.titansdk.rollback") {

                    requireView().findViewById<TitanImageTextButton>(R.id.cancel_button).callOnClick()

                } else if(sdkAction == "by.calrimex.titansdk.reprint") {

                    if(sdkChequeNumber.isEmpty()) requireView().findViewById<TitanImageTextButton>(R.id.reprint_button).callOnClick()
                    else requireView().findViewById<TitanImageTextButton>(R.id.check_copy_button).callOnClick()
                }
            }
        }
    }

    /**
     * Looks the cheque up in the journal and refuses it if it is missing, is not a CHECK document,
     * or has already been annulled. Otherwise it prints the copy. Only the refusal paths release
     * uiLocked here.
     */
    fun printCheckCopy(number: String) {
        launch {
            var item: JournalItem? = null
            withContext(Dispatchers.IO) {
                // loadJournalItem fills the holder's element. If it sets nothing, element stays
                // null and the "not found" branch is taken.
                item = Ref.ObjectRef<JournalItem?>().also { loadJournalItem(it, number) }.element
            }

            if(item == null) {
                Toast.makeText(context, "Чек не найден!", Toast.LENGTH_LONG).show()

                uiLocked = false
                return@launch
            }

            val itm = item!!
            // The journal stores the document type as an enum ordinal, so the match depends on
            // DocTypes.CHECK keeping its position in the enum.
            if (itm.type != DocTypes.CHECK.ordinal) {
                Toast.makeText(context, "Чек не найден!", Toast.LENGTH_LONG).show()

                uiLocked = false
                return@launch
            }

            val check = Gson().fromJson(itm.decodeDocument(), Check::class.java)

            var rollbacks: List<JournalItem>? = null
            withContext(Dispatchers.IO) {
                rollbacks = Ref.ObjectRef<List<JournalItem>?>().also { loadRollbacks(it) }.element
            }

            // Every rollback in the journal is decoded and compared by cheque number. For example,
            // cheque 15 is refused if any rollback has checkNumber 15. The cost grows with the
            // number of rollbacks stored.
            if(rollbacks != null && rollbacks!!.isNotEmpty()) {
                for (rollbk in rollbacks!!) {
                    val rollback = Gson().fromJson(rollbk.decodeDocument(), Rollback::class.java)

                    if (rollback.checkNumber == check.header.chequeNumber) {
                        Toast.makeText(context, "Чек был аннулирован!", Toast.LENGTH_LONG).show()

                        uiLocked = false
                        return@launch
                    }
                }
            }

            launch {
                applyPrintCheckCopy(check)
            }

        }
    }

    /**
     * Annuls a cheque after the same lookup and already-annulled checks as printCheckCopy. The
     * loading dialog is shown first and hidden on each refusal path. In SDK mode refusals are sent
     * as {"error": ...} broadcasts, otherwise as toasts.
     */
    fun rollback(number: String) {
        showLoadingDialog()

        launch {
            var item: JournalItem? = null
            withContext(Dispatchers.IO) {
                item = Ref.ObjectRef<JournalItem?>().also { loadJournalItem(it, number) }.element
            }

            // A missing item and a non-CHECK item are reported the same way, as "not found".
            if(item == null || item!!.type != DocTypes.CHECK.ordinal) {
                hideLoadingDialog()

                if(callFromSdk) {

                    val intent = Intent("by.calrimex.titansdk.rollback")
                    intent.putExtra("titanSdkData", "{\"error\": \"Чек не найден!\"}")
                    activity?.sendBroadcast(intent)

                    // The activity is closed only when the fragment was not started by intent, the
                    // same rule the back button follows.
                    if(!callByIntent) activity?.finish()
                }
                else {

                    Toast.makeText(context, "Чек не найден!", Toast.LENGTH_LONG).show()
                }

                return@launch
            }

            val check = Gson().fromJson(item!!.decodeDocument(), Check::class.java)

            var rollbacks: List<JournalItem>? = null
            withContext(Dispatchers.IO) {
                rollbacks = Ref.ObjectRef<List<JournalItem>?>().also { loadRollbacks(it) }.element
            }

            if(rollbacks != null && rollbacks!!.isNotEmpty()) {

                for (rollbk in rollbacks!!) {
                    val rollback = Gson().fromJson(rollbk.decodeDocument(), Rollback::class.java)

                    if (rollback.checkNumber == check.header.chequeNumber) {

                        hideLoadingDialog()

                        if(callFromSdk) {

                            val intent = Intent("by.calrimex.titansdk.rollback")
                            intent.putExtra("titanSdkData", "{\"error\": \"Чек был аннулирован ранее!\"}")
                            activity?.sendBroadcast(intent)

                            if(!callByIntent) activity?.finish()
                        }
                        else {

                            Toast.makeText(context, "Чек был аннулирован ранее!", Toast.LENGTH_LONG).show()
                        }
                        return@launch
                    }
                }
            }

            // The request carries the cheque number and its totals split by payment kind: total,
            // cashless, cash and other sums.
            val json = JSONObject()
            json.put("id", check.header.chequeNumber)
            json.put("totalSum", check.header.totalSum)
            json.put("totalCashlessSum", check.cashlessSum)
            json.put("totalCashSum", check.cashSum)
            json.put("totalOtherSum", check.otherSum)

            // The outcome is handled by OperationFragmentRollbackHandler, which receives this
            // fragment and the parsed cheque.
            SkoManager.rollback(json.toString(), OperationFragmentRollbackHandler(this@OperationFragment, check))

        }
    }

    companion object {
        /**
         * Creates the screen without arguments, so callFromSdk and callByIntent read as false in
         * onViewCreated.
         */
        fun newInstance() =
            OperationFragment()

        /**
         * Fixes the action to the SDK rollback action and stores the request's cheque number as
         * titanSdkData, which onViewCreated reads into sdkChequeNumber.
         */
        fun newInstance(callFromSdk: Boolean = false, callByIntent: Boolean = false, request: RollbackRequest) =
            OperationFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("call_from_sdk", callFromSdk)
                    putBoolean("call_by_intent", callByIntent)
                    putString("titanSdkData", request.chequeNumber)
                    putString("titanSdkAction", "by.calrimex.titansdk.rollback")
                }
            }

        /**
         * General SDK entry point. The default empty chequeNumber selects reprinting the unprinted
         * document when sdkAction is the reprint action.
         */
        fun newInstance(callFromSdk: Boolean = false, callByIntent: Boolean = false,
                        sdkAction: String,
                        chequeNumber: String = "") =
            OperationFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("call_from_sdk", callFromSdk)
                    putBoolean("call_by_intent", callByIntent)
                    putString("titanSdkAction", sdkAction)
                    putString("titanSdkData", chequeNumber)
                }
            }
    }

    private fun updateStatus() {
        // Uses requireView, so it may only run while the view exists. Both of its callers,
        // onResume and the receiver registered from onResume until onPause, fall inside that
        // window.
        requireView().findViewById<TextView>(R.id.status)?.text = "Ожидают отправки: ${SkoInfoKeeper.documentsToSendCount}"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 200 from the external payment app is handled here. resultCode is not
        // consulted.
        when (requestCode) {
            200 -> {
                // Returns quietly when no order can be read from the reply, for example when data
                // is null.
                val order: GTConnectOrder = GTConnectOrder.getOrder(data)
                        ?: return
                // Shows the app's ResultText only when it is present and non-empty. Other keys of
                // the reply are ignored.
                if (order.map.containsKey("ResultText")) {
                    val resultText = order.map["ResultText"] as String?
                    if (resultText != null && !resultText.isEmpty()) {
                        Toast.makeText(context, resultText, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
