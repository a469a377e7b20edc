/*
 * Abstract callback whose subclasses handle an InfoResponse passed to response.
 */
package by.calrimex.titansdk.callback

import by.calrimex.titansdk.response.InfoResponse

abstract class InfoCallback {
    abstract fun response(response: InfoResponse)
}
