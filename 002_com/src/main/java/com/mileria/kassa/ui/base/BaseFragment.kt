package com.mileria.kassa.ui.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import by.calrimex.titansdk.response.BaseResponse
import by.calrimex.titansdk.response.CheckResponse
import by.calrimex.titansdk.response.DocResponse
import by.calrimex.titansdk.response.Statuses
import com.google.gson.Gson
import com.mileria.kassa.MainActivity
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.CloseCheckData
import com.mileria.kassa.data.models.DocumentHeader
import com.mileria.kassa.data.models.MoneyOrder
import com.mileria.kassa.data.models.Rollback
import com.mileria.kassa.db.entity.UnprintedDocument
import com.mileria.kassa.domain.KassaOrdersKeeper
import com.mileria.kassa.domain.SettingsKeeper
import com.mileria.kassa.printer.PrintableDevice.PrinterResponse
import com.mileria.kassa.services.PrintService
import com.mileria.kassa.ui.close_bill.CloseBillFragment
import com.mileria.kassa.ui.dialogs.QuestionDialog
import com.mileria.kassa.ui.dialogs.TitanLoadingDialog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Base of every screen. Coroutines launched from a fragment run on the main thread and are
 * cancelled when the fragment is destroyed. While the fragment is resumed it listens for the
 * results of PrintService and for the card-terminal broadcast it sends to itself (zPosIntent).
 */
abstract class BaseFragment : Fragment(), CoroutineScope {

    /**
     * Receives the card-terminal intent sent through zPosIntent().
     */
    interface IzPosHundler {
        fun onReceive(context: Context, intent: Intent)
    }

    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Set from the fragment arguments when the screen serves an SDK call; sdkAction is the action
     * the answer is broadcast on.
     */
    var callFromSdk = false
    var callByIntent = false
    var sdkAction: String = ""

    /**
     * Guards the buttons against a second start of the same operation. hideLoadingDialog()
     * releases it.
     */
    var uiLocked = false

    val settingsKeeper: SettingsKeeper = SettingsKeeper()

    var zPosHundler: IzPosHundler? = null

    /**
     * Runs once after the next PrintService result, then is dropped.
     */
    private var finalizer: (() -> Unit)? = null

    private var loadingDialog: TitanLoadingDialog? = null

    /**
     * Text of the loading dialog while it is shown.
     */
    var loadinDialogText: String = ""
        set(value) {
            field = value
            runOnMain { loadingDialog?.setMessage(value) }
        }

    private val mainHandler = Handler(Looper.getMainLooper())

