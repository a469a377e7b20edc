/*
 * Abstract callback whose subclasses handle a BaseResponse passed to response.
 */
package by.calrimex.titansdk.callback

import by.calrimex.titansdk.response.BaseResponse

abstract class BaseCallback {
    abstract fun response(response: BaseResponse)
}
