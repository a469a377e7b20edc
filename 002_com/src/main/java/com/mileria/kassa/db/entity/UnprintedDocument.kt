package com.mileria.kassa.db.entity

import android.os.Parcelable
import androidx.room.Entity
import kotlinx.parcelize.Parcelize

const val UNPRINTED_DOCUMENT = "unprinted_document"

/**
 * No field is marked as primary key, which Room requires for an entity.
 */
@Entity(tableName = UNPRINTED_DOCUMENT)
@Parcelize
data class UnprintedDocument(
    val action: String,
    val document: String
) : Parcelable {
}
