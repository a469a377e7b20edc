/*
 * Wraps a single Meta and parcels it by delegating straight to Meta, so its parcel bytes are
 * exactly Meta's.
 */
package com.mileria.kassa.data.moysklad

import android.os.Parcel
import android.os.Parcelable

data class MetaObject(
    val meta: Meta = Meta()
) : Parcelable {
    constructor(parcel: Parcel) : this(
        Meta.CREATOR.createFromParcel(parcel)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // No null flag is written because meta is never null; anything reading this must consume
        // it with Meta's own reader.
        meta.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MetaObject> {
        override fun createFromParcel(parcel: Parcel): MetaObject {
            return MetaObject(parcel)
        }

        override fun newArray(size: Int): Array<MetaObject?> {
            return arrayOfNulls(size)
        }
    }
}
