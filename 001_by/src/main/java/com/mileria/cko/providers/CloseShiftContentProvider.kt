/*
 * Answers a query by closing the fiscal token's current shift and returning the resulting Z report
 * as a single JSON row. onCreate stores a QueryHandler in the inherited queryHandler field and
 * then delegates to the base class. The handler calls closeShift with the current time. It copies
 * the report header and each per-currency counter into a JSONObject, fires the shift-close event
 * and adds the JSON text to matrixCursor.
 */
package com.mileria.cko.providers

import android.content.UriMatcher
import android.net.Uri
import android.util.Log

import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.ZReport

import com.mileria.cko.managers.EventsManager

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class CloseShiftContentProvider : CkoContentProvider() {
    companion object {
        private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        init {
            uriMatcher.addURI("com.mileria.cko.closeshift", "refound/*", 10)
        }
    }

    override fun onCreate(): Boolean {
        // Only the token is used by this handler; the URI, projection, selection and sort
        // arguments are ignored.
        queryHandler = (object : QueryHandler {
            override fun onQuery(
                token: FiscalSoftwareToken,
                uri: Uri,
                projection: Array<out String>?,
                selection: String?,
                selectionArgs: Array<out String>?,
                sortOrder: String?
            ) {
                val json = JSONObject()
                val xReport: ZReport
                // Both formats are plain %s, so each value is written as its toString() text (null
                // becomes "null") and lands in the JSON as a string, not a number.
                val stringFormat = "%s"
                val decimalFormat = "%s"

                // Read before closeShift, so the reported chequeNumber is the value the token held
                // before the shift was closed.
                val chequeNumber = token.nextChequeNumber
                // If closeShift throws, nothing below runs, so no event is fired and no row is
                // added.
                xReport = token.closeShift(Date())

                json.put("unp", String.format(stringFormat, xReport.unp))
                json.put("cashRegisterId", String.format(stringFormat, xReport.cashRegisterId))
                // The pattern prints a literal 20 before the two-digit year, so 5 March 2024,
                // 14:07:09 becomes 05.03.2024 14:07:09.
                json.put(
                    "shiftOpenDate", String.format(
                        "%1\$td.%1\$tm.20%1\$ty %1\$tH:%1\$tM:%1\$tS", xReport.shiftOpenDate
                    )
                )
                json.put(
                    "shiftCloseDate",
                    String.format("%1\$td.%1\$tm.20%1\$ty %1\$tH:%1\$tM:%1\$tS", xReport.date)
                )
                json.put("number", String.format(decimalFormat, xReport.number))
                json.put("uid", String.format(decimalFormat, xReport.id))
                json.put("salesCount", String.format(decimalFormat, xReport.salesCount))
                json.put("firstSaleNumber", String.format(decimalFormat, xReport.firstSaleNumber))
                json.put("lastSaleNumber", String.format(decimalFormat, xReport.lastSaleNumber))
                // Equals the length of the counters array built below, stored as a string.
                json.put("countersCount", String.format(decimalFormat, xReport.counters.size))

                val counters = JSONArray()
                // One JSON object per counter, in the report's order; an empty counter list yields
                // an empty array.
                xReport.counters.forEach {
                    val counter = JSONObject()

                    counter.put("currency", String.format(stringFormat, it.currency))
                    counter.put("saleCount", String.format(decimalFormat, it.saleCount))
                    counter.put("saleSum", String.format(decimalFormat, it.saleSum))
                    counter.put(
                        "saleCashlessSum", String.format(decimalFormat, it.saleCashlessSum)
                    )
                    counter.put("saleCashSum", String.format(decimalFormat, it.saleCashSum))
                    counter.put("moneyBackCount", String.format(decimalFormat, it.moneyBackCount))
                    counter.put("moneyBackSum", String.format(decimalFormat, it.moneyBackSum))
                    counter.put("depositCount", String.format(decimalFormat, it.depositCount))
                    counter.put("depositSum", String.format(decimalFormat, it.depositSum))
                    counter.put("withdrawCount", String.format(decimalFormat, it.withdrawCount))
                    counter.put("withdrawSum", String.format(decimalFormat, it.withdrawSum))
                    counter.put("cancelCount", String.format(decimalFormat, it.cancelCount))
                    counter.put("cancelSum", String.format(decimalFormat, it.cancelSum))
                    counter.put("rollbackCount", String.format(decimalFormat, it.rollbackCount))
                    counter.put("rollbackSum", String.format(decimalFormat, it.rollbackSum))
                    counter.put(
                        "correctionCount", String.format(decimalFormat, it.correctionCount)
                    )
                    counter.put("correctionSum", String.format(decimalFormat, it.correctionSum))

                    counters.put(counter)
                }
                json.put("counters", counters)

                // Put as a raw value, unlike the formatted fields, so its JSON type follows the
                // type of nextChequeNumber.
                json.put("chequeNumber", chequeNumber)
                // Same instant as shiftCloseDate, but with the four-digit %tY year.
                json.put("date", String.format("%1\$td.%1\$tm.%1\$tY %1\$tH:%1\$tM:%1\$tS", xReport.date))

                // Reached only after closing and serialisation finished without throwing.
                EventsManager.onShiftClose()
                Log.d("Response", json.toString())
                // The JSON text becomes the second column of a single row whose first column is 0.
                matrixCursor.addRow(arrayOf(0, json.toString()))
            }
        })
        return super.onCreate()
    }
}
