/*
 * Turns the outcome of an SkoManager request into a printed X report, or into an error shown to
 * the user or sent back to an SDK caller. On success the response JSON is parsed into an XReport,
 * and its first counter entry is filled with totals computed on the device from three journals,
 * loaded off the main thread in a fixed order: rollbacks, checks, refunds. The rollback pass must
 * come first, because the check numbers it collects decide which checks the sales pass skips. The
 * refund pass subtracts from the same product and service accumulators the sales pass built up.
 * The finished report is then handed to PrintService.
 */
package com.mileria.kassa.ui.kassa

import android.content.Intent
import com.google.gson.Gson
import com.mileria.kassa.data.KassaOrderTypes
import com.mileria.kassa.data.XReport
import com.mileria.kassa.data.models.Check
import com.mileria.kassa.data.models.Rollback
import com.mileria.kassa.domain.SkoManager
import com.mileria.kassa.extensions.toJsonString
import com.mileria.kassa.services.PrintService
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Handler bound to one fragment; it holds no state between calls, and every accumulator lives only
 * inside a single onOk run.
 */
class XReportHandler(private val fragment: KassaFragment) : SkoManager.Handler {

    /**
     * Hides the loading dialog before anything else, so it never stays over an error, then picks
     * the delivery path from the fragment's callFromSdk flag.
     */
    override suspend fun onError(error: String) {
        fragment.hideLoadingDialog()
        if (fragment.callFromSdk) {
            // SDK callers get the error as a broadcast whose payload is the error text passed
            // through toJsonString with the key "error".
            val intent = Intent("by.calrimex.titansdk.xReport")
            intent.putExtra("titanSdkData", error.toJsonString("error"))
            fragment.activity?.sendBroadcast(intent)
            // The activity is closed only for SDK calls that did not arrive by intent;
            // intent-driven calls keep it open after the broadcast.
            if (!fragment.callByIntent) {
                fragment.activity?.finish()
            }
        } else {
            fragment.showSkoMessage(error)
        }
    }

