/*
 * Registers a money-back document from a query whose last URI path segment is a JSON object. The
 * handler builds the document header from the first projection value. It fills in one returned
 * item and the totals from that JSON, registers the document via SkoManager and returns the
 * result's text as one cursor row.
 */
package com.mileria.cko.providers

import android.content.UriMatcher
import android.net.Uri

import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.MoneyBack
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Sale

import com.mileria.cko.managers.SkoManager

import java.math.BigDecimal

import org.json.JSONObject

class MoneyBackContentProvider : CkoContentProvider() {
    companion object {
        private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        init {
            uriMatcher.addURI("com.mileria.cko.moneyback", "refound/*", 10)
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
                // Expects keys type, id, qantity, totalSum, totalCashlessSum and totalCashSum. A
                // missing segment fails at json!!, and a missing key makes the getters throw
                // JSONException.
                val json = uri.lastPathSegment?.let { JSONObject(it) }
                val moneyBack =
                    token.createMoneyBack(SkoManager.docHeader(getProjectionValue(0, projection)))

                val item = MoneyBack.Item(
                    Sale.ItemInfo(
                        json!!.getInt("type"),
                        json.getLong("id"),
                        BigDecimal(json.getString("qantity"))
                    )
                )
                moneyBack.item = item

                // Amounts are read as strings and parsed to BigDecimal, so "10.50" stays exact;
                // non-numeric text throws NumberFormatException.
                val totals = MoneyBack.Totals(
                    BigDecimal(json.getString("totalSum")),
                    BigDecimal(json.getString("totalCashlessSum")),
                    BigDecimal(json.getString("totalCashSum"))
                )
                moneyBack.totals = totals

                matrixCursor.addRow(arrayOf(100, SkoManager.registerCheque(moneyBack).toString()))
            }
        })
        return super.onCreate()
    }
}
