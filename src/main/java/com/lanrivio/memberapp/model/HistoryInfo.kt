/*
 * Lets an order history entry travel between Android components as a Parcel. The nested store is
 * written as its own Parcelable, and the meals list is written as a typed list of HistoryItemInfo.
 * The Parcel constructor, reached through CREATOR, reads the fields in exactly the order that
 * writeToParcel writes them.
 */
package com.lanrivio.memberapp.model

import android.os.Parcel
import android.os.Parcelable
import com.lanrivio.memberapp.api.StoreList

data class HistoryInfo(
    val store: StoreList.Data?,
    var ordNo: String?,
    var tel: String?,
    var storeStatus: Int,
    var meals: MutableList<HistoryItemInfo>?,
    var subtotal: Int,
    var discount: Int,
    val tin: String?,
    var totalAmount: Int,
    var status: Int,
    val payed: String?,
    val orderAt: String?,
    val takeAt: String?,
    val foodlocker: Boolean
): Parcelable{

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null store is written as a null marker, and readParcelable returns null for it.
        parcel.writeParcelable(store, flags)
        parcel.writeString(ordNo)
        parcel.writeString(tel)
        parcel.writeInt(storeStatus)
        // A null meals list is written as a length of -1, and createTypedArrayList returns null
        // for that.
        parcel.writeTypedList(meals)
        parcel.writeInt(subtotal)
        parcel.writeInt(discount)
        parcel.writeString(tin)
        parcel.writeInt(totalAmount)
        parcel.writeInt(status)
        parcel.writeString(payed)
        parcel.writeString(orderAt)
        parcel.writeString(takeAt)
        // foodlocker is written as a byte, 1 or 0.
        parcel.writeByte(if (foodlocker) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<HistoryInfo> {
        override fun createFromParcel(parcel: Parcel): HistoryInfo {
            return HistoryInfo(parcel)
        }

        override fun newArray(size: Int): Array<HistoryInfo?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * HistoryItemInfo here names its companion object, which must be a Parcelable.Creator for
     * createTypedArrayList to rebuild each meal.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(StoreList.Data::class.java.classLoader),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.createTypedArrayList(HistoryItemInfo),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte()
    )

}
