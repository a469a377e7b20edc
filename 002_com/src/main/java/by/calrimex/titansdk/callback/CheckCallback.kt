/*
 * Abstract callback whose subclasses handle a CheckResponse passed to response.
 */
package by.calrimex.titansdk.callback

import by.calrimex.titansdk.response.CheckResponse

abstract class CheckCallback {
    abstract fun response(response: CheckResponse)
}
