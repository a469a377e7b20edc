/*
 * Describes a product folder that may hold a parent folder of the same type, and can be passed
 * through an Android Parcel. Writing and reading follow one field order, and the optional parent
 * is written recursively after a presence flag.
 */
package com.mileria.kassa.data.moysklad

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import androidx.room.Embedded

@Keep
data class ProductFolder(
    @Suppress("ArrayInDataClass") @Embedded val meta: Meta = Meta(),
    @Suppress("ArrayInDataClass") val productFolder: ProductFolder? = null,
    val id: String = "",
    val name: String = "",
    @Suppress("ArrayInDataClass") val namepath: String = "",
    @Suppress("ArrayInDataClass") val path: String = ""
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<ProductFolder> {
        override fun createFromParcel(parcel: Parcel): ProductFolder {
            return ProductFolder(
                meta = Meta.CREATOR.createFromParcel(parcel),
                productFolder = if (parcel.readInt() == 0) null else CREATOR.createFromParcel(parcel),
                id = parcel.readString()!!,
                name = parcel.readString()!!,
                namepath = parcel.readString()!!,
                path = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ProductFolder?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        meta.writeToParcel(parcel, flags)
        // A 1 or 0 flag comes before the optional parent, so createFromParcel knows whether to
        // read a nested folder; this repeats for each level of parents.
        productFolder?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(namepath)
        parcel.writeString(path)
    }
}
