/*
 * Carries one option or combo item of a past order between screens as a Parcelable. Combo items
 * are of this same type, so comboDetail is written with writeTypedList and read back through this
 * class's own CREATOR, recursing once per nested list.
 */
package com.lanrivio.memberapp.model

import android.os.Parcel
import android.os.Parcelable

/**
 * An option (flavor, ingredient) or combo item of a past order's meal.
 */
data class HistoryItemExtraInfo(
    val code: String?,
    val type: Int,
    val itemFlag: Int,
    val name: String?,
    val amount: Int,
    val optionId: Int,
    val comment: String?,
    val showPrice: Boolean,
    val comboDetail: List<HistoryItemExtraInfo>?
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeInt(type)
        parcel.writeInt(itemFlag)
        parcel.writeString(name)
        parcel.writeInt(amount)
        parcel.writeInt(optionId)
        parcel.writeString(comment)
        // showPrice travels as one byte, 1 or 0, and is read back as true for any non-zero byte.
        parcel.writeByte(if (showPrice) 1 else 0)
        // For a null list, writeTypedList writes a length of -1, which createTypedArrayList turns
        // back into null, so a missing comboDetail stays null after the trip.
        parcel.writeTypedList(comboDetail)
    }

    companion object CREATOR : Parcelable.Creator<HistoryItemExtraInfo> {
        override fun createFromParcel(parcel: Parcel) = HistoryItemExtraInfo(parcel)

        override fun newArray(size: Int): Array<HistoryItemExtraInfo?> = arrayOfNulls(size)
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * would shift every later value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.createTypedArrayList(CREATOR)
    )
}
