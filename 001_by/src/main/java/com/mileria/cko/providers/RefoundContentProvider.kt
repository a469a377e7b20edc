/*
 * Registers a withdraw cheque for an amount taken from the query URI: the last path segment is
 * parsed as a BigDecimal and set as the document totals. The document header comes from
 * SkoManager.docHeader given the first projection value. The row returns code 100 with the text of
 * registerCheque's result.
 */
package com.mileria.cko.providers

import android.content.UriMatcher
import android.net.Uri
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Withdraw
import com.mileria.cko.managers.SkoManager
import java.math.BigDecimal

class RefoundContentProvider : CkoContentProvider() {

    companion object {
        private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("com.mileria.cko.refound", "refound/*", 10)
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
                val doc = token.createWithdraw(SkoManager.docHeader(this@RefoundContentProvider.getProjectionValue(0, projection)))
                // For example, a URI ending in /12.50 gives totals of 12.50. A missing or
                // non-numeric segment throws before registerCheque is called.
                val totals = Withdraw.Totals(
                    BigDecimal(uri.lastPathSegment!!)
                )
                doc.totals = totals
                matrixCursor.addRow(arrayOf(100, SkoManager.registerCheque(doc).toString()))
            }
        })
        return super.onCreate()
    }
}
