/*
 * Room row holding an action name and document text, keyed by a generated id.
 */
package com.mileria.kassa.db.entity

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

const val UNPRINTED_DOCUMENT = "unprinted_documents"

@Entity(tableName = UNPRINTED_DOCUMENT)
@Parcelize
data class UnprintedDocument(
    val action: String,
    val document: String
) : Parcelable {
    /**
     * Room replaces 0 with a generated key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0L
}
