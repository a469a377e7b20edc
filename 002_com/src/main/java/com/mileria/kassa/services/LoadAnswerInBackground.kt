/*
 * Moves readLastAnswer onto the IO dispatcher; when it returns, result shows whether an answer was
 * restored.
 */
package com.mileria.kassa.services

import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

suspend fun loadAnswerInBackground(resultIntent: Intent, result: Ref.BooleanRef){
    withContext(Dispatchers.IO){
        readLastAnswer(resultIntent, result)
    }
}
