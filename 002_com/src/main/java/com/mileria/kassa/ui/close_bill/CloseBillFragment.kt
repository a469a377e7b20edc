/*
 * Runs the payment screen that closes the current bill. The order total, minus any part already
 * paid online, is split between the card, other and cash fields, and change is derived from them.
 * The result is fiscalised through SkoManager, or printed straight away when nothing remains for a
 * fiscal receipt. When the fragment is opened with SDK arguments, onViewCreated first rebuilds
 * KassaOrdersKeeper.currentOrder and MileRiaApplication.appState from the CheckRequest, and every
 * later step reads that shared order and appState. Card money from the gtpos app and confirmed
 * Cashew QR payments both end in addCardSum. Each button handler sets uiLocked and must clear it
 * on every early exit, or later clicks are ignored.
 */
package com.mileria.kassa.ui.close_bill

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders

import by.calrimex.titansdk.request.CheckRequest

import com.mileria.kassa.MainActivity
import com.mileria.kassa.R
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.CloseCheckData
import com.mileria.kassa.data.Discount
import com.mileria.kassa.data.KassaOrderTypes
import com.mileria.kassa.data.Order
import com.mileria.kassa.data.models.Check
import com.mileria.kassa.data.models.CheckLine
import com.mileria.kassa.data.models.DocumentHeader
import com.mileria.kassa.domain.AppLicenser
import com.mileria.kassa.domain.CardPaymentType
import com.mileria.kassa.domain.Cashew
import com.mileria.kassa.domain.KassaOrdersKeeper
import com.mileria.kassa.domain.SettingsKeeper
import com.mileria.kassa.domain.SkoManager
import com.mileria.kassa.extensions.toDoubleIgnoreComa
import com.mileria.kassa.services.PrintService
import com.mileria.kassa.ui.base.BaseFragment
import com.mileria.kassa.ui.dialogs.InputMoneyDialog
import com.mileria.kassa.ui.dialogs.QRCodeDialog
import com.mileria.kassa.ui.dialogs.QuestionDialog
import com.mileria.kassa.utils.BuildUtil
import com.mileria.kassa.utils.DeviceType
import com.mileria.kassa.utils.HardwareUtils

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar

import kotlin.jvm.internal.Ref

import kotlinx.android.synthetic.main.close_bill_fragment.*
import kotlinx.coroutines.launch

import mdd.libs.gtpos.connect.GTConnectOrder

import org.json.JSONObject

/**
 * Fragment whose text fields and TextWatchers keep KassaOrdersKeeper.currentOrder's cashless,
 * other and cash sums and its surrender text in step with what the cashier types.
 */
class CloseBillFragment : BaseFragment() {

    private var viewModel: CloseBillViewModel? = null

    /**
     * Set by printDocument; the close button ignores clicks once it is true, so a check that
     * reached printing cannot be submitted a second time from this screen.
     */
    private var checkClosed = false

    /**
     * Rebuilt on every close click before fiscaliseDocument runs; printDocument dereferences it
     * with !!, so printing must not start before a close click has set it.
     */
    var closeCheckData: CloseCheckData? = null

    /**
     * Sum of SDK payments with typeFlag 5. It is excluded from what the cashier distributes, and
     * when it is above zero the close click attaches a full goods check while the fiscal receipt
     * gets one aggregated line.
     */
    var onlineSum = 0.0
    /**
     * Computed once in onViewCreated as total minus onlineSum, floored at zero; for example, a
     * total of 30.00 with 12.50 online gives 17.50.
     */
    var subTotalSum = 0.0

    /**
     * Stays an empty request unless the fragment was created with call_from_sdk set, in which case
     * it is read from the arguments.
     */
    var checkRequest = CheckRequest()

    private var trnCounterFromServer = ""
    private var trnCounter = ""
    // UBX i9100 terminals use the counter received from the server
    private val currentTrnCounter : String
        get() {
            if (HardwareUtils().deviceType() == DeviceType.UBX_i9100) {
                return trnCounterFromServer
            } else {
                return settingsKeeper.trnCounter
            }
        }

    /**
     * The no-argument factory leaves every flag false, so the screen works on whatever
     * currentOrder already holds.
     */
    companion object {
        fun newInstance() = CloseBillFragment()
        fun newInstance(
            callFromSdk: Boolean = false,
            callByIntent: Boolean = false,
            checkRequest: CheckRequest,
            withCopy: Boolean
        ): CloseBillFragment {
            val fragment = CloseBillFragment()
            // These bundle keys must match the ones onViewCreated reads back; a renamed key
            // silently falls back to false or an empty CheckRequest.
            val b = Bundle()
            b.putBoolean("call_from_sdk", callFromSdk)
            b.putBoolean("call_by_intent", callByIntent)
            b.putBoolean("WithCopy", withCopy)
            b.putParcelable("titanSdkData", checkRequest)
            fragment.arguments = b
            return fragment
        }
    }

