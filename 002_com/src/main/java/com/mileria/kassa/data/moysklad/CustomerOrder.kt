/*
 * A customer order model that moves between Android components as a Parcelable. writeToParcel
 * emits the fields in a fixed order, and the Parcel constructor reads them back in that same
 * order. Nested Meta, MetaObject and Agent values are written inline by their own writeToParcel
 * and read back through their CREATOR with no separator between them. Field order and nested
 * layouts must therefore change on both sides together.
 */
package com.mileria.kassa.data.moysklad

import android.os.Parcel
import android.os.Parcelable

/**
 * Every property has a default, so CustomerOrder() builds an empty order; customer is the only
 * property that can be replaced after construction.
 */
data class CustomerOrder(
    val meta: Meta = Meta(),
    val id:           String      = "",
    val agent:        MetaObject  = MetaObject(),
    val updated:      String      = "",
    val name:         String      = "",
    val description:  String      = "",
    val created:      String      = "",
    val owner:        MetaObject  = MetaObject(),
    val organization: MetaObject  = MetaObject(),
    val store:        MetaObject  = MetaObject(),
    val contract:     MetaObject  = MetaObject(),
    val positions:    MetaObject  = MetaObject(),

    var customer: Agent = Agent() // данные покупателя (заказчика)
) : Parcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<CustomerOrder> = object :
            Parcelable.Creator<CustomerOrder> {
            override fun createFromParcel(parcel: Parcel) = CustomerOrder(parcel)
            override fun newArray(size: Int) = arrayOfNulls<CustomerOrder?>(size)
        }
    }
    /**
     * The !! reads can fail only if the parcel holds a null string at that slot, which means
     * reading has fallen out of step with writing.
     */
    constructor(parcel: Parcel) : this(
        meta = Meta.CREATOR.createFromParcel(parcel),
        id = parcel.readString()!!,
        agent = MetaObject.CREATOR.createFromParcel(parcel),
        updated = parcel.readString()!!,
        name = parcel.readString()!!,
        description = parcel.readString()!!,
        created = parcel.readString()!!,
        owner = MetaObject.CREATOR.createFromParcel(parcel),
        organization = MetaObject.CREATOR.createFromParcel(parcel),
        store = MetaObject.CREATOR.createFromParcel(parcel),
        contract = MetaObject.CREATOR.createFromParcel(parcel),
        positions = MetaObject.CREATOR.createFromParcel(parcel),
        customer = Agent.CREATOR.createFromParcel(parcel)
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        meta.writeToParcel(dest, flags)
        dest.writeString(id)
        agent.writeToParcel(dest, flags)
        dest.writeString(updated)
        dest.writeString(name)
        dest.writeString(description)
        dest.writeString(created)
        owner.writeToParcel(dest, flags)
        organization.writeToParcel(dest, flags)
        store.writeToParcel(dest, flags)
        contract.writeToParcel(dest, flags)
        positions.writeToParcel(dest, flags)
        customer.writeToParcel(dest, flags)
    }
}
