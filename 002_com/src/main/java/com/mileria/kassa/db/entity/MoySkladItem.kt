/*
 * Room row storing a method code, URL and body text, with an id Room generates and the device
 * serial and creation time.
 */
package com.mileria.kassa.db.entity

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.mileria.kassa.domain.SkoInfoKeeper
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

const val MoySklad_TableName = "moy_sklad"
@Entity(tableName = MoySklad_TableName)
@Parcelize
class MoySkladItem(
    val method: Int,
    val url: String,
    val body: String
) : Parcelable {
    /**
     * Keeps the JSON body as its string form.
     */
    constructor(method: Int, url: String, body: JSONObject): this(method, url, body.toString()) {}

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0L

    /**
     * Not parceled, so unparceling takes the current serial and clock instead of the stored ones.
     */
    @ColumnInfo(name = "sko_serial_number")
    var serial: String = SkoInfoKeeper.deviceSerialNumber

    var timestamp: Long = System.currentTimeMillis()
}
