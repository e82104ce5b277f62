/*
 * Carries one meal of a past order as a Parcelable. Its detail list holds HistoryItemExtraInfo
 * entries, which parcel their own nested combo items in turn.
 */
package com.lanrivio.memberapp.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One meal of a past order, with its options and combo items in detail.
 */
data class HistoryItemInfo(
    val code: String?,
    val type: Int,
    val name: String?,
    val qty: Int,
    val comment: String?,
    val totalAmount: Int,
    val useCoupon: Boolean,
    val detail: List<HistoryItemExtraInfo>
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeInt(type)
        parcel.writeString(name)
        parcel.writeInt(qty)
        parcel.writeString(comment)
        parcel.writeInt(totalAmount)
        // useCoupon is written as a single byte and read back as true for any non-zero value.
        parcel.writeByte(if (useCoupon) 1 else 0)
        parcel.writeTypedList(detail)
    }

    companion object CREATOR : Parcelable.Creator<HistoryItemInfo> {
        override fun createFromParcel(parcel: Parcel) = HistoryItemInfo(parcel)

        override fun newArray(size: Int): Array<HistoryItemInfo?> = arrayOfNulls(size)
    }

    /**
     * detail is non-null, unlike comboDetail, so a null list read back from the parcel becomes an
     * empty list. The read order matches writeToParcel field for field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.createTypedArrayList(HistoryItemExtraInfo) ?: arrayListOf()
    )
}
