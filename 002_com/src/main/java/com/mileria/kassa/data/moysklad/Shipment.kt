/*
 * Packs a shipment's linked objects, flags, name, code and positions into a Parcel, and restores
 * them in the same sequence. Five of the fields are MetaObject, so reordering them on only one
 * side would still compile but would quietly swap owner, store, agent, organization and customer
 * order. Name, external code, applicable and positions are var, so a restored shipment can still
 * be changed.
 */
package com.mileria.kassa.data.moysklad

import android.os.Parcel
import android.os.Parcelable

data class Shipment(
        val owner: MetaObject = MetaObject(),
        val shared: Boolean = false,
        val store: MetaObject = MetaObject(),
        val agent: MetaObject = MetaObject(),
        val organization: MetaObject = MetaObject(),
        val customerOrder: MetaObject = MetaObject(),
        var name: String = "",
        var externalCode: String = "",
        var applicable: Boolean = false,
        var positions: ShipmentPositions = ShipmentPositions()
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        owner.writeToParcel(parcel, flags)
        // shared is written as 1 or 0 and is read back as true for any nonzero int.
        parcel.writeInt(if (shared) 1 else 0)
        store.writeToParcel(parcel, flags)
        agent.writeToParcel(parcel, flags)
        organization.writeToParcel(parcel, flags)
        customerOrder.writeToParcel(parcel, flags)
        parcel.writeString(name)
        parcel.writeString(externalCode)
        parcel.writeInt(if (applicable) 1 else 0)
        positions.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Shipment> {
        override fun createFromParcel(parcel: Parcel): Shipment {
            // Null strings from the Parcel become "" for name and externalCode.
            return Shipment(
                    MetaObject.CREATOR.createFromParcel(parcel),
                    parcel.readInt() != 0,
                    MetaObject.CREATOR.createFromParcel(parcel),
                    MetaObject.CREATOR.createFromParcel(parcel),
                    MetaObject.CREATOR.createFromParcel(parcel),
                    MetaObject.CREATOR.createFromParcel(parcel),
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readInt() != 0,
                    ShipmentPositions.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<Shipment?> {
            return arrayOfNulls(size)
        }

    }
}
