package com.mileria.kassa.db.entity

import android.os.Parcelable
import androidx.room.Entity
import kotlinx.parcelize.Parcelize

const val PRINT_SERVICE_ANSWER = "print_service_answer"

/**
 * No field is marked as primary key here, and Room requires one for an entity.
 */
@Entity(tableName = PRINT_SERVICE_ANSWER)
@Parcelize
data class PrintServiceAnswer(
        val action: String,
        val result: String,
        val data: String,
    ) : Parcelable {
}
