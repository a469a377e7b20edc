/*
 * Answers a query with a JSON summary of the current shift's BYN totals. The totals come from the
 * token's X report counters and its BYN cash-in value. The handler is installed in onCreate before
 * the base onCreate runs. Each query appends one row to the inherited matrixCursor, holding status
 * 100 and the JSON text.
 */
package com.mileria.cko.providers

import android.content.UriMatcher
import android.net.Uri
import android.util.Log
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.ReportCounter
import org.json.JSONObject

class ShiftInfoContentProvider : CkoContentProvider() {

    companion object {
        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        init {
            uriMatcher.addURI("com.mileria.cko.shiftinfo", "refound/*", 10)
        }
    }

    override fun onCreate(): Boolean {
        queryHandler = (object : QueryHandler {

            override fun onQuery(
                token: FiscalSoftwareToken,
                uri: Uri,
                projection: Array<out String>?,
                selection: String?,
                selectionArgs: Array<out String>?,
                sortOrder: String?
            ) {
                val response = JSONObject()
                var counter: ReportCounter? = null
                // Takes the first counter whose currency equals BYN, ignoring case. With counters
                // in the order USD, byn, BYN, the second one is chosen and the loop stops there.
                for (currCounter in token.xReport.counters) {
                    if (currCounter.currency.equals("BYN", ignoreCase = true)) {
                        counter = currCounter
                        break
                    }
                }
                // Without a BYN counter no field is put, so the row still carries status 100 with
                // the text {}.
                if (counter != null) {
                    response.put("sumOfMoney", token.getCashIn("BYN").value)
                    response.put("sumOfSales", counter.saleSum)
                    response.put("sumOfDeposit", counter.depositSum)
                    response.put("sumOfReturns", counter.moneyBackSum)
                    response.put("sumOfWithdraws", counter.withdrawSum)
                }
                Log.d("Response", response.toString())
                matrixCursor.addRow(arrayOf(100, response.toString()))
            }
        })

        return super.onCreate()
    }
}
