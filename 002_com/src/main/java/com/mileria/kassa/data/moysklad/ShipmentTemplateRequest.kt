/*
 * Carries a single customer-order MetaObject as a Parcelable request, and its parcel form is
 * exactly the MetaObject's own parcel data with nothing written before or after it.
 */
package com.mileria.kassa.data.moysklad

import android.os.Parcel
import android.os.Parcelable

data class ShipmentTemplateRequest(
    val customerOrder: MetaObject = MetaObject()
) : Parcelable {
    /**
     * Reading is handed wholly to MetaObject.CREATOR, so it relies on MetaObject writing and
     * reading its fields in the same order.
     */
    constructor(parcel: Parcel) : this(
        MetaObject.CREATOR.createFromParcel(parcel)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        customerOrder.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShipmentTemplateRequest> {
        override fun createFromParcel(parcel: Parcel): ShipmentTemplateRequest {
            return ShipmentTemplateRequest(parcel)
        }

        override fun newArray(size: Int): Array<ShipmentTemplateRequest?> {
            return arrayOfNulls(size)
        }
    }
}
