/*
 * Shows a numeric keypad for entering a PIN, then either authenticates it through SkoManager or,
 * in change-PIN mode, takes a PUK followed by a new PIN and submits both. Digits collect in
 * pinCode, one dot is drawn per digit, and the done key shows once four digits are entered. A
 * successful auth runs checkTime, then checkState, which loads device info into SkoInfoKeeper,
 * waits for it, and then either opens a screen or, for SDK callers, sends the result as a
 * broadcast. The first view may also start certificate installs, and onActivityResult carries that
 * sequence on. The uiLocked flag makes key presses and checkPin return early while it is set.
 */
package com.mileria.kassa.ui.pin

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import by.calrimex.titansdk.response.BaseResponse
import by.calrimex.titansdk.response.Statuses
import com.instacart.library.truetime.TrueTime
import com.mileria.kassa.MainActivity
import com.mileria.kassa.R
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.domain.AppMode
import com.mileria.kassa.domain.AppUpdater
import com.mileria.kassa.domain.KassaOrdersKeeper
import com.mileria.kassa.domain.SkoInfoKeeper
import com.mileria.kassa.domain.SkoManager
import com.mileria.kassa.helper.CertHelper
import com.mileria.kassa.ui.base.BaseFragment
import com.mileria.kassa.ui.dialogs.CurrentTimeDialog
import com.mileria.kassa.ui.dialogs.IncorrectTimeDialog
import com.mileria.kassa.ui.dialogs.SkoNotConnectedDialog
import com.mileria.kassa.utils.DeviceType
import com.mileria.kassa.utils.HardwareUtils
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PinCodeFragment : BaseFragment() {

    private lateinit var viewModel : PinCodeViewModel

    /**
     * Digits typed so far, one character per key press. clearPin empties it, and its string is
     * sent as the PIN or kept as the PUK.
     */
    private val pinCode = StringBuilder()

    /**
     * Empty means the next change-mode submission is the PUK. Non-empty means the next one is the
     * new PIN. The back key and a failed change both reset it.
     */
    var puk = ""

    /**
     * Taken from the arguments. After a successful auth with callFromSdk set, it is saved as
     * settingsKeeper.cashierName.
     */
    var cashier = ""

    companion object {
        /**
         * Packs the three options under the keys that onActivityCreated reads back. The defaults
         * describe an in-app start with no cashier.
         */
        fun newInstance(callFromSdk: Boolean = false, callByIntent: Boolean = false, cashier: String = ""): PinCodeFragment {
            val fragment = PinCodeFragment()
            val bundle = Bundle()
            bundle.putBoolean("call_from_sdk", callFromSdk)
            bundle.putBoolean("call_by_intent", callByIntent)
            bundle.putString("cashier", cashier)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pin_code_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(PinCodeViewModel::class.java)
        // This runs after onViewCreated, so these values are set before the user can press done.
        // Missing arguments become false or empty, the same as the newInstance defaults.
        callFromSdk = arguments?.getBoolean("call_from_sdk") ?: false
        callByIntent = arguments?.getBoolean("call_by_intent") ?: false
        cashier = arguments?.getString("cashier") ?: ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs in its own coroutine so setup below is not held up. On error it schedules itself
        // again.
        launch {
            checkConnection()
        }

        AppUpdater().deleteFiles(requireContext())

        // In change-PIN mode the first entry is the PUK, so puk starts empty and the back arrow
        // stays visible. In normal mode the back arrow is hidden, saved settings are restored from
        // file, and a non-empty error from the restore is shown as a toast.
        if (MileRiaApplication.isChangePinMode) {
            puk = ""
            requireView().findViewById<TextView>(R.id.title_action).text = "Режим изменения PIN-кода\nВведите PUK-код"
        } else {
            requireView().findViewById<TextView>(R.id.title_action).text = "Введите PIN-код"
            requireView().findViewById<ImageView>(R.id.back).visibility = View.GONE

            val errorMsg = settingsKeeper.restoreFromFile(requireContext())
            if (errorMsg.isNotEmpty()) {
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
            }
        }
        // Index 0 is the delete key, so it is passed on as -1; the digit keys map to 0..9
        arrayOf(
            requireView().findViewById<ImageView>(R.id.key_del),
            requireView().findViewById<TextView>(R.id.key_0),
            requireView().findViewById<TextView>(R.id.key_1),
            requireView().findViewById<TextView>(R.id.key_2),
            requireView().findViewById<TextView>(R.id.key_3),
            requireView().findViewById<TextView>(R.id.key_4),
            requireView().findViewById<TextView>(R.id.key_5),
            requireView().findViewById<TextView>(R.id.key_6),
            requireView().findViewById<TextView>(R.id.key_7),
            requireView().findViewById<TextView>(R.id.key_8),
            requireView().findViewById<TextView>(R.id.key_9)
        ).forEachIndexed { index, view ->
            view.setOnClickListener { keyPress(index - 1) }
        }

        // Leaves change-PIN mode, drops the captured PUK and the typed digits, and asks
        // MainActivity to open the PIN screen again in normal mode.
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            puk = ""
            clearPin()
            MileRiaApplication.isChangePinMode = false
            (activity as MainActivity).openPinCode()
        }

        // checkPin runs in a coroutine. It returns at once if uiLocked is already set, so a second
        // tap during a submission does nothing.
        requireView().findViewById<ImageView>(R.id.key_done).setOnClickListener {
            launch {
                checkPin()
            }
        }

        requireView().findViewById<TextView>(R.id.textView).text = "Titan POS Mobile 1.0.0 (221109)"

        // Device setup runs only in normal mode. On devices other than UBX_i9100 with API 29 or
        // lower, the root certificate is installed first, then the PUTS certificate, each through
        // an activity started for a result. Higher APIs skip certificates and update the fiscal
        // client unless the device is a PHONE. UBX_i9100 always updates.
        if (!MileRiaApplication.isChangePinMode) {
            if (HardwareUtils().deviceType() != DeviceType.UBX_i9100) {
                if (Build.VERSION.SDK_INT <= 29) {
                    if (!settingsKeeper.rootCertInstalled) {
                        launch {
                            // The loading dialog stays up while the install activity runs.
                            // onActivityResult hides it once the certificate steps end.
                            showLoadingDialog()
                        }
                        startActivityForResult(CertHelper().installCert(requireContext(), CertHelper.CertType.ROOT_CERT),
                            CertHelper.CertType.ROOT_CERT.id())
                    } else if (!settingsKeeper.putsCertInstalled) {
                        launch {
                            showLoadingDialog()
                        }
                        startActivityForResult(CertHelper().installCert(requireContext(), CertHelper.CertType.PUTS_CERT),
                            CertHelper.CertType.PUTS_CERT.id())
                    }
                } else {
                    if (HardwareUtils().deviceType() != DeviceType.PHONE) {
                        uiLocked = true
                        AppUpdater().updateFiscalClient(requireContext())
                        uiLocked = false
                    }
                }
            } else {
                uiLocked = true
                AppUpdater().updateFiscalClient(requireContext())
                uiLocked = false
            }
        }
    }

    /**
     * The request code tells which certificate step returned. Any other code, such as the 0 used
     * when opening date settings, matches neither branch unless it equals a certificate id.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CertHelper.CertType.ROOT_CERT.id()) {
            if (resultCode == Activity.RESULT_OK) {
                // The flag is set only on RESULT_OK. A cancelled install leaves it false, so the
                // root certificate is tried again the next time the view is created, while the
                // sequence still goes on to the PUTS certificate.
                settingsKeeper.rootCertInstalled = true
            }
            // Chains to the PUTS install if it is still missing. Otherwise this is the last step,
            // so the fiscal client update runs and the dialog is hidden.
            if (!settingsKeeper.putsCertInstalled) {
                startActivityForResult(CertHelper().installCert(requireContext(), CertHelper.CertType.PUTS_CERT),
                    CertHelper.CertType.PUTS_CERT.id())
            } else {
                if (HardwareUtils().deviceType() != DeviceType.PHONE) {
                    uiLocked = true
                    AppUpdater().updateFiscalClient(requireContext())
                    uiLocked = false
                }
                hideLoadingDialog()
            }
        } else if (requestCode == CertHelper.CertType.PUTS_CERT.id()) {
            // Same rule as the root certificate: installed only on RESULT_OK. The PUTS step is
            // always the last one, so the update and the dialog hide follow whatever the result.
            if (resultCode == Activity.RESULT_OK) {
                settingsKeeper.putsCertInstalled = true
            }
            if (HardwareUtils().deviceType() != DeviceType.PHONE) {
                uiLocked = true
                AppUpdater().updateFiscalClient(requireContext())
                uiLocked = false
            }
            hideLoadingDialog()
        }
    }

    /**
     * Index -1, the delete key, clears the whole entry rather than one digit. Keys 0 to 9 append a
     * digit and a dot, so the number of dots always equals pinCode.length.
     */
    private fun keyPress(key: Int) {
        if (uiLocked) {
            return
        }
        if (key == -1) {
            clearPin()
        } else {
            pinCode.append(key)
            requireView().findViewById<LinearLayout>(R.id.dots_container).addView(
                ImageView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                    setPadding(12, 12, 12, 12)
                    setImageResource(R.drawable.ic_ellipse_selected)
                })
        }
        // The done key is shown only from four digits up. For example, after pressing 1, 2 and 3
        // it stays hidden, and pressing 4 shows it.
        if (pinCode.length < 4) {
            requireView().findViewById<ImageView>(R.id.key_done).visibility = View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.key_done).visibility = View.VISIBLE
        }
    }

    /**
     * Resets the buffer, the dots and the done key together so they stay in step. It is called
     * after PUK capture, after errors and from the back key.
     */
    fun clearPin() {
        pinCode.clear()
        requireView().findViewById<LinearLayout>(R.id.dots_container).removeAllViews()
        requireView().findViewById<ImageView>(R.id.key_done).visibility = View.GONE
    }

    /**
     * Asks the module for its state. On success it sets the cashier and saves codeVersion. On
     * error it logs the error and posts a new attempt 100 ms later, so retries go on until onOk is
     * reached.
     */
    suspend fun checkConnection() {
        SkoManager.state(object : SkoManager.Handler {
            override suspend fun onOk(data: JSONObject) {
                SkoManager.setCashier()
                Log.d("CodeVersion", data.optLong("codeVersion").toString())
                SkoInfoKeeper.codeVersion = data.optLong("codeVersion")
            }

            override suspend fun onError(error: String) {
                Log.e("CheckConnection", error)
                Handler().postDelayed({
                    launch {
                        checkConnection()
                    }
                }, 100)
            }

        })
    }

    suspend fun checkPin() {
        if (uiLocked) {
            return
        }
        // The lock is set before branching. The PUK-capture and update branches clear it again
        // before returning.
        uiLocked = true
        if (MileRiaApplication.isChangePinMode) {
            // The first change-mode submission is kept as the PUK and the prompt changes. For
            // example, typing 12345678 and pressing done sets puk to "12345678" and clears the
            // dots. Typing 4321 and pressing done then calls changePin("12345678", "4321").
            if (puk.isEmpty()) {
                puk = pinCode.toString()
                clearPin()
                requireView().findViewById<TextView>(R.id.title_action).text = "Режим изменения PIN-кода\nВведите НОВЫЙ PIN-код"
                uiLocked = false
                return
            }
            showLoadingDialog()
            launch {
                SkoManager.changePin(puk, pinCode.toString(), object : SkoManager.Handler{
                    override suspend fun onOk(data: JSONObject) {
                        hideLoadingDialog()
                        // On success the mode is turned off before the PIN screen reopens, so the
                        // screen opens in normal entry mode.
                        MileRiaApplication.isChangePinMode = false
                        (activity as MainActivity).openPinCode()
                    }

                    override suspend fun onError(error: String) {
                        hideLoadingDialog()
                        // Clearing puk makes the next submission count as a PUK again.
                        puk = ""
                        clearPin()
                        showSkoMessage(error)
                    }

                })
            }
        } else {
            // Pending updates come before auth. The update is started and the typed PIN is
            // dropped, so it has to be entered again afterwards.
            if (AppUpdater().needUpdates(requireContext())) {
                AppUpdater().updateFiscalClient(requireContext())
                uiLocked = false
                clearPin()
                return
            }
            showLoadingDialog()
            launch {
                SkoManager.auth(pinCode.toString(), object : SkoManager.Handler{
                    override suspend fun onOk(data: JSONObject) {
                        // The loading dialog is not hidden here. The chain goes on into checkTime,
                        // which hides it on the paths that stop.
                        if (callFromSdk) {
                            settingsKeeper.cashierName = cashier
                        }
                        checkTime()
                    }

                    override suspend fun onError(error: String) {
                        hideLoadingDialog()
                        // This exact error text is compared, and a shorter message is shown in its
                        // place. Unlike other errors, this branch keeps pinCode before the
                        // dialog's OK calls checkPin again.
                        if (error == "Ошибка получения токена СКО") {
                            val message = "СКО токен не подключен"
                            if (callFromSdk) {
                                // SDK callers get an OPENERROR broadcast. The hosting activity
                                // finishes unless it was started by intent.
                                activity?.sendBroadcast(Intent("by.calrimex.titansdk.open").putExtra("titanSdkData", BaseResponse(Statuses.OPENERROR, message)))
                                if (!callByIntent) activity?.finish()
                            } else {
                                SkoNotConnectedDialog.newInstance(object : SkoNotConnectedDialog.ClickHandler {
                                    override fun onOkClick(dialog: SkoNotConnectedDialog) {
                                        super.onOkClick(dialog)
                                        dialog.dismiss()
                                        launch {
                                            checkPin()
                                        }
                                    }
                                }, message).apply {
                                    isCancelable = false
                                }.show(childFragmentManager, "sko_not_connected")
                            }
                        } else {
                            // For any other error the entry is cleared, then the error text goes
                            // to the SDK caller or is shown in the app.
                            clearPin()
                            if (callFromSdk) {
                                activity?.sendBroadcast(Intent("by.calrimex.titansdk.open").putExtra("titanSdkData", BaseResponse(Statuses.OPENERROR, error)))
                                if (!callByIntent) activity?.finish()
                            } else {
                                showSkoMessage(error)
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * If TrueTime has no network time yet, the user is asked to confirm the device clock. OK goes
     * on to checkState, and cancel hides the loading dialog and opens the system date settings.
     */
    suspend fun checkTime() {
        if (!TrueTime.isInitialized()) {
            CurrentTimeDialog.newInstance(object : CurrentTimeDialog.ClickHandler {
                override fun onOkClick() {
                    launch {
                        checkState()
                    }
                }

                override fun onCancelClick() {
                    hideLoadingDialog()
                    startActivityForResult(Intent(Settings.ACTION_DATE_SETTINGS), 0)
                }

            }).apply {
                isCancelable = false
            }.show(childFragmentManager, "current_time")
        } else {
            // Both values are epoch milliseconds, so the limit is one minute. For example, a
            // device clock 90 s ahead gives 90000, which is not below 60000, so the incorrect-time
            // dialog opens instead of checkState.
            val timeDifferenceNS = Math.abs(TrueTime.now().time - Date().time)
            if (timeDifferenceNS < 60000) {
                checkState()
            } else {
                hideLoadingDialog()
                IncorrectTimeDialog.newInstance(object : IncorrectTimeDialog.ClickHandler {
                    override fun onOkClick() {
                        super.onOkClick()
                        startActivityForResult(Intent(Settings.ACTION_DATE_SETTINGS), 0)
                    }

                    // Cancel only runs the dialog's default handling, so the user stays on the PIN
                    // screen with the loading dialog already hidden.
                    override fun onCancelClick() {
                        super.onCancelClick()
                    }
                }).apply {
                    isCancelable = false
                }.show(childFragmentManager, "incorrect_time")
            }
        }
    }

    suspend fun checkState() {
        // The version is cleared before each info request; infoState records whether this
        // particular info response has arrived (1) or failed (2).
        SkoInfoKeeper.skoVersion = ""
        val infoState = AtomicInteger(0)
        withContext(Dispatchers.IO) {
            SkoManager.info(object : SkoManager.Handler{
                override suspend fun onOk(data: JSONObject) {
                    // Required keys are read with get methods, which throw on a missing key.
                    // Optional ones use opt methods, which default to 0, false or an empty string.
                    SkoInfoKeeper.unp = data.getString("unp")
                    SkoInfoKeeper.orgName = data.getString("orgName")
                    SkoInfoKeeper.deviceSerialNumber = data.getString("deviceSerialNumber")
                    SkoInfoKeeper.kassaNumber = data.getString("deviceId")
                    SkoInfoKeeper.buildVersion = data.getString("buildVersion")
                    SkoInfoKeeper.pinMaxLength = data.getInt("pinMaxLength")
                    SkoInfoKeeper.codeVersion = data.optLong("codeVersion")
                    SkoInfoKeeper.isShiftOpen = data.optBoolean("shiftIsOpen")
                    SkoInfoKeeper.skoVersion = data.optString("skoVersion")
                    // Expiry and cash-in are read only for an open shift. When the shift is closed
                    // they keep their earlier values.
                    if (SkoInfoKeeper.isShiftOpen) {
                        SkoInfoKeeper.shiftIsExpered = data.getBoolean("sfiftIsExpired")
                        SkoInfoKeeper.shiftInfo.sumOfMoney = data.getDouble("cashIn")
                    }
                    // The state is set before telemetry is sent, so the waiting loop can go on
                    // whatever happens to telemetry.
                    infoState.set(1)
                    val initData = JSONObject()
                        .put("serial", SkoInfoKeeper.deviceSerialNumber)
                        .put("name", "MileRiaMobile_1.0.0")
                        .put("version", "221109")
                        .put("sko_model", data.getString("skoModel"))
                        .put("sko_version", data.getString("skoVersion"))
                        .put("params", JSONObject()
                            .put("fiscal_module_name", "MileRiaSko_${data.getString("buildVersion")}")
                            .put("fiscal_module_version", data.optLong("codeVersion").toString())
                            .put("organization_name", data.getString("orgName"))
                        ).toString()
                    // Both telemetry callbacks are empty, so a telemetry failure does not affect
                    // login.
                    SkoManager.anyQuery("/api/telemetry/appinfo", initData, object : SkoManager.Handler {
                        override suspend fun onOk(data: JSONObject) {
                        }

                        override suspend fun onError(error: String) {
                        }
                    })
                }

                override suspend fun onError(error: String) {
                    // Sets the failure state and reports the error here, so the code after the
                    // wait only has to return.
                    infoState.set(2)
                    if (callFromSdk) {
                        hideLoadingDialog()
                        activity?.sendBroadcast(Intent("by.calrimex.titansdk.open").putExtra("titanSdkData", BaseResponse(Statuses.OPENERROR, error)))
                        if (!callByIntent) activity?.finish()
                    } else {
                        hideLoadingDialog()
                        showSkoMessage(error)
                    }
                }

            })
        }

        // Wait until the info response has arrived
        withContext(Dispatchers.IO) {
            // Polls every 10 ms on an IO thread because the info callbacks are the only thing that
            // set infoState. It was created just before the request, so an older response cannot
            // end the wait early. The loop exits on both success and failure.
            while (infoState.get() == 0) {
                Thread.sleep(10)
            }
        }
        // The error was already reported by onError, so there is nothing left to do.
        if (infoState.get() == 2) return

        // Only a PIN that passed auth and the info check is saved on the application object.
        MileRiaApplication.pinCode = pinCode.toString()
        // SDK callers get an OK broadcast and no screen change. The activity finishes unless it
        // was started by intent.
        if (callFromSdk) {
            val response = BaseResponse(Statuses.OK)
            val intent = Intent("by.calrimex.titansdk.open")
            intent.putExtra("titanSdkData", response)
            activity?.sendBroadcast(intent)
            if (!callByIntent) activity?.finish()
            return
        }
        // Routing: a closed shift sets appState to 3 and opens the kassa screen. An open but
        // expired shift also opens the kassa screen. An open, valid shift opens the main screen in
        // COURIER_MOY_SKLAD mode. In other modes it opens the main screen when the current order
        // has kassa orders, and the add screen when there are none.
        if (!SkoInfoKeeper.isShiftOpen) {
            MileRiaApplication.appState = 3
            (activity as MainActivity)?.openKassaScreen()
        } else if (SkoInfoKeeper.shiftIsExpered) {
            (activity as MainActivity)?.openKassaScreen()
        } else {
            when (MileRiaApplication.appMode) {
                AppMode.COURIER_MOY_SKLAD -> {
                    (activity as MainActivity)?.openMainScreen()
                }
                else -> {
                    if (KassaOrdersKeeper.currentOrder.kassaOrders.size != 0) {
                        (activity as MainActivity)?.openMainScreen()
                    } else {
                        (activity as MainActivity)?.openAddScreen()
                    }
                }
            }
        }

    }
}
