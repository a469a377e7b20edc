/*
 * An SKO handler that takes no action on either success or error.
 */
package com.mileria.kassa.ui.kassa

import com.mileria.kassa.domain.SkoManager
import org.json.JSONObject

class KassaFragmentSyncSkoHandler : SkoManager.Handler
{
    override suspend fun onOk(data: JSONObject)
    {
    }

    override suspend fun onError(error: String)
    {
    }
}
