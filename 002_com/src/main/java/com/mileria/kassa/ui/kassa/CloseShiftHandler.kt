/*
 * Finishes a shift close once the fiscal side answers: SkoManager calls onError or onOk on this
 * handler, and both report back through the owning KassaFragment. On success the running shift
 * sums in SkoInfoKeeper are reset and the answer is parsed into a ZReport. Three journal lists are
 * then read in turn: rollbacks, checks and refunds. Rollback check numbers exclude matching
 * checks, each check line is split across cashless, cash and other payment into product and
 * service totals, and refunds are subtracted the same way. The totals go into the report's first
 * counter, the journal is cleared, and the report is saved before control returns to the SDK
 * caller or the fragment.
 */
package com.mileria.kassa.ui.kassa

import android.content.Intent
import android.util.Log
import com.google.gson.Gson
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.DocTypes
import com.mileria.kassa.data.KassaOrderTypes
import com.mileria.kassa.data.ZReport
import com.mileria.kassa.data.models.Check
import com.mileria.kassa.data.models.Rollback
import com.mileria.kassa.db.entity.JournalItem
import com.mileria.kassa.domain.AppMode
import com.mileria.kassa.domain.AppUpdater
import com.mileria.kassa.domain.MoySklad
import com.mileria.kassa.domain.SkoInfoKeeper
import com.mileria.kassa.domain.SkoManager
import com.mileria.kassa.extensions.toJsonString
import com.mileria.kassa.utils.DeviceType
import com.mileria.kassa.utils.HardwareUtils
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds only the fragment reference, and every result, UI refresh and SDK reply goes through it.
 * The totals built in onOk are local variables, so each call starts from zero.
 */
class CloseShiftHandler(private val fragment: KassaFragment): SkoManager.Handler {
    /**
     * Hides the loading dialog first on both paths. For an SDK caller, toJsonString wraps the
     * error text under the key "error" and the result is broadcast on the closeShift action.
     * Otherwise the text is shown in the fragment.
     */
    override suspend fun onError(error: String) {
        fragment.hideLoadingDialog()
        if (fragment.callFromSdk) {
            val answerIntent = Intent("by.calrimex.titansdk.closeShift")
            answerIntent.putExtra("titanSdkData", error.toJsonString("error"))
            fragment.activity?.sendBroadcast(answerIntent)
            // The activity is finished only when the SDK call did not arrive by intent; with
            // callByIntent set it stays open after the broadcast.
            if (!fragment.callByIntent) fragment.activity?.finish()
        }
        else fragment.showSkoMessage(error)
    }

