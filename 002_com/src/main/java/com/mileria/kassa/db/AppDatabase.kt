/*
 * Declares the Room database that holds journal entries, unprinted documents, print-service
 * answers, MoySklad items and cheques, MoySklad products and cached goods, and it hands out one
 * DAO per table group. Room generates the implementation from these abstract methods, and callers
 * get a DAO here to run its queries.
 */
package com.mileria.kassa.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.mileria.kassa.data.moysklad.Product
import com.mileria.kassa.db.dao.GoodsCashDao
import com.mileria.kassa.db.dao.JournalDao
import com.mileria.kassa.db.dao.MoySkladChequesDao
import com.mileria.kassa.db.dao.MoySkladDao
import com.mileria.kassa.db.dao.MoySkladProductsDao
import com.mileria.kassa.db.dao.PrintServiceAnswerDao
import com.mileria.kassa.db.dao.UnprintedDocumentDao
import com.mileria.kassa.db.entity.GoodsCash
import com.mileria.kassa.db.entity.JournalItem
import com.mileria.kassa.db.entity.MoySkladChequeItem
import com.mileria.kassa.db.entity.MoySkladItem
import com.mileria.kassa.db.entity.PrintServiceAnswer
import com.mileria.kassa.db.entity.UnprintedDocument

@Database(
    entities = [JournalItem::class, UnprintedDocument::class, PrintServiceAnswer::class, MoySkladItem::class,
        Product::class, MoySkladChequeItem::class, GoodsCash::class],
    version = 1
)
/**
 * These converters apply to every entity and DAO in this database, letting Room store field types
 * it cannot map directly.
 */
@TypeConverters(MoySkladEntityHrefConverter::class, Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun unprintedDocumentDao(): UnprintedDocumentDao
    abstract fun journalDao(): JournalDao
    abstract fun printServiceAnswerDao(): PrintServiceAnswerDao
    abstract fun moySkladDao(): MoySkladDao
    abstract fun moySkladProductsDao(): MoySkladProductsDao
    abstract fun moySkladChequesDao(): MoySkladChequesDao
    abstract fun goodsCashDao(): GoodsCashDao
}
