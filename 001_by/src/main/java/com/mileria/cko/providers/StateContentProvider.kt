/*
 * Answers every query with one row holding status 100 and a JSON object with a buildVersion string
 * and a codeVersion number. The token, URI and query arguments are not read.
 */
package com.mileria.cko.providers

import android.content.UriMatcher
import android.net.Uri
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken
import org.json.JSONObject

class StateContentProvider : CkoContentProvider() {

    companion object {

        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        init {
            uriMatcher.addURI("com.mileria.cko.state", "pin/*", 10)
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
                // Both values are literals in this handler, so they change only when this code is
                // edited.
                response.put("buildVersion", "1.0.0")
                response.put("codeVersion", 221109)
                matrixCursor.addRow(arrayOf(100, response.toString()))
            }
        })
        return super.onCreate()
    }
}
