/*
 * Registers a rollback cheque described by a JSON object in the URI's last path segment. The
 * object's id selects the item being rolled back, and four string fields give the totals. The
 * header is built from the first projection value, as in the other cheque providers. The result of
 * SkoManager.registerCheque is returned as text in a row with code 100.
 */
package com.mileria.cko.providers

import android.content.UriMatcher
import android.net.Uri
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Rollback
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Sale
import com.mileria.cko.managers.SkoManager
import java.math.BigDecimal
import org.json.JSONObject

class RollBackContentProvider : CkoContentProvider() {

    companion object {
        private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("com.mileria.cko.rollback", "refound/*", 10)
        }
    }

    override fun onCreate(): Boolean {
        queryHandler = (object: QueryHandler {
            override fun onQuery(
                token: FiscalSoftwareToken,
                uri: Uri,
                projection: Array<out String>?,
                selection: String?,
                selectionArgs: Array<out String>?,
                sortOrder: String?,
            ) {
                // If the URI has no path segment, json is null and json!! below throws. Malformed
                // JSON throws here, from the JSONObject constructor.
                val json = uri.lastPathSegment?.let { JSONObject(it) }
                val doc = token.createRollback(SkoManager.docHeader(this@RollBackContentProvider.getProjectionValue(0, projection)))
                doc.item = Rollback.Item(
                    json!!.getLong("id")
                )

                // Totals are read as strings and parsed by BigDecimal, so "10.00" keeps its two
                // decimal places. A missing key or non-numeric text throws.
                val totals = Sale.Totals(
                    BigDecimal(json.getString("totalSum")),
                    BigDecimal(json.getString("totalCashlessSum")),
                    BigDecimal(json.getString("totalCashSum")),
                    BigDecimal(json.getString("totalOtherSum"))
                )

                doc.totals = totals
                matrixCursor.addRow(arrayOf(100, SkoManager.registerCheque(doc).toString()))
            }
        })
        return super.onCreate()
    }
}
