/*
 * Lets a coupon record travel between Android components as a Parcel. writeToParcel flattens every
 * field in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order. Neither side stores field names, so the two sequences must change together.
 */
package com.lanrivio.memberapp.model

import android.os.Parcel
import android.os.Parcelable

data class CouponInfo(
    //優惠券流水號
    val code: String?,
    //優惠券kind
    val ticketCode: String?,
    var groupName: String?,
    val imgUrl: String?,
    val name: String?,
    val expiredAt: String?,
    val exchangeAt: String?,
    val text: String?,
    val description: String?,
    var count: Int = 0,
    val bonus: Int,
    val limited: Boolean,
    var isDelete: Boolean = false,
    var unUsedCount: Int = 0,
    val useDateText: String?,
    val useType: String,
    val exchange: Boolean,
    val notExchangeText: String?,
    val comment: String?
) : Parcelable{

    /**
     * Returns 0 because the fields are strings, ints and bytes, none of which needs a file
     * descriptor.
     */
    override fun describeContents() = 0

    /**
     * The write order here must match the read order in the Parcel constructor, or every later
     * field is read from the wrong slot.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(ticketCode)
        parcel.writeString(groupName)
        parcel.writeString(imgUrl)
        parcel.writeString(name)
        parcel.writeString(expiredAt)
        parcel.writeString(exchangeAt)
        parcel.writeString(text)
        parcel.writeString(description)
        parcel.writeInt(count)
        parcel.writeInt(bonus)
        // Booleans are written as one byte, 1 or 0, and the reader takes any nonzero byte as true.
        parcel.writeByte(if (limited) 1 else 0)
        parcel.writeByte(if (isDelete) 1 else 0)
        parcel.writeInt(unUsedCount)
        parcel.writeString(useDateText)
        parcel.writeString(useType)
        parcel.writeByte(if (exchange) 1 else 0)
        parcel.writeString(notExchangeText)
        parcel.writeString(comment)
    }

    /**
     * Android finds CREATOR by name and uses it to rebuild instances, which it hands to the Parcel
     * constructor.
     */
    companion object CREATOR : Parcelable.Creator<CouponInfo> {
        override fun createFromParcel(parcel: Parcel): CouponInfo {
            return CouponInfo(parcel)
        }

        /**
         * Makes an array of the requested size filled with nulls, for Parcel to fill in.
         */
        override fun newArray(size: Int): Array<CouponInfo?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * If the string read for useType is null, UseType.全部.useType is used instead, because useType
     * is a non-null property.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString()?:UseType.全部.useType,
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readString()
    )



}
