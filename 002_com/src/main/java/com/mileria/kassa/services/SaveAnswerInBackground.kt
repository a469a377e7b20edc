/*
 * Runs saveAnswer on the IO dispatcher, suspending the caller until the clear-and-insert finishes,
 * and returns its result unchanged.
 */
package com.mileria.kassa.services

import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

suspend fun saveAnswerInBackground(action: String, resultIntent: Intent, json: Ref.ObjectRef<String>): Unit? {
    return withContext(Dispatchers.IO){
        saveAnswer(action, resultIntent, json)
    }
}
