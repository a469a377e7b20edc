/*
 * Checks with a remote server whether the device may run a licensed mode and whether it is on a
 * block list, reporting through Callbacks. Each public check builds a list of mirror URLs with
 * MileRiaApplication.getUpdateUrls and passes it to a private try method. That method sends one
 * GET to a random URL, removes it from the list, and on failure recurses with the URLs left. The
 * license check turns the last HTTP status into an error message, while the block check stores its
 * result in SettingsKeeper.skoBlocked.
 */
package com.mileria.kassa.domain

import android.content.Context
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.mileria.kassa.MileRiaApplication

class AppLicenser {

    /**
     * Both methods have empty default bodies, so implementers override only what they need; a
     * blocked device arrives through onError with SKO_BLOCKED_MESSAGE.
     */
    interface Callbacks {
        fun onSuccess() {}
        fun onError(error: String = "") {}
    }

    private fun tryCheckLicense(context: Context, appMode: AppMode, callbacks: Callbacks, urlList: MutableList<String>) {
        // Removing the chosen URL from the shared list makes each retry use a different mirror, so
        // three URLs mean at most three requests; the list must not be empty, as random() throws
        // on an empty list.
        val url = urlList.random(); urlList.remove(url)
        val queue = Volley.newRequestQueue(context)
        queue.add(object : StringRequest(
            Request.Method.GET, url,
            Response.Listener { _ ->
                callbacks.onSuccess()
            },
            Response.ErrorListener { e ->
                if (urlList.size > 0) {
                    tryCheckLicense(context, appMode, callbacks, urlList)
                } else {
                    // A null networkResponse means no HTTP reply arrived, as on a timeout, so it
                    // is treated as 503 and reported as the server not responding; only the last
                    // attempt's status picks the message.
                    val resp = if (e.networkResponse == null) NetworkResponse(503, null, false, 0, emptyList()) else e.networkResponse
                    if (resp.statusCode == 401) {
                        callbacks.onError("Ключ лицензии не соответствует серийному номеру")
                    } else if (resp.statusCode == 402) {
                        callbacks.onError("Закончился срок действия лицензии")
                    } else if (resp.statusCode == 404) {
                        callbacks.onError("Лицензия не найдена")
                    } else if (resp.statusCode >= 500) {
                        callbacks.onError("Сервер не отвечает")
                    } else {
                        callbacks.onError("Ошибка проверки лицензии")
                    }
                }
            }
        ) {
            // Volley builds the headers when it sends the request, so the license is read from
            // SettingsKeeper again on each attempt.
            override fun getHeaders(): MutableMap<String, String> {
                return mutableMapOf(
                    "Client" to MileRiaApplication.fullName,
                    "Secret" to SettingsKeeper().getLicense(appMode.licenseType())
                )
            }
        })
    }

    fun checkLicense(context: Context, appMode: AppMode, callbacks: Callbacks) {
        val objectName = appMode.licenseType()
        // Modes with an empty licenseType, such as KASSA, succeed without any network call.
        if (objectName.isEmpty()) {
            callbacks.onSuccess()
            return
        }
        val secret = SettingsKeeper().getLicense(objectName)
        if (secret.isEmpty()) {
            callbacks.onError("Для режима ${appMode} необходима лицензия!")
            return
        }
        tryCheckLicense(
            context, appMode, callbacks,
            MileRiaApplication.getUpdateUrls("/lic/${appMode.licenseType()}/${SkoInfoKeeper.deviceSerialNumber}")
        )
    }

    private fun tryCheckBlock(context: Context, callbacks: Callbacks, urlList: MutableList<String>) {
        val url = urlList.random(); urlList.remove(url)
        val queue = Volley.newRequestQueue(context)
        // Filled in by parseNetworkResponse before the success listener runs
        var code = 0
        queue.add(object : StringRequest(
            Request.Method.GET,
            url,
            Response.Listener { _ ->
                if (code == 204) {
                    SettingsKeeper().skoBlocked = false
                    callbacks.onSuccess()
                } else if (code == 200) {
                    SettingsKeeper().skoBlocked = true
                    callbacks.onError(SKO_BLOCKED_MESSAGE)
                } else if (urlList.size > 0) {
                    tryCheckBlock(context, callbacks, urlList)
                } else {
                    // When no URL gives 200 or 204, the check reports success and leaves
                    // skoBlocked unchanged.
                    callbacks.onSuccess()
                }
            },
            Response.ErrorListener {
                if (urlList.size > 0) {
                    tryCheckBlock(context, callbacks, urlList)
                } else {
                    callbacks.onSuccess()
                }
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                return mutableMapOf(
                    "Client" to "posmobile",
                    "Secret" to "YOUR_BLACKLIST_SECRET"
                )
            }

            override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
                if (response != null) {
                    code = response.statusCode
                }
                return super.parseNetworkResponse(response)
            }
        })
    }

    fun checkBlock(context: Context, callbacks: Callbacks) {
        tryCheckBlock(
            context, callbacks,
            MileRiaApplication.getUpdateUrls("/blacklist/${SkoInfoKeeper.unp}/${SkoInfoKeeper.deviceSerialNumber}")
        )
    }

    companion object {
        const val SKO_BLOCKED_MESSAGE = "Оплатите услуги оператора программных кассовых систем.\n\nРабота программной кассы может быть приостановлена."
    }
}
