/*
 * Handles a query by passing the URI's first path segment to
 * SkoPreferenceKeeper.updateKassaWorker, then appending a row with status 100 and an empty JSON
 * object to the inherited matrixCursor.
 */
package com.mileria.cko.providers

import android.content.UriMatcher
import android.net.Uri
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken
import com.mileria.cko.settings.SkoPreferenceKeeper

class SkoSettingsContentProvider : CkoContentProvider() {

    companion object {
        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        init {
            uriMatcher.addURI("com.mileria.cko.settings", "/*", 10)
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
                // A URI with path /abc passes abc. A URI with no path segments makes
                // pathSegments[0] throw IndexOutOfBoundsException before any row is added.
                SkoPreferenceKeeper.updateKassaWorker(uri.pathSegments[0])
                matrixCursor.addRow(arrayOf(100, "{}"))
            }
        })
        return super.onCreate()
    }
}
