/*
 * Opens a fiscal shift through the token on each query to this provider. It uses the unp and
 * deviceId from the token's registration info, converted to Long, then notifies EventsManager and
 * answers with one row whose code is 100.
 */
package com.mileria.cko.providers

import android.content.UriMatcher
import android.net.Uri
import android.util.Log
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken
import com.mileria.cko.managers.EventsManager
import java.util.Date
import org.json.JSONObject

class OpenShiftContentProvider : CkoContentProvider() {

    companion object {
        private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("com.mileria.cko.openshift", "refound/*", 10)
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
                val json: JSONObject = JSONObject()
                // The shift is stamped with the current time and an empty list. EventsManager is
                // told only after openShift returns without throwing.
                token.openShift(token.tokenRegistrationInfo.unp.toLong(), token.tokenRegistrationInfo.deviceId.toLong(), Date(), arrayListOf())
                EventsManager.onShiftOpen()
                Log.d("Response", json.toString())
                // Code 100 is the same success code that the other providers in this package put
                // in their rows.
                matrixCursor.addRow(arrayOf(100, json.toString()))
            }
        })
        return super.onCreate()
    }
}
