package com.mileria.kassa.db

import androidx.room.TypeConverter
import com.mileria.kassa.data.moysklad.Meta

/**
 * A MoySklad entity reference kept as the href of its meta; read back it is a Meta with only the
 * href set.
 */
class MoySkladEntityHrefConverter {
    @TypeConverter
    fun fromMeta(meta: Meta): String = meta.href

    @TypeConverter
    fun toMeta(href: String): Meta = Meta(href)
}