    /**
     * The printer connection lives from creation to onDestroy, which disconnects it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PrintService.connectPrinter()

        // Intents delivered to this handler are passed to handleCloseBillIntent inside a
        // coroutine, so that handling does not block the receiver callback.
        zPosHundler = object : IzPosHundler {
            override fun onReceive(context: Context, intent: Intent) {
                launch {
                    handleCloseBillIntent(intent, context)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        PrintService.disconnectPrinter()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.close_bill_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(CloseBillViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments default to false, which selects the manual flow that uses the order as
        // already filled.
        callFromSdk = arguments?.getBoolean("call_from_sdk") ?: false
        callByIntent = arguments?.getBoolean("call_by_intent") ?: false

        var sdkCashSum = 0.0

        if (callFromSdk) {
            sdkAction = "by.calrimex.titansdk.check"
            checkRequest = arguments?.getParcelable<CheckRequest>("titanSdkData") ?: CheckRequest()

            // The order is cleared and rebuilt from the request lines; goods with codeType 2
            // become SERVICE lines and all others become PRODUCT lines.
            KassaOrdersKeeper.currentOrder.clearBill()
            var linesDiscount = 0.0
            for (line in checkRequest.lines)
            {
                KassaOrdersKeeper.currentOrder.addBill(
                    line.price, line.quantity,
                    Discount(line.discountSum, 0, line.discountLabel ?: ""),
                    line.goods.name, false,
                    if (line.goods.codeType == 2)
                        KassaOrderTypes.SERVICE else KassaOrderTypes.PRODUCT
                )
                // Rounding to cents after every addition stops double drift from piling up; for
                // example, 0.1 + 0.2 gives 0.30000000000000004, which becomes 0.30.
                linesDiscount = BigDecimal(linesDiscount + line.discountSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
            }
            // When the request asks for email, the box is checked and then disabled so the cashier
            // cannot clear it; otherwise it stays enabled and unchecked.
            check_email.isChecked = checkRequest.sendEmail
            check_email.isEnabled = !check_email.isChecked
            check_copy.isChecked = arguments?.getBoolean("WithCopy") ?: false

            // Later code branches on these values: 2 switches labels and input limits to refund
            // mode, and 1 allows the copy checkbox, other-sum editing and the change check.
            if (checkRequest.refund) {
                MileRiaApplication.appState = 2
            } else {
                MileRiaApplication.appState = 1
            }

            var oSum = 0.0
            var cardSum = 0.0
            // Payments are summed by typeFlag: 1 into sdkCashSum, 2 into cardSum, 3 into oSum and
            // 5 into onlineSum. Any other flag is ignored.
            for (p in checkRequest.payments) {
                if (p.typeFlag == 1)
                    sdkCashSum = BigDecimal(sdkCashSum + p.sum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                else
                if (p.typeFlag == 2)
                    cardSum = BigDecimal(cardSum + p.sum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                else
                if (p.typeFlag == 3)
                    oSum = BigDecimal(oSum + p.sum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                else
                if (p.typeFlag == 5)
                    onlineSum = BigDecimal(onlineSum + p.sum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
            }

            // These are stored in the order before the card and other fields are filled from it
            // below.
            KassaOrdersKeeper.currentOrder.setOtherSum(oSum)
            KassaOrdersKeeper.currentOrder.setCashlesSum(cardSum)

            // Requests that arrive by intent use discountSum as given. Otherwise the line
            // discounts already applied are subtracted, so the order-level discount carries only
            // the rest; for example, 5.00 overall with 3.00 on lines leaves 2.00.
            if (callByIntent) {
                KassaOrdersKeeper.currentOrder.setDiscount(Discount(checkRequest.discountSum, 0, checkRequest.discountLabel))
            } else {
                KassaOrdersKeeper.currentOrder.setDiscount(Discount(BigDecimal(checkRequest.discountSum - linesDiscount).setScale(2, RoundingMode.HALF_EVEN).toDouble(), 0, checkRequest.discountLabel))
            }

            // This local SettingsKeeper shadows the settingsKeeper used elsewhere in the fragment;
            // the request's header and footer are written through it.
            val settingsKeeper = SettingsKeeper()
            settingsKeeper.billHeader = checkRequest.header
            settingsKeeper.billFooter = checkRequest.footer

        }
        else
        {
            check_email.isChecked = settingsKeeper.checkEmail
        }

        // Checking email clears and disables the copy box. Unchecking re-enables the copy box only
        // when appState is 1.
        check_email.setOnClickListener {
            if (check_email.isChecked) {
                check_copy.isChecked = false
                check_copy.isEnabled = false
            } else {
                check_copy.isEnabled = MileRiaApplication.appState == 1
            }
        }
        // callOnClick invokes the listener without toggling the checkbox, so the rule above is
        // applied once to the initial state.
        check_email.callOnClick()

        with(total) {
            text = "%.2f".format(KassaOrdersKeeper.currentOrder.totalPrice())
        }
        with(online) {
            text = "%.2f".format(onlineSum)
        }
        with(card) {
            setText("%.2f".format(KassaOrdersKeeper.currentOrder.cashlessSum))
        }
        with(otherSum) {
            setText("%.2f".format(KassaOrdersKeeper.currentOrder.otherSum))
        }
        if (onlineSum == 0.0) {
            label_online.visibility = View.GONE
            online.visibility = View.GONE
        }
        // The cash, card and other fields only have to cover this remainder, because the online
        // part is already paid.
        subTotalSum = BigDecimal(KassaOrdersKeeper.currentOrder.totalPrice()-onlineSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
        subTotalSum = if (subTotalSum < 0.0) 0.0 else subTotalSum
        // The TextWatchers are attached further down, so these setText calls fire no listeners.
        // That is why change is recomputed explicitly after the SDK cash amount, if any, overrides
        // the computed cash.
        updateCash()
        if (sdkCashSum > 0.0) cash.setText("%.2f".format(sdkCashSum))
        updateSdacha()

        back.setOnClickListener {
            if (uiLocked)
                return@setOnClickListener
            uiLocked = true

            // The dialog stays open after OK because dismissAfteOkHundler is false; the fragment
            // is handed to CloseBillQuestionHandler.
            QuestionDialog.newInstance(
                CloseBillQuestionHandler(this),
                "ВНИМАНИЕ!!!",
                "Чек не закрыт.\nВы действительно хотите прервать операцию?",
                "Да",
                "Нет",
                false
            )
                .apply { dismissAfteOkHundler = false }
                .show(childFragmentManager, "QuestionDialog")
        }

        close.setOnClickListener {
            if (uiLocked || checkClosed) {
                return@setOnClickListener
            }
            uiLocked = true

            // Orders with more than 151 positions are refused before any printer work starts.
            if (KassaOrdersKeeper.currentOrder.kassaOrders.size > 150+1) {
                Toast.makeText(
                    this.context,
                    "Чек не может содержать больше 151 позиции!",
                    Toast.LENGTH_LONG
                ).show()
                uiLocked = false
                return@setOnClickListener
            }

            // If the printer check fails, its error text is shown and the UI is unlocked so the
            // cashier can retry.
            val checkRes = checkPrinter()
            if (checkRes.hasError) {
                Toast.makeText(this.context, checkRes.errorText, Toast.LENGTH_LONG).show()
                uiLocked = false
                return@setOnClickListener
            }

            // Cash is what remains after card, and the other sum is capped at that remainder. For
            // example, subtotal 20.00, card 5.00 and other 20.00 give realOtherSum 15.00 and cash
            // 0.00.
            var _cashSum = BigDecimal(subTotalSum - card.text.toString().toDoubleIgnoreComa()).setScale(2, RoundingMode.HALF_EVEN).toDouble()
            val realOtherSum = Math.min(
                _cashSum,
                otherSum.text.toString().toDoubleIgnoreComa()
            )
            _cashSum -= realOtherSum
            _cashSum = BigDecimal(_cashSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
            _cashSum = if (_cashSum < 0) 0.0 else _cashSum

            // The copy and email flags and the bill header and footer are captured at click time;
            // the two leading values are left null.
            closeCheckData = CloseCheckData(
                null, null,
                check_copy.isChecked, check_email.isChecked,
                settingsKeeper.billHeader, settingsKeeper.billFooter
            )
            if (onlineSum > 0) {
                // The timestamp is formatted as day.month.year hours:minutes:seconds from the
                // current Calendar time.
                val dateText = "%1\$td.%1\$tm.%1\$tY %1\$tH:%1\$tM:%1\$tS".format(Calendar.getInstance().time)
                val header = DocumentHeader(
                    "", "",
                    dateText,
                    settingsKeeper.cashierName,
                    KassaOrdersKeeper.currentOrder.totalPrice()
                )

                // The second argument is true for any appState other than 1. The check carries
                // onlineSum together with the order's total discount and discount label.
                val productCheck = Check(
                    header,
                    MileRiaApplication.appState != 1,
                    0.0,
                    0.0, 0.0,
                    onlineSum, 0.0,
                    KassaOrdersKeeper.currentOrder.totalDiscount.toDouble(),
                    KassaOrdersKeeper.currentOrder.orderDiscount.label
                )
                // Every order line is copied, including its order type as an ordinal.
                for (o in KassaOrdersKeeper.currentOrder.kassaOrders) {
                    productCheck.lines.add(
                        CheckLine(
                            "", o.name,
                            o.price, o.count, o.totalSum(),
                            o.discountSum(), o.discountLabel(), o.orderType.ordinal
                        )
                    )
                }
                closeCheckData!!.productCheck = productCheck
            }

            // The order receives the card field as typed, the capped other sum and the computed
            // cash, replacing the values updateCash wrote.
            KassaOrdersKeeper.currentOrder.setCashlesSum(card.text.toString().toDoubleIgnoreComa())
            KassaOrdersKeeper.currentOrder.setOtherSum(realOtherSum)
            KassaOrdersKeeper.currentOrder.setCashSum(_cashSum)
            // In refund mode the surrender text written by updateSdacha must be zero, so the
            // amounts returned have to add up to exactly what is owed.
            if (MileRiaApplication.appState == 2 && KassaOrdersKeeper.currentOrder.surrender.toDoubleIgnoreComa() != 0.0) {
                Toast.makeText(
                    this.context,
                    "Итоговая сумма возврата должна быть равна стоимости товара",
                    Toast.LENGTH_LONG
                ).show()
                uiLocked = false
                return@setOnClickListener
            }

            // The loading dialog is shown here, before either branch, so both fiscalisation paths
            // start with it visible.
            showLoadingDialog()
            // For a sale that produces change, the drawer is first checked for enough cash
            // (checkShiftInfo fiscalises when it is); every other case fiscalises directly.
            if (KassaOrdersKeeper.currentOrder.surrender.toDoubleIgnoreComa() > 0.0 && MileRiaApplication.appState == 1) {
                launch {
                    checkShiftInfo()
                }
            } else {
                fiscaliseDocument()
            }
        }

        // Card input cannot exceed the order total.
        card.filters = arrayOf(InputFilterMaxValue(KassaOrdersKeeper.currentOrder.totalPrice()))
        card.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // When the card sum equals the whole total, cash and other are zeroed and their
            // editing is disabled. Otherwise cash is recomputed from the remainder.
            override fun afterTextChanged(s: Editable) {
                var _cardSum = 0.0
                if (card.text.toString().length > 0) {
                    _cardSum = card.text.toString().toDoubleIgnoreComa()
                }
                var enabled = true
                if (_cardSum == KassaOrdersKeeper.currentOrder.totalPrice()) {
                    otherSum.setText("%.2f".format(0.0))
                    cash.setText("%.2f".format(0.0))
                    enabled = false
                } else {
                    updateCash()
                }
                image_edit_cash.visibility = if (enabled && settingsKeeper.enableCashSumEdit) View.VISIBLE else View.GONE

                cash.isEnabled = enabled && settingsKeeper.enableCashSumEdit
                if (MileRiaApplication.appState == 1) {
                    image_edit_other.visibility =  if (enabled && settingsKeeper.enableOtherSumEdit) View.VISIBLE else View.GONE

                    otherSum.isEnabled = enabled && settingsKeeper.enableOtherSumEdit
                } else {
                    // In refund mode cash is capped at total minus card; for example, a total of
                    // 10.00 with 3.50 on card allows at most 6.50.
                    cash.filters = arrayOf(InputFilterMaxValue(BigDecimal(KassaOrdersKeeper.currentOrder.totalPrice()).subtract(BigDecimal(card.text.toString().toDoubleIgnoreComa())).setScale(2, BigDecimal.ROUND_HALF_UP).toDouble()))
                }
                // Focusability is only toggled on API 26 and above; older devices rely on
                // isEnabled alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    cash.isFocusable = enabled && settingsKeeper.enableCashSumEdit
                    cash.isFocusableInTouchMode = enabled && settingsKeeper.enableCashSumEdit
                    if (MileRiaApplication.appState == 1) {
                        otherSum.isFocusable = enabled && settingsKeeper.enableOtherSumEdit
                        otherSum.isFocusableInTouchMode = enabled && settingsKeeper.enableOtherSumEdit
                    }
                }
                // Change is recomputed after the cash field may have been rewritten by updateCash.
                updateSdacha()
            }
        })

        // The cash and other fields have no practical upper bound, but the filter still rejects
        // negative values, unparsable text and more than two decimal places.
        cash.filters = arrayOf(InputFilterMaxValue(Double.MAX_VALUE))
        cash.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {
                updateSdacha()
            }
        })
        cash.isEnabled = settingsKeeper.enableCashSumEdit

        // This repeats the card watcher's enabled rule for the initial text, because setting that
        // text did not fire the watcher.
        var _cardSum = 0.0
        if (card.text.toString().length > 0) {
            _cardSum = card.text.toString().toDoubleIgnoreComa()
        }
        val enabled = _cardSum != KassaOrdersKeeper.currentOrder.totalPrice()
        image_edit_cash.visibility =  if (enabled && settingsKeeper.enableCashSumEdit) View.VISIBLE else View.GONE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cash.isFocusable = enabled && settingsKeeper.enableCashSumEdit
            cash.isFocusableInTouchMode = enabled && settingsKeeper.enableCashSumEdit
        }

        otherSum.filters = arrayOf(InputFilterMaxValue(Double.MAX_VALUE))
        // Editing the other sum rewrites cash through updateCash, and the cash watcher then
        // updates the change.
        otherSum.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {
                updateCash()
            }
        })
        otherSum.isEnabled = settingsKeeper.enableOtherSumEdit
        image_edit_other.visibility = if (settingsKeeper.enableOtherSumEdit) View.VISIBLE else View.GONE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            otherSum.isFocusable = settingsKeeper.enableOtherSumEdit
        }

        if (BuildUtil.isCardPaymentsAllowed()) {
            button_pay_card.visibility = View.VISIBLE
            if (MileRiaApplication.appState == 2) {
                // In refund mode the card button's label reads "return to card".
                button_pay_card.setText("вернуть на карту")
            }
        } else {
            button_pay_card.visibility = View.GONE
        }
        card.isEnabled = settingsKeeper.enableCardSumEdit
        image_edit_card.visibility = if (settingsKeeper.enableCardSumEdit) View.VISIBLE else View.GONE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            card.isFocusable = settingsKeeper.enableCardSumEdit
        }

        button_pay_card.setOnClickListener {
            if (uiLocked)
                return@setOnClickListener
            uiLocked = true

            // The amount offered is subtotal minus card minus other, floored at zero. For example,
            // 25.00 − 10.00 − 5.00 gives 10.00; at zero, the cashier is told the total is fully
            // distributed.
            sumForCardPayment = BigDecimal(
                subTotalSum - card.text.toString().toDoubleIgnoreComa() - otherSum.text.toString().toDoubleIgnoreComa()
            ).setScale(2, RoundingMode.HALF_EVEN).toDouble()

            sumForCardPayment = if (sumForCardPayment < 0.0) 0.0 else sumForCardPayment
            if (sumForCardPayment == 0.0) {
                Toast.makeText(this.context, "Итоговая сумма распределена полностью!", Toast.LENGTH_LONG).show()
                uiLocked = false
                return@setOnClickListener
            }

            payByCard()
        }

        // With nothing left after the online part, every payment input and change row is hidden
        // and zeroed, so closing depends only on the online amount.
        if (subTotalSum == 0.0) {
            button_pay_card.visibility = View.GONE
            image_edit_card.visibility = View.GONE
            button_pay_cashew.visibility = View.GONE
            label_card.visibility = View.GONE
            card.setText("%.2f".format(0.0))
            card.visibility = View.GONE
            image_edit_cash.visibility = View.GONE
            label_cash.visibility = View.GONE
            cash.setText("%.2f".format(0.0))
            cash.visibility = View.GONE
            image_edit_other.visibility = View.GONE
            label_other.visibility = View.GONE
            otherSum.setText("%.2f".format(0.0))
            otherSum.visibility = View.GONE
            sdacha_label.visibility = View.GONE
            sdacha.setText("%.2f".format(0.0))
            sdacha.visibility = View.GONE
        }

        // The QR payment button appears only when a Cashew POS id is configured.
        button_pay_cashew.visibility = if (settingsKeeper.cashewPosId.isEmpty()) View.GONE else View.VISIBLE
        button_pay_cashew.setOnClickListener {
            if (uiLocked)
                return@setOnClickListener
            uiLocked = true

            // This uses the same remainder as the card button but without a floor; any result of
            // zero or below is refused before the amount dialog opens with the remainder
            // prefilled.
            val sum = BigDecimal(
                subTotalSum - card.text.toString().toDoubleIgnoreComa() - otherSum.text.toString().toDoubleIgnoreComa()
            ).setScale(2, RoundingMode.HALF_EVEN).toDouble()

            if (sum <= 0.0) {
                Toast.makeText(this.context, "Итоговая сумма распределена полностью!", Toast.LENGTH_LONG).show()
                uiLocked = false
                return@setOnClickListener
            }

            InputMoneyDialog.newInstance(
                CloseBillMoneyHandler(this),
                sum,
                "Оплатить QR-кодом",
                "",
                false, true, true
            ).show(childFragmentManager, "card_payment")
        }

        // Refund mode hides the QR button and the other and change rows, and relabels the card and
        // cash rows as "returned to card" and "returned in cash".
        if (MileRiaApplication.appState == 2) {
            button_pay_cashew.visibility = View.GONE
            label_card.setText("возвращено на карту")
            label_cash.setText("возвращено наличными")
            image_edit_other.visibility = View.GONE
            label_other.visibility = View.GONE
            otherSum.visibility = View.GONE
            sdacha_label.visibility = View.GONE
            sdacha.visibility = View.GONE
        }

        // When skoBlocked is set, AppLicenser.checkBlock runs behind a loading dialog. An error is
        // shown in a one-button dialog with the returned message.
        if (settingsKeeper.skoBlocked) {
            launch {
                showLoadingDialog()
            }
            val licenser = AppLicenser()
            licenser.checkBlock(
                requireContext(),
                object : AppLicenser.Callbacks {
                    override fun onSuccess() {
                        hideLoadingDialog()
                    }

                    override fun onError(error: String) {
                        hideLoadingDialog()
                        QuestionDialog.newInstance(
                            CloseBillErrorClickHandler(),
                            "ВНИМАНИЕ!!!",
                            error,
                            "OK",
                            "",
                            true
                        ).show(childFragmentManager, "QuestionDialog")
                    }
                }
            )
        }

    }

    /**
     * Sends a TestBank operation to the gtpos app; its result arrives in onActivityResult under
     * request code 200, like a card payment.
     */
    private fun getGtposTid() {
        val data = HashMap<String, String>()
        data["OperationType"] = "TestBank"
        try {
            val intent = Intent()
            val packageName = "by.a3c.gtpos"
            // If the gtpos package has no launch intent, the !! throws; the exception is caught
            // below, where a toast is shown and the loading dialog is hidden.
            intent.setClassName(packageName, activity?.packageManager?.getLaunchIntentForPackage(packageName)?.component!!.className)
            intent.putExtra("GTConnectOrder", GTConnectOrder(data))
            startActivityForResult(intent, 200)
        } catch (e: java.lang.Exception) {
            Toast.makeText(this.context, "Ошибка запуска ПО для оплаты картой", Toast.LENGTH_LONG).show()
            hideLoadingDialog()
        }
    }

