/*
 * Abstract callback whose subclasses handle a DocResponse passed to response.
 */
package by.calrimex.titansdk.callback

import by.calrimex.titansdk.response.DocResponse

abstract class DocCallback {
    abstract fun response(response: DocResponse)
}