    private val printServiceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onPrintServiceResult(intent)
        }
    }

    private val zPosReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            zPosHundler?.onReceive(context, intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Both broadcasts come from this app only.
        ContextCompat.registerReceiver(requireActivity(), printServiceReceiver,
            IntentFilter(PrintService.SERVICE_FILTER_NAME), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(requireActivity(), zPosReceiver,
            IntentFilter(ZPOS_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        requireActivity().unregisterReceiver(printServiceReceiver)
        requireActivity().unregisterReceiver(zPosReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    /**
     * Handlers call these from any thread; the dialog work is done on the main thread.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    fun showLoadingDialog() {
        runOnMain {
            if (loadingDialog == null && isAdded && !childFragmentManager.isStateSaved) {
                loadingDialog = TitanLoadingDialog.newInstance().also {
                    it.isCancelable = false
                    it.show(childFragmentManager, "loading_dialog")
                }
            }
        }
    }

    fun hideLoadingDialog() {
        uiLocked = false
        runOnMain {
            loadingDialog?.dismissAllowingStateLoss()
            loadingDialog = null
        }
    }

    fun showSkoMessage(message: String) {
        runOnMain {
            if (isAdded && !childFragmentManager.isStateSaved)
                QuestionDialog.newInstance(object : QuestionDialog.ClickHandler {}, "Сообщение СКО",
                    message, "OK", "", true).show(childFragmentManager, "sko_message")
        }
    }

    fun checkPrinter(): PrinterResponse = PrintService.checkPrinter()

    fun setFinalizer(finalizer: () -> Unit) {
        this.finalizer = finalizer
    }

    /**
     * The intent the fragment sends to itself to start a card-terminal operation; the receiver
     * registered in onResume hands it to zPosHundler.
     */
    fun zPosIntent(): Intent = Intent(ZPOS_ACTION).setPackage(requireContext().packageName)

    /**
     * Prints one step of a closed check; the result comes back to onPrintServiceResult.
     */
    fun applyCheckStep(data: CloseCheckData, step: String) {
        val intent = Intent(context, PrintService::class.java)
        intent.putExtra(PrintService.ACTION, step)
        intent.putExtra(PrintService.DATA, data)
        context?.startService(intent)
    }

    /**
     * The end of every print job. A failed document is kept for "reprint"; a check goes on with
     * its next step; then the operation is finished: the SDK caller gets its answer, or the
     * finalizer runs, and a closed bill is cleared.
     */
    private fun onPrintServiceResult(intent: Intent) {
        val action = intent.getStringExtra(PrintService.ACTION) ?: return
        val data: Parcelable? = intent.getParcelableExtra(PrintService.DATA)
        val result: PrinterResponse =
            intent.getParcelableExtra(PrintService.PRINTER_RESULT_VALUE) ?: PrinterResponse()

        keepUnprintedDocument(action, data, result.hasError)

        if (!result.hasError && data is CloseCheckData) {
            val nextStep = nextCheckStep(action, data)
            if (nextStep != null) {
                applyCheckStep(data, nextStep)
                return
            }
        }

        hideLoadingDialog()

        // A PDF goes to the user: the control tape to a viewer, the e-check to the share sheet.
        if (!result.hasError && action in listOf(PrintService.PRINT_CONTROL_TAPE_PDF, PrintService.PRINT_CHECK_PDF, PrintService.PRINT_PRODUCT_CHECK_PDF)) {
            val uri = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", MileRiaApplication.pdfFile())
            startActivity(if (action == PrintService.PRINT_CONTROL_TAPE_PDF)
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            else Intent.createChooser(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))
        }

        // The same end as CloseBillFragment's request code 300.
        val billClosed = this is CloseBillFragment
        if (billClosed) {
            KassaOrdersKeeper.currentOrder.clearBill()
            MileRiaApplication.appState = 1
        }

        if (callFromSdk) {
            activity?.sendBroadcast(Intent(sdkAction).putExtra("titanSdkData", sdkAnswer(data, result)))
            if (!callByIntent) activity?.finish()
            return
        }

        if (result.hasError)
            Toast.makeText(context, result.errorText, Toast.LENGTH_LONG).show()

        val finalizer = this.finalizer
        this.finalizer = null
        finalizer?.invoke()

        if (billClosed)
            (activity as MainActivity).openMainScreen()
    }

    /**
     * A product check is followed by the fiscal check, printed the way printDocument prints a
     * check without a product part; a paper check is followed by its copy when one was asked for.
     */
    private fun nextCheckStep(action: String, data: CloseCheckData): String? {
        if (action in listOf(PrintService.PRINT_PRODUCT_CHECK, PrintService.PRINT_PRODUCT_CHECK_COURIER,
                PrintService.PRINT_PRODUCT_CHECK_PDF) && data.fiscalCheck != null) {
            return if (data.sendEmail) {
                if (settingsKeeper.externalCheck) PrintService.PRINT_FAKE else PrintService.PRINT_CHECK_PDF
            } else PrintService.PRINT_CHECK
        }
        if (action == PrintService.PRINT_CHECK && data.needCopy) return PrintService.PRINT_CHECK_COPY
        return null
    }

    /**
     * Keeps the document of a failed print for the "reprint" operation (the last one only) and
     * drops it once it has been printed. Runs in the application scope, since the screen may be
     * left right after.
     */
    private fun keepUnprintedDocument(action: String, data: Parcelable?, failed: Boolean) {
        if (data == null || action !in REPRINTABLE_ACTIONS) return
        val document = Gson().toJson(data)
        MileRiaApplication.instance.launch(Dispatchers.IO) {
            val dao = MileRiaApplication.instance.database.unprintedDocumentDao()
            if (failed) {
                dao.clear()
                dao.insert(UnprintedDocument(action, document))
            } else {
                val stored: UnprintedDocument? = dao.getDocument()
                if (stored != null && stored.action == action && stored.document == document) dao.clear()
            }
        }
    }

    /**
     * The JSON the SDK caller of sdkAction expects; a print error goes along as "printer_error".
     */
    private fun sdkAnswer(data: Parcelable?, result: PrinterResponse): String {
        when (sdkAction) {
            "by.calrimex.titansdk.check" -> {
                val check = (data as? CloseCheckData)?.let { it.fiscalCheck ?: it.productCheck }
                val baseResponse = if (result.hasError) BaseResponse(Statuses.INTERNALERROR, result.errorText)
                else BaseResponse(Statuses.OK)
                val date = check?.header?.date ?: ""
                return Gson().toJson(
                    CheckResponse(
                        DocResponse(
                            baseResponse,
                            check?.header?.chequeNumber ?: "",
                            // the date as the SDK gives it for the other documents
                            if (date.isEmpty()) "" else String.format("%s.%s.%s %s", date.substring(6..9),
                                date.substring(3..4), date.substring(0..1), date.substring(11)),
                            check?.header?.uid ?: ""
                        ),
                        check?.cashSum ?: 0.0,
                        check?.cashlessSum ?: 0.0,
                        check?.otherSum ?: 0.0
                    )
                )
            }
            "by.calrimex.titansdk.printTape" -> {
                return Gson().toJson(
                    if (result.hasError) BaseResponse(Statuses.INTERNALERROR, result.errorText)
                    else BaseResponse(Statuses.OK)
                )
            }
            "by.calrimex.titansdk.xReport", "by.calrimex.titansdk.closeShift", "by.calrimex.titansdk.reprintZ" -> {
                val json = if (data == null) JSONObject() else JSONObject(Gson().toJson(data))
                json.put("countersCount", json.optJSONArray("counters")?.length() ?: 0)
                if (result.hasError) json.put("printer_error", result.errorText)
                return json.toString()
            }
            else -> {
                val header: DocumentHeader? = when (data) {
                    is CloseCheckData -> (data.fiscalCheck ?: data.productCheck)?.header
                    is MoneyOrder -> data.header
                    is Rollback -> data.header
                    else -> null
                }
                val json = JSONObject()
                header?.let {
                    json.put("chequeNumber", it.chequeNumber)
                    json.put("date", it.date)
                    json.put("uid", it.uid)
                }
                if (result.hasError) json.put("printer_error", result.errorText)
                return json.toString()
            }
        }
    }

    companion object {
        private const val ZPOS_ACTION = "zpos_operation"

        /**
         * The actions "reprint" (printUnprintedDocument) can print again.
         */
        private val REPRINTABLE_ACTIONS = listOf(
            PrintService.PRINT_CHECK, PrintService.PRINT_PRODUCT_CHECK_COURIER, PrintService.PRINT_PRODUCT_CHECK,
            PrintService.PRINT_CHECK_COPY, PrintService.PRINT_MONEY_ORDER, PrintService.PRINT_ROLLBACK
        )
    }
}
