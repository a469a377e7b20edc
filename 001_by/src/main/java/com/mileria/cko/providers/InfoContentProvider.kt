/*
 * Reports token and device status as one JSON row when queried. The handler reads shift state,
 * registration data and the document count from the token, and device details from
 * SkoManager.deviceInfo. It adds shift expiry and cash-in only while a shift is open.
 */
package com.mileria.cko.providers

import android.content.UriMatcher
import android.net.Uri
import android.util.Log

import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken

import com.mileria.cko.managers.SkoManager

import java.util.Calendar

import org.json.JSONObject

class InfoContentProvider : CkoContentProvider() {
    companion object {
        private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        init {
            uriMatcher.addURI("com.mileria.cko.info", "pin/*", 10)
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
                val json = JSONObject()

                json.put("buildVersion", "1.0.0")
                json.put("codeVersion", 221109)
                json.put("shiftIsOpen", token.isShiftOpened)
                json.put("unp", token.tokenRegistrationInfo.unp)
                json.put("orgName", token.tokenRegistrationInfo.organizationName)
                json.put("deviceId", token.tokenRegistrationInfo.deviceId)
                // When deviceInfo is null these reads yield null, and JSONObject.put with a null
                // value removes the key, so all four device fields are then absent.
                json.put("deviceSerialNumber", SkoManager.deviceInfo?.serialNumber)
                json.put("pinMaxLength", SkoManager.deviceInfo?.pinCodeLength)
                json.put("documentsCount", token.documentsCount)
                json.put("skoModel", SkoManager.deviceInfo?.deviceName)
                json.put("skoVersion", SkoManager.deviceInfo?.version)

                if (token.isShiftOpened) {
                    val start = Calendar.getInstance()
                    // Marks one day before now: at 10:00 on the 6th, start is 10:00 on the 5th, so
                    // a shift opened at 09:30 on the 5th counts as expired.
                    start.add(Calendar.DATE, -1)

                    val creationDate = token.xReport.shiftOpenDate

                    json.put("sfiftIsExpired", creationDate.before(start.time))
                    // Cash-in for the BYN currency; this and the expiry flag are left out of the
                    // JSON when no shift is open.
                    json.put("cashIn", token.getCashIn("BYN").value)
                }

                Log.d("Response", json.toString())

                matrixCursor.addRow(arrayOf(100, json.toString()))
            }
        })
        return super.onCreate()
    }
}
