/*
 * Wraps one state reference so it can travel as a Parcelable; the whole payload is the MetaObject,
 * written and read by that type's own methods.
 */
package com.mileria.kassa.data.moysklad

import android.os.Parcel
import android.os.Parcelable

data class CustomerOrderState(
    val state: MetaObject = MetaObject(),
) : Parcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<CustomerOrderState> = object :
            Parcelable.Creator<CustomerOrderState> {
            override fun createFromParcel(parcel: Parcel) = CustomerOrderState(parcel)
            override fun newArray(size: Int) = arrayOfNulls<CustomerOrderState?>(size)
        }
    }

    /**
     * This must consume exactly what MetaObject.writeToParcel produced, because nothing else is
     * written.
     */
    constructor(parcel: Parcel) : this(
        state = MetaObject.CREATOR.createFromParcel(parcel)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        state.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int = 0
}