    /**
     * Opens an amount dialog prefilled with sumForCardPayment. OK stores the entered amount and
     * routes it by the configured card payment type; Cancel only unlocks the UI.
     */
    private fun payByCard() {
        uiLocked = true

        InputMoneyDialog.newInstance(
            object: InputMoneyDialog.ClickHandler {
                override fun onOkClick(refound: Double) {
                    sumForCardPayment = refound
                    uiLocked = false

                    // A zero or negative entry unlocks the UI and does nothing else.
                    if (sumForCardPayment <= 0.0)
                        return

                    when (settingsKeeper.cardPaymentType) {
                        CardPaymentType.ZPOS -> {
                            // For ZPOS the UI stays locked after the broadcast carrying the sum is
                            // sent.
                            uiLocked = true
                            activity?.sendBroadcast(zPosIntent().putExtra("sum", sumForCardPayment))
                        }
                        CardPaymentType.GTPOS -> {
                            val data = HashMap<String, String>()
                            if (MileRiaApplication.appState == 2) {
                                data["OperationType"] = "Return"
                            } else {
                                data["OperationType"] = "Sale"
                            }
                            // Amount is sent in minor units with both possible decimal separators
                            // stripped; for example, 12.5 formats as "12.50" or "12,50" and
                            // becomes "1250".
                            data["Amount"] = "%.2f".format(sumForCardPayment).replace(",", "").replace(".", "")
                            data["Currency"] = "BYN"
                            // TrnCounter is added only when it is non-empty.
                            if (currentTrnCounter.length > 0) {
                                data["TrnCounter"] = currentTrnCounter
                            }
                            try {
                                val intent = Intent()
                                val packageName = "by.a3c.gtpos"
                                intent.setClassName(packageName, activity?.packageManager?.getLaunchIntentForPackage(packageName)?.component!!.className)
                                intent.putExtra("GTConnectOrder", GTConnectOrder(data))
                                // Request code 200 ties the gtpos reply to the handling in
                                // onActivityResult.
                                startActivityForResult(intent, 200)
                            } catch (e: java.lang.Exception) {
                                Toast.makeText(this@CloseBillFragment.context, "Ошибка запуска ПО для оплаты картой", Toast.LENGTH_LONG).show()
                            }
                        }
                        else -> {}
                    }

                }
                override fun onCancelClick() {
                    uiLocked = false
                }
            },
            sumForCardPayment,
            "Оплатить картой",
            "",
            false, true, true
        ).show(childFragmentManager, "card_payment")
    }

