/*
 * Room row recording an action, its result and data, with a generated id and creation time.
 */
package com.mileria.kassa.db.entity

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

const val PRINT_SERVICE_ANSWER = "print_service_answers"

@Entity(tableName = PRINT_SERVICE_ANSWER)
@Parcelize
data class PrintServiceAnswer(
        val action: String,
        val result: String,
        val data: String,
    ) : Parcelable {
    /**
     * Outside the data-class constructor, so equality and copy ignore id and timeStamp.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0L

    var timeStamp: Long = System.currentTimeMillis()
}
