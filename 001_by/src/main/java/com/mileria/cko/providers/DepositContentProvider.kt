/*
 * Records a cash deposit through a query. The handler builds a deposit document whose header comes
 * from the first projection value, and sets its total from the URI's last path segment. It
 * registers the document via SkoManager and returns the result's text as one cursor row.
 */
package com.mileria.cko.providers

import android.content.UriMatcher
import android.net.Uri

import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Deposit

import com.mileria.cko.managers.SkoManager

import java.math.BigDecimal

class DepositContentProvider : CkoContentProvider() {
    companion object {
        private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        init {
            uriMatcher.addURI("com.mileria.cko.deposit", "refound/*", 10)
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
                val deposit = token.createDeposit(SkoManager.docHeader(getProjectionValue(0, projection)))
                // The segment is parsed as a decimal, so .../refound/150.50 deposits 150.50; text
                // that is not a number makes BigDecimal throw NumberFormatException.
                deposit.totals = Deposit.Totals(BigDecimal(uri.lastPathSegment))

                matrixCursor.addRow(arrayOf(0, SkoManager.registerCheque(deposit).toString()))
            }
        })
        return super.onCreate()
    }
}
