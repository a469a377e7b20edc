/*
 * Room row storing a method code, URL and body text for a receipt number; id, serial and timestamp
 * are set when the object is created.
 */
package com.mileria.kassa.db.entity

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.mileria.kassa.domain.SkoInfoKeeper
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

const val MoySkladCheque_TableName = "moy_sklad_cheques"
@Entity(tableName = MoySkladCheque_TableName)
@Parcelize
class MoySkladChequeItem(
    @ColumnInfo(name = "receipt_number")
    val number: String,
    val method: Int,
    val url: String,
    val body: String
) : Parcelable {
    /**
     * Stores the JSON body as its string form.
     */
    constructor(number: String, method: Int, url: String, body: JSONObject): this(number, method, url, body.toString()) {}

    /**
     * Id 0 lets Room generate the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0L

    /**
     * Body properties are outside the Parcelize constructor, so after unparceling, serial and
     * timestamp are taken again from current values and id returns to 0.
     */
    @ColumnInfo(name = "sko_serial_number")
    var serial: String = SkoInfoKeeper.deviceSerialNumber

    var timestamp: Long = System.currentTimeMillis()
}
