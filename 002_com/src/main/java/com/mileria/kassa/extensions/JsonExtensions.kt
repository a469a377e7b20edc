/*
 * Reads an optional numeric JSON field and returns null when the key is absent.
 */
package com.mileria.kassa.extensions

import org.json.JSONObject

fun JSONObject.getDoubleIfExist(key: String): Double? {
    if (this.has(key)) {
        return this.getDouble(key);
    }

    return null;
}
