/*
 * Serves the fiscal token's X report through a content provider query. The inherited query handler
 * reads the report on each query and copies its header fields and per-currency counters into one
 * JSON object, with every value stored as a string. It then adds that JSON text to the inherited
 * matrix cursor as a single row. The handler is installed before delegating to super.onCreate().
 */
package com.mileria.cko.providers

import android.content.UriMatcher
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log

import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken

import org.json.JSONArray
import org.json.JSONObject

class XReportContentProvider : CkoContentProvider() {

    override fun onCreate(): Boolean {
        // The projection, selection, selection arguments and sort order are never read, so every
        // query produces the same report.
        queryHandler = (object : QueryHandler {
            override fun onQuery(
                token: FiscalSoftwareToken,
                uri: Uri,
                projection: Array<out String>?,
                selection: String?,
                selectionArgs: Array<out String>?,
                sortOrder: String?
            ) {

                val jsonObject = JSONObject()
                val xReport = token.xReport
                // Formatting with "%s" turns any value into its string form: a number 42 becomes
                // "42", and a null becomes "null".
                val format = "%s"

                jsonObject.put("unp", format.format(xReport.unp))
                jsonObject.put("cashRegisterId", format.format(xReport.cashRegisterId))
                // Day, month, seconds etc. all read argument 1; %ty prints the year's last two
                // digits after a literal "20".
                jsonObject.put("shiftOpenDate", "%1\$td.%1\$tm.20%ty %1\$tH:%1\$tM:%1\$tS".format(xReport.shiftOpenDate))
                jsonObject.put("number", "%s".format(xReport.number))
                jsonObject.put("salesCount", "%s".format(xReport.salesCount))
                jsonObject.put("firstSaleNumber", "%s".format(xReport.firstSaleNumber))
                jsonObject.put("lastSaleNumber", "%s".format(xReport.lastSaleNumber))
                // This is the size of the "counters" array built below, so clients get the count
                // without parsing the array.
                jsonObject.put("countersCount", "%s".format(xReport.counters.size))

                val countersList = JSONArray()
                // Each counter becomes one JSON object, appended in the order the report lists
                // them. An empty list yields "counters": [] and a count of "0".
                for (item in xReport.counters) {
                    val counter = JSONObject()
                    counter.put("currency", format.format(item.currency))
                    counter.put("saleCount", "%s".format(item.saleCount))
                    counter.put("saleSum", "%s".format(item.saleSum))
                    counter.put("saleCashlessSum", "%s".format(item.saleCashlessSum))
                    counter.put("saleCashSum", "%s".format(item.saleCashSum))
                    counter.put("moneyBackCount", "%s".format(item.moneyBackCount))
                    counter.put("moneyBackSum", "%s".format(item.moneyBackSum))
                    counter.put("depositCount", "%s".format(item.depositCount))
                    counter.put("depositSum", "%s".format(item.depositSum))
                    counter.put("withdrawCount", "%s".format(item.withdrawCount))
                    counter.put("withdrawSum", "%s".format(item.withdrawSum))
                    counter.put("cancelCount", "%s".format(item.cancelCount))
                    counter.put("cancelSum", "%s".format(item.cancelSum))
                    counter.put("rollbackCount", "%s".format(item.rollbackCount))
                    counter.put("rollbackSum", "%s".format(item.rollbackSum))
                    counter.put("correctionCount", "%s".format(item.correctionCount))
                    counter.put("correctionSum", "%s".format(item.correctionSum))

                    countersList.put(counter)
                }
                jsonObject.put("counters", countersList)

                // The whole report, including the taxpayer number and sums, goes to the debug log
                // on every query.
                Log.d("Response", "$jsonObject")
                // The row holds the constant 100 followed by the compact JSON text.
                matrixCursor.addRow(arrayOf<Any>(100, "$jsonObject"))
            }
        })

        return super.onCreate()
    }

    companion object {

        private const val xReportPrefix = "com.mileria.cko.xreport"

        private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        init {
            // The "*" matches any text within a single path segment, so "refound/abc" maps to code
            // 10, but "refound/a/b" and plain "refound" do not match.
            uriMatcher.addURI(xReportPrefix, "refound/*", 10)
        }
    }
}
