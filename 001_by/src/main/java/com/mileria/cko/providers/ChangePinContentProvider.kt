/*
 * Changes the token PIN. The old PUK and the new PIN arrive as the first two projection entries.
 * The PUK authorizes the token, the new PIN is set on it and saved in the settings, and an OK row
 * is returned. tokenLocked is set here, and CkoContentProvider.query clears it after the handler
 * returns or throws.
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

class ChangePinContentProvider: CkoContentProvider() {
    companion object {
        val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        init {
            // This matches one path segment under the authority with ".change_pin" appended. The
            // values themselves come from the projection, not from the path.
            uriMatcher.addURI("$AUTHORITY.change_pin", "/*", URI_MATCH)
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

                // The lock flag is raised before the token is released. The base query resets it
                // to false at its end, on success and on caught errors alike.
                SkoManager.tokenLocked = true
                SkoManager.releaseToken()

                // Index 0 is the PUK and index 1 the new PIN. A projection with only one entry
                // throws an index error, which the base catch-all reports as an error row. A null
                // projection passes nulls on.
                val pukCodeOld = projection?.get(0)
                val newPin = projection?.get(1)
                // pukCodeAuth runs before changePinCode. If it throws, the PIN is not changed and
                // the settings are not updated.
                SkoManager.getToken(false).apply {
                    pukCodeAuth(pukCodeOld)
                    changePinCode(newPin)
                }

                SkoPreferenceKeeper.updateSettings(SkoPreferenceKeeper.settings.apply { pinCode = newPin })
                // This second release is reached only on success. If an earlier step throws, it is
                // skipped.
                SkoManager.releaseToken()
                matrixCursor.addRow(arrayOf<Any>(OK_RESPONSE, "{}"))
            }
        }
        return super.onCreate()
    }
}