    // Rejects values outside the range and more than two decimal places
    inner class InputFilterMaxValue(maxValue: Double): InputFilter {
        /**
         * The lower bound is fixed at zero; only the upper bound comes from the constructor.
         */
        private var mMinValue = 0.0
        private var mMaxValue = 0.0

        init {
            mMaxValue = maxValue
        }

        /**
         * The bounds may be given in either order, and both ends are inclusive.
         */
        private fun isInRange(a: Double, b: Double, c: Double): Boolean {
            return if (b > a) c >= a && c <= b else c >= b && c <= a
        }

        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            try {
                // The text is rebuilt as it would look after the edit: the part before dstart, the
                // inserted text, then the part after dend.
                val input = (dest.subSequence(0,dstart).toString() + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length)).toDoubleIgnoreComa()

                // Only a dot is treated as a decimal point. len − dotPos above 3 means more than
                // two decimals; for example, "12.345" has its dot at 2 and length 6, so 4 > 3 and
                // the edit is rejected.
                val dotPos = (dest.subSequence(0,dstart).toString() + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length)).indexOf(".")
                if (dotPos > -1 && dotPos >= 0) {
                    val len = (dest.subSequence(0,dstart).toString() + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length)).length
                    if (len - dotPos > 3)
                        return ""
                }

                // Returning null accepts the edit unchanged.
                if (isInRange(mMinValue, mMaxValue, input))
                    return null
            } catch (nfe: NumberFormatException) {
                return ""
            }

            // An out-of-range deletion is undone by returning the text it would remove, and an
            // out-of-range insertion is dropped.
            if (TextUtils.isEmpty(source))
                return dest.subSequence(dstart, dend)
            else
                return ""
        }
    }

    /**
     * The command is "moneyback" when appState is 2 and "sale" otherwise. With a positive subtotal
     * the bill goes to SkoManager; with nothing left to fiscalise, printing starts directly.
     */
    fun fiscaliseDocument() {
        val command = if (MileRiaApplication.appState == 2) "moneyback" else "sale"
        launch {
            if (subTotalSum > 0) {
                val chequeOrder: Order
                // When part was paid online, the fiscal receipt is one synthetic "payment for
                // goods" line for subTotalSum. Its cash is the cash field minus change; for
                // example, 20.00 cash with 2.50 change gives 17.50.
                if (onlineSum > 0) {
                    chequeOrder = Order()
                    chequeOrder.addBill(subTotalSum, 1.0, Discount(0.0, 0, ""), "Оплата за товар", false, KassaOrderTypes.PRODUCT)
                    chequeOrder.setCashSum(BigDecimal(cash.text.toString().toDoubleIgnoreComa() - sdacha.text.toString().toDoubleIgnoreComa()).setScale(2, RoundingMode.HALF_EVEN).toDouble())
                    chequeOrder.setCashlesSum(card.text.toString().toDoubleIgnoreComa())
                    chequeOrder.setOtherSum(KassaOrdersKeeper.currentOrder.otherSum.toDouble())
                } else {
                    chequeOrder = KassaOrdersKeeper.currentOrder
                }
                val skobill = chequeOrder.getBill()

                // The order actually fiscalised, either the synthetic one or currentOrder, is
                // passed in a Ref.ObjectRef together with the fragment.
                SkoManager.sale(command, skobill, FiscaliseDocumentHandler(this@CloseBillFragment, Ref.ObjectRef<Order>().apply { element = chequeOrder }))
            } else {
                printDocument()
            }
        }
    }

    /**
     * Picks the print step from the email flag, the presence of a goods check and the settings,
     * then hands it to applyCheckStep. Without email or a goods check the step stays
     * "print_check".
     */
    fun printDocument() {
        checkClosed = true
        var check_step = "print_check"
        if (check_email.isChecked) {
            // With email and a goods check, goodsCheckAllwaysPrint wins over externalCheck;
            // without a goods check, externalCheck selects "print_fake" and otherwise a PDF is
            // produced.
            if (closeCheckData!!.productCheck != null) {
                check_step = if (settingsKeeper.goodsCheckAllwaysPrint) "product_chek_copy"
                else if (settingsKeeper.externalCheck) "print_fake"
                else "product_chek_pdf"
            } else {
                check_step = if (settingsKeeper.externalCheck) "print_fake"
                else "print_check_pdf"
            }
        } else {
            if (closeCheckData!!.productCheck != null) {
                check_step =
                    if (settingsKeeper.paperCheckAllways) "product_chek_copy" else "product_chek"
            }
        }
        applyCheckStep(closeCheckData!!, check_step)
    }

    /**
     * Syncs time with the payment server first. The order's expiry is the server timestamp plus
     * 180 000; a reply without a timestamp aborts with a toast.
     */
    fun payCashew(sum: Double) {
        launch {
            showLoadingDialog()
        }
        Cashew.getTime(requireContext(), object : Cashew.Handler {
            override fun onError(error: String) {
                Toast.makeText(context, "Не удалось синхронизировать время с сервером оплат!\n$error\nПопробуйте еще раз...", Toast.LENGTH_LONG).show()
                hideLoadingDialog()
            }
            override fun onOk(data: JSONObject) {
                if (!data.has("timestamp")) {
                    Toast.makeText(context, "Не удалось синхронизировать время с сервером оплат!\nПопробуйте еще раз...", Toast.LENGTH_LONG).show()
                    hideLoadingDialog()
                    return
                }

                var expired_at = data.getLong("timestamp") + 180 * 1000
                createCashewOrder(sum, expired_at)
            }
        })
    }

    /**
     * A reply is accepted only if it has both orderId and paymentUri. eposPaymentUri is optional
     * and defaults to empty for the QR dialog.
     */
    private fun createCashewOrder(sum: Double, expired_at: Long) {
        Cashew.createOrder(requireContext(), sum, expired_at, object : Cashew.Handler {
            override fun onError(error: String) {
                Toast.makeText(context, "Не удалось создать заявку на оплату!\n$error\nПопробуйте еще раз...", Toast.LENGTH_LONG).show()
                hideLoadingDialog()
            }
            override fun onOk(data: JSONObject) {
                hideLoadingDialog()
                if (data.has("orderId") && data.has("paymentUri")) {
                    QRCodeDialog.newInstance(CashewOrderClickHandler(this@CloseBillFragment, sum, data), data.getString("paymentUri"), data.optString("eposPaymentUri", ""))
                    .show(childFragmentManager, "qrcode")
                } else {
                    Toast.makeText(context, "Не удалось создать заявку на оплату!\nСервер вернул неизвестный ответ.\nПопробуйте еще раз...", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Checks the order status once, 3000 ms later, on a Handler bound to the calling thread's
     * looper. The check is skipped if the fragment has lost its context by then.
     */
    fun waitCashewPayment(sum: Double, orderId: String) {
        Handler().postDelayed({
            val ctx = context ?: return@postDelayed
            Cashew.getOrderStatus(ctx, orderId, CloseBillCashewHandler(this@CloseBillFragment, sum, orderId))
        }, 3000)
    }

    /**
     * Both callbacks return early if the fragment is detached. On success the paid sum is added to
     * the card field.
     */
    fun confirmCashewOrder(sum: Double, orderId: String) {
        Cashew.confirmOrder(requireContext(), orderId, object: Cashew.Handler {
            override fun onError(error: String) {
                if (context == null) return
                Toast.makeText(context, "Сервер не принял подтверждение кассы", Toast.LENGTH_LONG).show()
                hideLoadingDialog()
            }
            override fun onOk(data: JSONObject) {
                if (context == null) return
                addCardSum(sum)
                Toast.makeText(context, "Оплата подтверждена", Toast.LENGTH_LONG).show()
                hideLoadingDialog()
            }
        })
    }

    /**
     * Empty fields count as zero. Cash is total minus online, card and other, floored at zero; for
     * example, 30.00 − 5.00 − 10.00 − 2.00 gives 13.00. Writing cash fires its watcher, which
     * refreshes the change.
     */
    private fun updateCash() {
        var _cardSum = 0.0
        if (card.text.toString().length > 0) {
            _cardSum = card.text.toString().toDoubleIgnoreComa()
        }
        KassaOrdersKeeper.currentOrder.setCashlesSum(_cardSum)

        var _otherSum = 0.0
        if (otherSum.text.toString().length > 0) {
            _otherSum = otherSum.text.toString().toDoubleIgnoreComa()
        }
        KassaOrdersKeeper.currentOrder.setOtherSum(_otherSum)

        var _cashSum = BigDecimal(KassaOrdersKeeper.currentOrder.totalPrice() - onlineSum - _cardSum - _otherSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
        _cashSum = if (_cashSum < 0.0) 0.0 else _cashSum
        cash.setText("%.2f".format(_cashSum))
    }

    /**
     * Due is total minus online, card and other, floored at zero, and change is cash minus due,
     * also floored at zero.
     */
    private fun updateSdacha() {
        var _cashSum = 0.0
        if (cash.text.toString().length > 0) {
            _cashSum = cash.text.toString().toDoubleIgnoreComa()
        }
        var _cardSum = 0.0
        if (card.text.toString().length > 0) {
            _cardSum = card.text.toString().toDoubleIgnoreComa()
        }
        var _otherSum = 0.0
        if (otherSum.text.toString().length > 0) {
            _otherSum = otherSum.text.toString().toDoubleIgnoreComa()
        }

        // For example, a total of 30.00 with card 10.00 and cash 25.00 leaves 20.00 due and gives
        // 5.00 change.
        var _subTotalSum = BigDecimal(KassaOrdersKeeper.currentOrder.totalPrice() - onlineSum - _cardSum - _otherSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
        _subTotalSum = if (_subTotalSum < 0.0) 0.0 else _subTotalSum
        var _sdacha = BigDecimal(_cashSum - _subTotalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
        _sdacha = if (_sdacha < 0.0) 0.0 else _sdacha
        sdacha.setText("%.2f".format(_sdacha))

        // Close is enabled only when all four parts cover the total, for example 25.00 + 10.00 ≥
        // 30.00, and the total is positive.
        close.isEnabled = BigDecimal(_cashSum + _cardSum + _otherSum + onlineSum).setScale(2, RoundingMode.HALF_EVEN).toDouble() >= KassaOrdersKeeper.currentOrder.totalPrice() && KassaOrdersKeeper.currentOrder.totalPrice() > 0.0
        // The close click reads this text for the refund rule and to decide whether the drawer
        // must be checked.
        KassaOrdersKeeper.currentOrder.surrender = sdacha.text.toString()
    }

    /**
     * Holds the card amount that is waiting for the gtpos result; addCardSum resets it to zero.
     */
    private var sumForCardPayment = 0.0

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode)
        {
            // Request 300 clears the order, returns appState to 1 and opens the main screen.
            300 -> {
                KassaOrdersKeeper.currentOrder.clearBill()
                MileRiaApplication.appState = 1
                (activity as MainActivity).openMainScreen()
            }
            200 -> {
                val chequeOrder = GTConnectOrder.getOrder(data)
                // A missing order hides the loading dialog and keeps the card sum unchanged.
                if (chequeOrder == null) {
                    hideLoadingDialog()
                    return
                }
                // A Status of "Error" shows ResultText, if present, and stops before any money is
                // added.
                if (chequeOrder.map.get("Status").toString() == "Error") {
                    if (chequeOrder.map.containsKey("ResultText")) {
                        val mess = chequeOrder.map["ResultText"] as String?
                        if (!mess.isNullOrEmpty())
                            Toast.makeText(this.context, mess, Toast.LENGTH_LONG).show()
                    }
                    hideLoadingDialog()
                    return
                } else {
                    if (chequeOrder.map.containsKey("ResultText")) {
                        val mess = chequeOrder.map["ResultText"] as String?
                        if (!mess.isNullOrEmpty())
                            Toast.makeText(this.context, mess, Toast.LENGTH_LONG).show()
                    }
                }
                // On success the pending sum moves into the card field. If card now equals the
                // subtotal exactly and autoCloseCheque is set, the close button is clicked
                // automatically.
                addCardSum(sumForCardPayment)
                if (settingsKeeper.autoCloseCheque && subTotalSum == card.text.toString().toDoubleIgnoreComa())
                    close.callOnClick()
            }
        }
    }

    /**
     * Card grows by sum, for example 5.00 + 7.50 = 12.50. With a subtotal of 20.00 and no other,
     * cash becomes 7.50, overwriting what the card watcher's updateCash wrote.
     */
    fun addCardSum(sum: Double) {
        card.setText("%.2f".format(BigDecimal(card.text.toString().toDoubleIgnoreComa() + sum).setScale(2, RoundingMode.HALF_EVEN).toDouble()))
        cash.setText("%.2f".format(BigDecimal(subTotalSum - card.text.toString().toDoubleIgnoreComa() - otherSum.text.toString().toDoubleIgnoreComa()).setScale(2, RoundingMode.HALF_EVEN).toDouble()))
        sumForCardPayment = 0.0
    }

}
