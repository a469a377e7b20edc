package com.mileria.cko.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Событие
 *
 * @property serialNumber Серийный номер ККЭ
 * @property parseLong Код регистрации ККЭ
 * @property date Дата формирования
 * @property eventCode Код события
 * @property eventParameter Параметр события
 * @property eventAttachment Вложение события
 */
@Entity(tableName = "event")
class Event (
    /**
     * Серийный номер ККЭ
     */
    var serialNumber: String,
    /**
     * Код регистрации ККЭ
     */
    var parseLong: Long,
    /**
     * Дата формирования
     */
    var date: Long,
    /**
     * Код события
     */
    var eventCode: Int,
    /**
     * Параметр события
     */
    var eventParameter: String,
    /**
     * Вложение
     */
    var eventAttachment: String
) {

    /**
     * Идентификатор
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long? = null

}
