/*
 * Room journal row holding a document's text, its type as a DocTypes ordinal, its number and the
 * device serial, stamped with creation time.
 */
package com.mileria.kassa.db.entity

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.mileria.kassa.data.DocTypes
import com.mileria.kassa.domain.SkoInfoKeeper
import kotlinx.parcelize.Parcelize

const val JOURNAL = "journal"

@Entity(tableName = JOURNAL)
@Parcelize
data class JournalItem(
    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "id")
    var id: Long,
    var type: Int, // DocTypes ordinal
    var document: String,
    @ColumnInfo(name = "sko_serial_number")
    var serial: String,
    var number: String,
    var timeStamp: Long = System.currentTimeMillis(),
) : Parcelable {
    /**
     * The id packs the number and the serial's tail: with number "12" and a serial whose text
     * after the first four characters is "42", id = 12 * 100_000_000_000 + 42 = 1_200_000_000_042.
     * Non-numeric text throws, and Long holds this only for numbers up to about 92 million.
     */
    constructor(
        number: String,
        docType: DocTypes,
        jsonDoc: String
    ) : this(
        (number.toLong() * 100_000_000_000L) + SkoInfoKeeper.deviceSerialNumber.substring(4).toLong(),
        docType.ordinal,
        jsonDoc,
        SkoInfoKeeper.deviceSerialNumber,
        number
    )

    fun decodeDocument(): String = document
}