    /**
     * Runs on the caller's coroutine context and switches to Dispatchers.IO only around journal
     * and storage calls, so the fragment calls at the end run back on that context. The JSON text
     * of data is reparsed into a ZReport below.
     */
    override suspend fun onOk(data: JSONObject) {

        // Only in POS_MOY_SKLAD mode. The two IO blocks run one after the other, so
        // clearMoySkladCheques starts only after insertCloseShiftItem has returned.
        if (MileRiaApplication.appMode == AppMode.POS_MOY_SKLAD) {
            withContext(Dispatchers.IO) {
                insertCloseShiftItem(data)
            }
            withContext(Dispatchers.IO) {
                clearMoySkladCheques()
            }
            // sendDocument runs on the caller's context, after both IO steps have finished.
            MoySklad.sendDocument(fragment.requireContext())
        }

        // The five running sums are reset to 0.0 before any journal is read. The report totals
        // below are computed from the journals, not from these fields.
        SkoInfoKeeper.shiftInfo.sumOfMoney = 0.0
        SkoInfoKeeper.shiftInfo.sumOfSales = 0.0
        SkoInfoKeeper.shiftInfo.sumOfReturns = 0.0
        SkoInfoKeeper.shiftInfo.sumOfDeposit = 0.0
        SkoInfoKeeper.shiftInfo.sumOfWithdraws = 0.0

        MileRiaApplication.appState = 3

        // Gson fills ZReport from the answer's JSON text. The result is treated as nullable, and
        // every later counter access uses safe calls, so a null report or missing counters just
        // skips those writes.
        val zRep = Gson().fromJson(data.toString(), ZReport::class.java)


        // codes collects the check numbers of rollback documents. Any sales check whose
        // chequeNumber appears here is left out of the product and service totals. The rollback
        // sums keep cash apart and fold cashless and other into one figure.
        val codes = ArrayList<String?>()
        var rollbackCashSum = 0.0
        var rollbackCashLessSum = 0.0
        val rollbacks = withContext(Dispatchers.IO) {
            loadRollbackJournal()
        }
        // A null or empty list leaves both rollback sums at 0.0, and those zeros are still written
        // to the counter below.
        if (!rollbacks.isNullOrEmpty()) {
            for (item in rollbacks) {
                // The decoded document text of each journal item is parsed as a Rollback; only
                // checkNumber and the three payment sums are read from it.
                val rollback = Gson().fromJson(item.decodeDocument(), Rollback::class.java)
                codes.add(rollback.checkNumber)
                rollbackCashSum += rollback.cashSum
                // BigDecimal(Double) takes the exact binary value, and setScale(2, HALF_EVEN)
                // rounds it to cents after every addition, so error does not build up: 0.1 + 0.2
                // gives 0.30000000000000004, which becomes 0.3.
                rollbackCashSum = BigDecimal(rollbackCashSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                rollbackCashLessSum += rollback.cashlessSum
                // otherSum is added to the cashless figure rather than kept apart, so a rollback
                // with cashlessSum 4.00 and otherSum 1.50 adds 5.5 here.
                rollbackCashLessSum += rollback.otherSum
                rollbackCashLessSum =
                    BigDecimal(rollbackCashLessSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
            }
        }
        // Only the first counter is written; any further counters keep what the fiscal answer
        // held. toString gives the plain Double form, so 12.5 is stored as "12.5" and zero as
        // "0.0".
        if (!zRep?.counters.isNullOrEmpty()) {
            zRep?.counters?.get(0)?.rollbackCashSum = rollbackCashSum.toString()
            zRep?.counters?.get(0)?.rollbackCashlessSum = rollbackCashLessSum.toString()
        }

        // Six accumulators, product and service for each of cash, cashless and other. The check
        // loop fills them and the refund loop then reduces them, so refunds net against sales in
        // the same buckets.
        var cashSumProduct = 0.0
        var cashLessProduct = 0.0
        var otherSumProduct = 0.0
        var cashSumService = 0.0
        var cashLessService = 0.0
        var otherSumService = 0.0
        // Working copies: the three payment remainders of the current check, and the part of the
        // current line not yet assigned.
        var _cashSum = 0.0
        var _cashlessSum = 0.0
        var _otherSum = 0.0
        var _totalSum = 0.0
        val checks = withContext(Dispatchers.IO) {
            loadCheckJournal()
        }
        if (!checks.isNullOrEmpty()) {
            for (item in checks) {
                // The raw stored document is logged under the Tape tag before it is decoded.
                Log.d("Tape", item.document)
                val check = Gson().fromJson(item.decodeDocument(), Check::class.java)

                // A check matched by a rollback number contributes nothing to any bucket.
                if (codes.contains(check.header.chequeNumber)) {
                    continue
                }

                // The remainders are reloaded once per check. They carry from one line to the next
                // within a check, but never across checks.
                _cashSum = check.cashSum
                _cashlessSum = check.cashlessSum
                _otherSum = check.otherSum

                // сумма строки списывается по очереди: безнал, наличные, прочее
                for (line in check.lines) {
                    // Worked example: a check paid 10.00 cashless and 5.00 cash, with a product
                    // line of 8.00 and then a service line of 7.00. The product line takes 8.00 of
                    // cashless, leaving 2.00. The service line takes the last 2.00 of cashless and
                    // then 5.00 from cash. Result: cashLessProduct 8.0, cashLessService 2.0,
                    // cashSumService 5.0.
                    _totalSum = line.totalSum

                    // Lines whose kassaOrderType equals the PRODUCT ordinal go to the product
                    // buckets; every other value goes to the service buckets.
                    if (line.kassaOrderType == KassaOrderTypes.PRODUCT.ordinal) {
                        // Each pass either finishes the line or empties one payment remainder, so
                        // the loop ends after at most four passes: one per remainder plus a final
                        // pass that zeroes the rest. A remainder at or below zero is treated as
                        // used up.
                        while (_totalSum > 0.0) {
                            if (_cashlessSum > 0.0) {
                                // The test is strict less-than. When the line exactly equals the
                                // remainder, the else branch runs, books the whole remainder and
                                // leaves _totalSum at 0.0, so the loop exits.
                                if (_totalSum < _cashlessSum) {
                                    cashLessProduct += _totalSum
                                    cashLessProduct =
                                        BigDecimal(cashLessProduct).setScale(2, RoundingMode.HALF_EVEN)
                                            .toDouble()
                                    _cashlessSum -= _totalSum
                                    _cashlessSum = BigDecimal(_cashlessSum).setScale(2, RoundingMode.HALF_EVEN)
                                        .toDouble()
                                    _totalSum = 0.0
                                } else {
                                    // The line is at least as large as what cashless has left. The
                                    // whole remainder is booked, the line keeps the difference,
                                    // and the next pass moves on to cash.
                                    cashLessProduct += _cashlessSum
                                    cashLessProduct =
                                        BigDecimal(cashLessProduct).setScale(2, RoundingMode.HALF_EVEN)
                                            .toDouble()
                                    _totalSum -= _cashlessSum
                                    _totalSum = BigDecimal(_totalSum).setScale(2, RoundingMode.HALF_EVEN)
                                        .toDouble()
                                    _cashlessSum = 0.0
                                }
                            } else {
                                if (_cashSum > 0.0) {
                                    if (_totalSum < _cashSum) {
                                        cashSumProduct += _totalSum
                                        cashSumProduct =
                                            BigDecimal(cashSumProduct).setScale(2, RoundingMode.HALF_EVEN)
                                                .toDouble()
                                        _cashSum -= _totalSum
                                        _cashSum = BigDecimal(_cashSum).setScale(2, RoundingMode.HALF_EVEN)
                                            .toDouble()
                                        _totalSum = 0.0
                                    } else {
                                        cashSumProduct += _cashSum
                                        cashSumProduct =
                                            BigDecimal(cashSumProduct).setScale(2, RoundingMode.HALF_EVEN)
                                                .toDouble()
                                        _totalSum -= _cashSum
                                        _totalSum = BigDecimal(_totalSum).setScale(2, RoundingMode.HALF_EVEN)
                                            .toDouble()
                                        _cashSum = 0.0
                                    }
                                } else {
                                    if (_otherSum > 0.0) {
                                        if (_totalSum < _otherSum) {
                                            otherSumProduct += _totalSum
                                            otherSumProduct =
                                                BigDecimal(otherSumProduct).setScale(2, RoundingMode.HALF_EVEN)
                                                    .toDouble()
                                            _otherSum -= _totalSum
                                            _otherSum = BigDecimal(_otherSum).setScale(2, RoundingMode.HALF_EVEN)
                                                .toDouble()
                                            _totalSum = 0.0
                                        } else {
                                            otherSumProduct += _otherSum
                                            otherSumProduct =
                                                BigDecimal(otherSumProduct).setScale(2, RoundingMode.HALF_EVEN)
                                                    .toDouble()
                                            _totalSum -= _otherSum
                                            _totalSum = BigDecimal(_totalSum).setScale(2, RoundingMode.HALF_EVEN)
                                                .toDouble()
                                            _otherSum = 0.0
                                        }
                                    } else {
                                        // Once all three remainders are used up, the rest of the
                                        // line is not booked anywhere: a 10.00 line on a check
                                        // paying 6.00 in total books 6.0 and drops 4.00.
                                        _totalSum = 0.0
                                    }
                                }
                            }
                        }
                    } else {
                        // Service lines follow the same cashless, cash, other sequence as the
                        // product branch above, writing to the service buckets.
                        while (_totalSum > 0.0) {
                            if (_cashlessSum > 0.0) {
                                if (_totalSum < _cashlessSum) {
                                    cashLessService += _totalSum
                                    cashLessService = BigDecimal(cashLessService).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashlessSum -= _totalSum
                                    _cashlessSum = BigDecimal(_cashlessSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = 0.0
                                } else {
                                    cashLessService += _cashlessSum
                                    cashLessService = BigDecimal(cashLessService).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum -= _cashlessSum
                                    _totalSum = BigDecimal(_totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashlessSum = 0.0
                                }
                            } else {
                                if (_cashSum > 0.0) {
                                    if (_totalSum < _cashSum) {
                                        cashSumService += _totalSum
                                        cashSumService =
                                            BigDecimal(cashSumService).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                        _cashSum -= _totalSum
                                        _cashSum = BigDecimal(_cashSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                        _totalSum = 0.0
                                    } else {
                                        cashSumService += _cashSum
                                        cashSumService =
                                            BigDecimal(cashSumService).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                        _totalSum -= _cashSum
                                        _totalSum = BigDecimal(_totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                        _cashSum = 0.0
                                    }
                                } else {
                                    if (_otherSum > 0.0) {
                                        if (_totalSum < _otherSum) {
                                            otherSumService += _totalSum
                                            otherSumService =
                                                BigDecimal(otherSumService).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                            _otherSum -= _totalSum
                                            _otherSum = BigDecimal(_otherSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                            _totalSum = 0.0
                                        } else {
                                            otherSumService += _otherSum
                                            otherSumService =
                                                BigDecimal(otherSumService).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                            _totalSum -= _otherSum
                                            _totalSum = BigDecimal(_totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                            _otherSum = 0.0
                                        }
                                    } else {
                                        _totalSum = 0.0
                                    }
                                }
                            }
                        }
                    }

                }

            }
        }

        // Refund totals come straight from the header sums of each refund check, with other folded
        // into cashless as for rollbacks. The line split further down is computed separately and
        // reduces the sales buckets.
        var refundCashSum = 0.0
        var refundCashlessSum = 0.0
        val refunds = withContext(Dispatchers.IO) {
            loadRefundJournal()
        }
        if (!refunds.isNullOrEmpty()) {
            for (item in refunds) {
                // Unlike sales checks, refund documents are not filtered against the rollback
                // codes.
                val check = Gson().fromJson(item.decodeDocument(), Check::class.java)

                refundCashSum += check.cashSum

                refundCashSum = BigDecimal(refundCashSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()

                refundCashlessSum += check.cashlessSum
                refundCashlessSum += check.otherSum

                refundCashlessSum = BigDecimal(refundCashlessSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()

                // The remainders are reloaded from this refund check, so its lines are split
                // against its own payments exactly as a sale would be.
                _cashSum = check.cashSum
                _cashlessSum = check.cashlessSum
                _otherSum = check.otherSum

                // возвраты вычитаются из сумм в том же порядке: безнал, наличные, прочее
                for (line in check.lines) {
                    _totalSum = line.totalSum

                    if (line.kassaOrderType == KassaOrderTypes.PRODUCT.ordinal) {
                        while (_totalSum > 0.0) {
                            if (_cashlessSum > 0.0) {
                                if (_totalSum < _cashlessSum) {
                                    // Subtracting can drive a bucket below zero when a bucket's
                                    // refunds exceed its sales for the shift; the rounded negative
                                    // value is written as it is.
                                    cashLessProduct -= _totalSum
                                    cashLessProduct =
                                        BigDecimal(cashLessProduct).setScale(2, RoundingMode.HALF_EVEN)
                                            .toDouble()
                                    _cashlessSum -= _totalSum
                                    _cashlessSum = BigDecimal(_cashlessSum).setScale(2, RoundingMode.HALF_EVEN)
                                        .toDouble()
                                    _totalSum = 0.0
                                } else {
                                    cashLessProduct -= _cashlessSum
                                    cashLessProduct =
                                        BigDecimal(cashLessProduct).setScale(2, RoundingMode.HALF_EVEN)
                                            .toDouble()
                                    _totalSum -= _cashlessSum
                                    _totalSum =
                                        BigDecimal(_totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashlessSum = 0.0
                                }
                            } else {
                                if (_cashSum > 0.0) {
                                    if (_totalSum < _cashSum) {
                                        cashSumProduct -= _totalSum
                                        cashSumProduct =
                                            BigDecimal(cashSumProduct).setScale(2, RoundingMode.HALF_EVEN)
                                                .toDouble()
                                        _cashSum -= _totalSum
                                        _cashSum = BigDecimal(_cashSum).setScale(2, RoundingMode.HALF_EVEN)
                                            .toDouble()
                                        _totalSum = 0.0
                                    } else {
                                        cashSumProduct -= _cashSum
                                        cashSumProduct =
                                            BigDecimal(cashSumProduct).setScale(2, RoundingMode.HALF_EVEN)
                                                .toDouble()
                                        _totalSum -= _cashSum
                                        _totalSum =
                                            BigDecimal(_totalSum).setScale(2, RoundingMode.HALF_EVEN)
                                                .toDouble()
                                        _cashSum = 0.0
                                    }
                                } else {
                                    if (_otherSum > 0.0) {
                                        if (_totalSum < _otherSum) {
                                            otherSumProduct -= _totalSum
                                            otherSumProduct =
                                                BigDecimal(otherSumProduct).setScale(2, RoundingMode.HALF_EVEN)
                                                    .toDouble()
                                            _otherSum -= _totalSum
                                            _otherSum = BigDecimal(_otherSum).setScale(2, RoundingMode.HALF_EVEN)
                                                .toDouble()
                                            _totalSum = 0.0
                                        } else {
                                            otherSumProduct -= _otherSum
                                            otherSumProduct =
                                                BigDecimal(otherSumProduct).setScale(2, RoundingMode.HALF_EVEN)
                                                    .toDouble()
                                            _totalSum -= _otherSum
                                            _totalSum =
                                                BigDecimal(_totalSum).setScale(2, RoundingMode.HALF_EVEN)
                                                    .toDouble()
                                            _otherSum = 0.0
                                        }
                                    } else {
                                        // As with sales, any part of a refund line beyond the
                                        // check's payments is dropped.
                                        _totalSum = 0.0
                                    }
                                }
                            }
                        }
                    } else {
                        // Service refund lines reduce the service buckets in the same cashless,
                        // cash, other order.
                        while (_totalSum > 0.0) {
                            if (_cashlessSum > 0.0) {
                                if (_totalSum < _cashlessSum) {
                                    cashLessService -= _totalSum
                                    cashLessService =
                                        BigDecimal(cashLessService).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashlessSum -= _totalSum
                                    _cashlessSum =
                                        BigDecimal(_cashlessSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum = 0.0
                                } else {
                                    cashLessService -= _cashlessSum
                                    cashLessService =
                                        BigDecimal(cashLessService).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _totalSum -= _cashlessSum
                                    _totalSum =
                                        BigDecimal(_totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                    _cashlessSum = 0.0
                                }
                            } else {
                                if (_cashSum > 0.0) {
                                    if (_totalSum < _cashSum) {
                                        cashSumService -= _totalSum
                                        cashSumService =
                                            BigDecimal(cashSumService).setScale(2, RoundingMode.HALF_EVEN)
                                                .toDouble()
                                        _cashSum -= _totalSum
                                        _cashSum = BigDecimal(_cashSum).setScale(2, RoundingMode.HALF_EVEN)
                                            .toDouble()
                                        _totalSum = 0.0
                                    } else {
                                        cashSumService -= _cashSum
                                        cashSumService =
                                            BigDecimal(cashSumService).setScale(2, RoundingMode.HALF_EVEN)
                                                .toDouble()
                                        _totalSum -= _cashSum
                                        _totalSum =
                                            BigDecimal(_totalSum).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                                        _cashSum = 0.0
                                    }
                                } else {
                                    if (_otherSum > 0.0) {
                                        if (_totalSum < _otherSum) {
                                            otherSumService -= _totalSum
                                            otherSumService =
                                                BigDecimal(otherSumService).setScale(2, RoundingMode.HALF_EVEN)
                                                    .toDouble()
                                            _otherSum -= _totalSum
                                            _otherSum = BigDecimal(_otherSum).setScale(2, RoundingMode.HALF_EVEN)
                                                .toDouble()
                                            _totalSum = 0.0
                                        } else {
                                            otherSumService -= _otherSum
                                            otherSumService =
                                                BigDecimal(otherSumService).setScale(2, RoundingMode.HALF_EVEN)
                                                    .toDouble()
                                            _totalSum -= _otherSum
                                            _totalSum =
                                                BigDecimal(_totalSum).setScale(2, RoundingMode.HALF_EVEN)
                                                    .toDouble()
                                            _otherSum = 0.0
                                        }
                                    } else {
                                        _totalSum = 0.0
                                    }
                                }
                            }
                        }
                    }

                }

            }
        }

        // Written only when the report has at least one counter. The moneyBack fields take the
        // header-based refund totals, while the product and service fields take the netted line
        // split.
        if (!zRep?.counters.isNullOrEmpty()) {
            zRep?.counters?.get(0)?.moneyBackCashSum = refundCashSum.toString()
            zRep?.counters?.get(0)?.moneyBackCashlessSum = refundCashlessSum.toString()
            zRep?.counters?.get(0)?.productCashSum = cashSumProduct.toString()
            zRep?.counters?.get(0)?.productCashlessSum = cashLessProduct.toString()
            zRep?.counters?.get(0)?.productOtherSum = otherSumProduct.toString()
            zRep?.counters?.get(0)?.serviceCashSum = cashSumService.toString()
            zRep?.counters?.get(0)?.serviceCashlessSum = cashLessService.toString()
            zRep?.counters?.get(0)?.serviceOtherSum = otherSumService.toString()
        }


        // Must come after all three journal reads above, since the rollback, check and refund
        // lists have to be loaded before the journal is cleared.
        withContext(Dispatchers.IO) {
            clearJournal()
        }
        // Gson serializes the amended report back to JSON, and it is saved as a REPORT item after
        // the clear. A null zRep serializes to the text null.
        MileRiaApplication.instance.saveTotape(JournalItem("0", DocTypes.REPORT, Gson().toJson(zRep)))
        // The fragment is refreshed only after the report is stored and the shift sums have been
        // reset.
        fragment.setupUI()
        fragment.refreshSkoInfo()


        // SDK callers get an update check through CloseShiftUpdateCallbacks instead of
        // continueCloseShift. On XGD_N5 devices that step is skipped, and nothing more happens
        // here.
        if (fragment.callFromSdk) {
            if (HardwareUtils().deviceType() != DeviceType.XGD_N5) {
                val appUpdater = AppUpdater()
                appUpdater.checkUpdate(fragment.requireContext(), CloseShiftUpdateCallbacks(fragment))
            }
        }
        else fragment.continueCloseShift()
    }
}
