/*
 * An employee record made Parcelable by hand. writeToParcel puts meta first, then the strings and
 * the archived flag, and the Parcel constructor reads them back in the same sequence.
 */
package com.mileria.kassa.data.moysklad

import android.os.Parcel
import android.os.Parcelable

/**
 * All fields default to empty strings or false, so Employee() is a valid blank employee.
 */
data class Employee(
    // мета объекта
    val meta: Meta = Meta(),
    val id:         String = "",
    val accountId:  String = "",
    val updated:    String = "",
    val name:       String = "",
    val archived:   Boolean = false,
    val uid:        String = "",
    val position:   String = "",
    val firstName:  String = "",
    val middleName: String = "",
    val lastName:   String = "",
) : Parcelable {
    constructor(parcel: Parcel) : this(
        meta = Meta.CREATOR.createFromParcel(parcel),
        id = parcel.readString()!!,
        accountId = parcel.readString()!!,
        updated = parcel.readString()!!,
        name = parcel.readString()!!,
        archived = parcel.readInt() != 0,
        uid = parcel.readString()!!,
        position = parcel.readString()!!,
        firstName = parcel.readString()!!,
        middleName = parcel.readString()!!,
        lastName = parcel.readString()!!,
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        meta.writeToParcel(parcel, flags)
        parcel.writeString(id)
        parcel.writeString(accountId)
        parcel.writeString(updated)
        parcel.writeString(name)
        parcel.writeInt(if (archived) 1 else 0)
        parcel.writeString(uid)
        parcel.writeString(position)
        parcel.writeString(firstName)
        parcel.writeString(middleName)
        parcel.writeString(lastName)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Employee> {
        override fun createFromParcel(parcel: Parcel) = Employee(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Employee?>(size)
    }
}
