/*
 * Base for providers that expose token operations through query alone. Each query builds a fresh
 * two-column cursor, sets up SkoManager, verifies the certificate, and passes the token to the
 * subclass's QueryHandler. Any thrown exception becomes one ERROR_RESPONSE row carrying a message.
 * Subclasses assign queryHandler in onCreate before calling super. If they do not, reading it
 * throws an exception that the final catch reports. getType, insert, delete and update all throw
 * UnsupportedOperationException.
 */
package com.mileria.cko.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateVerificationException
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken
import by.peltelin.softwarecashdesk.fiscaltoken.TokenAuthorizationException
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException
import by.peltelin.softwarecashdesk.fiscaltoken.UnsupportedTokenTypeException
import com.mileria.cko.managers.EventsManager
import com.mileria.cko.managers.SkoManager
import org.json.JSONException
import java.io.IOException

const val AUTHORITY = "com.mileria.cko"
/**
 * These values go in the "response" column of each row.
 */
const val OK_RESPONSE = 100
const val ERROR_RESPONSE = 101
/**
 * Match code that subclasses register with their UriMatcher.
 */
const val URI_MATCH = 10
/**
 * The field index that getProjectionValue treats as the cashier name.
 */
const val CASHIER_NAME = 0

abstract class CkoContentProvider: ContentProvider() {
    /**
     * The default onQuery adds no row. A handler that does not override it makes query return an
     * empty cursor.
     */
    interface QueryHandler {
        @Throws(
            TokenAuthorizationException::class, TokenException::class, UnpluggedTokenException::class,
            IOException::class, InterruptedException::class, JSONException::class
        )
        fun onQuery(
            token: FiscalSoftwareToken, uri: Uri, projection: Array<out String>?, selection: String?,
                selectionArgs: Array<out String>?, sortOrder: String?) {}
    }

    protected var matrixCursor = MatrixCursor(
        arrayOf(
            "response", "description"
        )
    )
    override fun onCreate(): Boolean = true
    /**
     * Must be assigned in a subclass's onCreate before any query reaches it.
     */
    lateinit var queryHandler: QueryHandler

    override fun getType(uri: Uri): String = throw UnsupportedOperationException()
    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()

    // The cashier name falls back to a default when the projection gives none
    protected fun getProjectionValue(field: Int, projection: Array<out String>?): String {
        // Only field 0 reads the projection. ["A"] gives "A", while null, an empty array, or ["
        // "] gives "Кассир". Any other field gives "".
        return when (field) {
            0 -> if (projection != null && projection.isNotEmpty() && projection[0].isNotEmpty() &&
                !projection[0].isBlank()) projection[0] else "Кассир"
            else -> ""
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
            sortOrder: String?): Cursor? {
        // Only sizes are logged, so projection contents such as the PUK and new PIN are not
        // written to the log.
        Log.d("Query",
            "authority: ${uri.authority}, projection size: ${projection?.size}, " +
                "selectionArgs size: ${selectionArgs?.size}, sortOrder: $sortOrder")

        // The cursor is replaced on every call, so rows from an earlier query do not carry over.
        matrixCursor = MatrixCursor(arrayOf("response", "description"))
        try {
            // The manager is created first, then the certificate is checked. A failed check throws
            // before getToken() or the handler runs.
            SkoManager.createManager(context)
            SkoManager.verifyCertificate()
            queryHandler.onQuery(SkoManager.getToken(), uri, projection, selection, selectionArgs, sortOrder)
        } catch (e: CertificateVerificationException) {
            EventsManager.onCertificateVerificationException()
            matrixCursor.addRow(arrayOf<Any>(ERROR_RESPONSE, "Действие ТСОК завершено"))
        } catch (e: TokenAuthorizationException) {
            e.printStackTrace()
            matrixCursor.addRow(arrayOf<Any>(ERROR_RESPONSE, "Неверный пин-код"))
        } catch (e: UnsupportedTokenTypeException) {
            e.printStackTrace()
            matrixCursor.addRow(arrayOf<Any>(ERROR_RESPONSE, "Неподдерживаемое устройство"))
        } catch (e: IOException) {
            e.printStackTrace()
            matrixCursor.addRow(arrayOf<Any>(ERROR_RESPONSE, "${e.message ?: ""}"))
        } catch (e: UnpluggedTokenException) {
            // An unplugged token is released before the error row is added.
            SkoManager.releaseToken()
            e.printStackTrace()
            matrixCursor.addRow(arrayOf<Any>(ERROR_RESPONSE, "СКО не подключен"))
        } catch (e: TokenException) {
            e.printStackTrace()
            matrixCursor.addRow(arrayOf<Any>(ERROR_RESPONSE, "Ошибка СКО (${e.errorCode}) - ${e.message}"))
            Log.e("errorCode", "${e.errorCode} ${e.message}")
            // Codes 42, 43 and 103 also notify EventsManager. Any other code only adds the error
            // row.
            when (e.errorCode) {
                42 -> {EventsManager.on24HoursException()}
                43 -> {EventsManager.on7DaysException()}
                103 -> {EventsManager.onMemoryOver()}
            }
        } catch (e: Exception) {
            e.printStackTrace()
            matrixCursor.addRow(arrayOf<Any>(ERROR_RESPONSE, "${e.localizedMessage}"))
        }
        // Reached after success or after any caught exception. It clears the lock set by
        // ChangePinContentProvider.
        SkoManager.tokenLocked = false
        // The "response" column holds OK_RESPONSE (100) or ERROR_RESPONSE (101). The "description"
        // column holds "{}" or the error message.
        return matrixCursor
    }
}
