/*
 * Checks a PIN taken from the last path segment of the queried URI against the fiscal token, saves
 * it in the stored settings when the token accepts it, and returns an OK row. The handler is
 * installed in onCreate, and CkoContentProvider.query runs it and turns any thrown exception into
 * an error row.
 */
package com.mileria.cko.providers

import android.content.UriMatcher
import android.net.Uri
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken
import by.peltelin.softwarecashdesk.fiscaltoken.TokenAuthorizationException
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException
import com.mileria.cko.managers.SkoManager
import com.mileria.cko.settings.SkoPreferenceKeeper
import java.io.IOException

class AuthorizationContentProvider: CkoContentProvider() {
    companion object {
        val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        init {
            uriMatcher.addURI("$AUTHORITY.verification", "pin/*", URI_MATCH)
        }
    }

    override fun onCreate(): Boolean {
        queryHandler = object : QueryHandler {
            @Throws(
                TokenAuthorizationException::class, TokenException::class, UnpluggedTokenException::class,
                IOException::class, InterruptedException::class
            )
            override fun onQuery(
                token: FiscalSoftwareToken, uri: Uri, projection: Array<out String>?, selection: String?,
                selectionArgs: Array<out String>?, sortOrder: String?
            ) {
                // The token argument is not used. The cached token is released and fetched again
                // with getToken(false), and the PIN is tried against that token.
                SkoManager.releaseToken()
                val fiscalToken = SkoManager.getToken(false)
                fiscalToken.pinCodeAuth(uri.lastPathSegment)
                // The PIN is saved only after pinCodeAuth returns. If it throws, the stored PIN
                // stays as it was and the base query reports the error.
                SkoPreferenceKeeper.updateSettings(SkoPreferenceKeeper.settings.apply { pinCode = uri.lastPathSegment })
                matrixCursor.addRow(arrayOf<Any>(OK_RESPONSE, "{}"))
            }
        }
        return super.onCreate()
    }
}
