/*
 * Abstract callback whose subclasses handle a ReportResponse passed to response.
 */
package by.calrimex.titansdk.callback

import by.calrimex.titansdk.response.ReportResponse

abstract class ReportCallback {
    abstract fun response(response: ReportResponse)
}