    /**
     * Builds the report in four steps: parse the response, total the rollbacks, split each
     * remaining sale's lines by payment kind, then subtract refunds the same way. Every sum is
     * rounded to two decimals after each addition, so the rounding error never builds up across
     * documents.
     */
    override suspend fun onOk(data: JSONObject) {
        // Gson can yield null here, which is why every later access to report goes through a safe
        // call.
        val report = Gson().fromJson(data.toString(), XReport::class.java)

        // Rollback totals. Cashless and other payments are merged into one cashless figure,
        // because the counter has no separate field for other payments.
        var rollbackCashSum = 0.0
        var rollbackCashlessSum = 0.0
        val rollbackedDocuments = mutableListOf<String?>()

        val rollbackJournal = withContext(Dispatchers.IO) {
            loadRollbackJournal()
        }
        // A null or empty journal leaves both rollback totals at 0.0 and the skip list empty.
        if (!rollbackJournal.isNullOrEmpty()) {
            for (item in rollbackJournal) {
                val document = Gson().fromJson(item.decodeDocument(), Rollback::class.java)
                // The check number is recorded so the sales pass can leave out the matching check.
                rollbackedDocuments.add(document.checkNumber)
                // BigDecimal with HALF_EVEN trims floating noise from each step; for example 0.1 +
                // 0.2 gives 0.30000000000000004 as a double, and this turns it into 0.3.
                rollbackCashSum = BigDecimal(rollbackCashSum + document.cashSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                rollbackCashlessSum = BigDecimal(rollbackCashlessSum + document.cashlessSum + document.otherSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
            }
        }

        // Only the first counter entry receives the rollback totals; with null or empty counters
        // they are not stored anywhere.
        report?.counters?.takeIf { it.isNotEmpty() }?.let {
            it[0].rollbackCashSum = rollbackCashSum.toString()
            it[0].rollbackCashlessSum = rollbackCashlessSum.toString()
        }

        //Raspredelenie
        var productCashSum = 0.0
        // Sales accumulators, split by line type (product or service) and by payment kind
        // (cashless, cash, other).
        var productCashlessSum = 0.0
        var productOtherSum = 0.0
        var serviceCashSum = 0.0
        var serviceCashlessSum = 0.0
        var serviceOtherSum = 0.0
        val checkJournal = withContext(Dispatchers.IO) {
            loadCheckJournal()
        }
        if (!checkJournal.isNullOrEmpty()) {
            for (item in checkJournal) {
                val document = Gson().fromJson(item.decodeDocument(), Check::class.java)
                // A check whose number was seen in the rollback journal adds nothing to the split.
                if (rollbackedDocuments.contains(document.header.chequeNumber)) {
                    continue
                }
                // Per-check payment pools that the check's lines draw from in order, so later
                // lines get only what earlier lines left.
                var _cashSum = document.cashSum
                var _cashlessSum = document.cashlessSum
                var _otherSum = document.otherSum
                // Each line's total is taken from the pools in the fixed order cashless, then
                // cash, then other. Example: pools cashless 30 and cash 50, a product line of 40
                // and a service line of 40. The product line takes 30 cashless and 10 cash, which
                // leaves 40 cash. The service line then takes the 40 cash. Result: product
                // cashless 30, product cash 10, service cash 40.
                for (line in document.lines) {
                    var _totalSum = line.totalSum
                    // Only lines whose type equals the PRODUCT ordinal count as products; any
                    // other value goes to the service branch.
                    if (line.kassaOrderType == KassaOrderTypes.PRODUCT.ordinal) {
                        // The loop always ends: each pass either uses up the line total or empties
                        // one pool, so there are at most four passes per line.
                        while (_totalSum > 0.0) {
                            if (_cashlessSum > 0.0) {
                                // The comparison is strict; when the line total equals the pool,
                                // the else branch empties both at once and the loop exits.
                                if (_totalSum < _cashlessSum) {
                                    productCashlessSum = BigDecimal(productCashlessSum + _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashlessSum = BigDecimal(_cashlessSum - _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = 0.0
                                } else {
                                    productCashlessSum = BigDecimal(productCashlessSum + _cashlessSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = BigDecimal(_totalSum - _cashlessSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashlessSum = 0.0
                                }
                            } else if (_cashSum > 0.0) {
                                if (_totalSum < _cashSum) {
                                    productCashSum = BigDecimal(productCashSum + _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashSum = BigDecimal(_cashSum - _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = 0.0
                                } else {
                                    productCashSum = BigDecimal(productCashSum + _cashSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = BigDecimal(_totalSum - _cashSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashSum = 0.0
                                }
                            } else if (_otherSum > 0.0) {
                                if (_totalSum < _otherSum) {
                                    productOtherSum = BigDecimal(productOtherSum + _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _otherSum = BigDecimal(_otherSum - _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = 0.0
                                } else {
                                    productOtherSum = BigDecimal(productOtherSum + _otherSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = BigDecimal(_totalSum - _otherSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _otherSum = 0.0
                                }
                            } else {
                                // With every pool empty, the rest of the line is not counted
                                // anywhere; zeroing the total is what stops the loop.
                                _totalSum = 0.0
                            }
                        }
                    } else {
                        // Service lines use the same pool order and rules as products, but credit
                        // the service accumulators.
                        while (_totalSum > 0.0) {
                            if (_cashlessSum > 0.0) {
                                if (_totalSum < _cashlessSum) {
                                    serviceCashlessSum = BigDecimal(serviceCashlessSum + _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashlessSum = BigDecimal(_cashlessSum - _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = 0.0
                                } else {
                                    serviceCashlessSum = BigDecimal(serviceCashlessSum + _cashlessSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = BigDecimal(_totalSum - _cashlessSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashlessSum = 0.0
                                }
                            } else if (_cashSum > 0.0) {
                                if (_totalSum < _cashSum) {
                                    serviceCashSum = BigDecimal(serviceCashSum + _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashSum = BigDecimal(_cashSum - _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = 0.0
                                } else {
                                    serviceCashSum = BigDecimal(serviceCashSum + _cashSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = BigDecimal(_totalSum - _cashSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashSum = 0.0
                                }
                            } else if (_otherSum > 0.0) {
                                if (_totalSum < _otherSum) {
                                    serviceOtherSum = BigDecimal(serviceOtherSum + _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _otherSum = BigDecimal(_otherSum - _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = 0.0
                                } else {
                                    serviceOtherSum = BigDecimal(serviceOtherSum + _otherSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = BigDecimal(_totalSum - _otherSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _otherSum = 0.0
                                }
                            } else {
                                // As in the product branch, whatever no pool covers is dropped so
                                // the loop can finish.
                                _totalSum = 0.0
                            }
                        }
                    }
                }
            }
        }

        //MoneyBack
        var moneyBackCashSum = 0.0
        // Refund totals, built like the rollback totals: other payments are folded into the
        // cashless figure.
        var moneyBackCashlessSum = 0.0
        val moneyBackJournal = withContext(Dispatchers.IO) {
            loadRefundJournal()
        }
        if (!moneyBackJournal.isNullOrEmpty()) {
            for (item in moneyBackJournal) {
                val document = Gson().fromJson(item.decodeDocument(), Check::class.java)
                // Each refund document adds its whole payment sums here, whatever its lines
                // contain.
                moneyBackCashSum = BigDecimal(moneyBackCashSum + document.cashSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                moneyBackCashlessSum = BigDecimal(moneyBackCashlessSum + document.cashlessSum + document.otherSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                // Refund pools are spent in the same cashless, cash, other order as sales, so a
                // refund takes back the share its lines would have added. Accumulators go negative
                // when refunds exceed the sales counted above.
                var _cashSum = document.cashSum
                var _cashlessSum = document.cashlessSum
                var _otherSum = document.otherSum
                for (line in document.lines) {
                    var _totalSum = line.totalSum
                    if (line.kassaOrderType == KassaOrderTypes.PRODUCT.ordinal) {
                        while (_totalSum > 0.0) {
                            if (_cashlessSum > 0.0) {
                                if (_totalSum < _cashlessSum) {
                                    // Subtracts instead of adding; apart from the sign this
                                    // matches the sales product branch.
                                    productCashlessSum = BigDecimal(productCashlessSum - _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashlessSum = BigDecimal(_cashlessSum - _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = 0.0
                                } else {
                                    productCashlessSum = BigDecimal(productCashlessSum - _cashlessSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = BigDecimal(_totalSum - _cashlessSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashlessSum = 0.0
                                }
                            } else if (_cashSum > 0.0) {
                                if (_totalSum < _cashSum) {
                                    productCashSum = BigDecimal(productCashSum - _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashSum = BigDecimal(_cashSum - _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = 0.0
                                } else {
                                    productCashSum = BigDecimal(productCashSum - _cashSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = BigDecimal(_totalSum - _cashSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashSum = 0.0
                                }
                            } else if (_otherSum > 0.0) {
                                if (_totalSum < _otherSum) {
                                    productOtherSum = BigDecimal(productOtherSum - _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _otherSum = BigDecimal(_otherSum - _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = 0.0
                                } else {
                                    productOtherSum = BigDecimal(productOtherSum - _otherSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = BigDecimal(_totalSum - _otherSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _otherSum = 0.0
                                }
                            } else {
                                // Any refund amount that no pool covers is dropped, mirroring the
                                // sales pass.
                                _totalSum = 0.0
                            }
                        }
                    } else {
                        while (_totalSum > 0.0) {
                            if (_cashlessSum > 0.0) {
                                if (_totalSum < _cashlessSum) {
                                    // Service refunds reduce the service accumulators with the
                                    // same pool rules.
                                    serviceCashlessSum = BigDecimal(serviceCashlessSum - _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashlessSum = BigDecimal(_cashlessSum - _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = 0.0
                                } else {
                                    serviceCashlessSum = BigDecimal(serviceCashlessSum - _cashlessSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = BigDecimal(_totalSum - _cashlessSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashlessSum = 0.0
                                }
                            } else if (_cashSum > 0.0) {
                                if (_totalSum < _cashSum) {
                                    serviceCashSum = BigDecimal(serviceCashSum - _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashSum = BigDecimal(_cashSum - _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = 0.0
                                } else {
                                    serviceCashSum = BigDecimal(serviceCashSum - _cashSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = BigDecimal(_totalSum - _cashSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashSum = 0.0
                                }
                            } else if (_otherSum > 0.0) {
                                if (_totalSum < _otherSum) {
                                    serviceOtherSum = BigDecimal(serviceOtherSum - _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _otherSum = BigDecimal(_otherSum - _totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = 0.0
                                } else {
                                    serviceOtherSum = BigDecimal(serviceOtherSum - _otherSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = BigDecimal(_totalSum - _otherSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _otherSum = 0.0
                                }
                            } else {
                                // Stops the loop once all refund pools are spent.
                                _totalSum = 0.0
                            }
                        }
                    }
                }
            }
        }

        // All eight totals are written as Double strings, so 0.0 becomes "0.0" and 12.5 becomes
        // "12.5", and only into the first counter entry.
        report?.counters?.takeIf { it.isNotEmpty() }?.let {
            it[0].moneyBackCashSum = moneyBackCashSum.toString()
            it[0].moneyBackCashlessSum = moneyBackCashlessSum.toString()
            it[0].productCashSum = productCashSum.toString()
            it[0].productCashlessSum = productCashlessSum.toString()
            it[0].productOtherSum = productOtherSum.toString()
            it[0].serviceCashSum = serviceCashSum.toString()
            it[0].serviceCashlessSum = serviceCashlessSum.toString()
            it[0].serviceOtherSum = serviceOtherSum.toString()
        }

        // If the fragment is no longer attached to a context, the method returns, and nothing is
        // printed from the totals just computed.
        val context = fragment.context ?: return
        val intentService = Intent(context, PrintService::class.java)
        // PrintService reads the "action" extra to choose the task and gets the filled report in
        // the "data" extra.
        intentService.putExtra("action", "print_xreport")
        intentService.putExtra("data", report)
        context.startService(intentService)
    }

}
