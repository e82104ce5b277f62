/*
 * Describes one JSON API call: the endpoint path, the content type and the class a reply parses
 * into, all supplied through overrides of BaseApi. A Request carries an optional store code and a
 * type, and a Response wraps a Data block that holds counts, expiry info and a list of TicketData.
 * Each TicketData is Parcelable, so a single ticket can be written to an Android Parcel and
 * rebuilt from one.
 */
package com.lanrivio.memberapp.api

import android.os.Parcel
import android.os.Parcelable
import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class OrderTicket: BaseApi() {
    data class Request(
        val storeCode: String?,
        val type: String,
    ) : ApiRequest()

    data class Response(
        val data: Data,
        override val result: String,
        override val message: String
    ) : ApiResponse()

    data class Data(
        val imgURL: String,
        val ticketCount: Int,
        val comingSoonInvalidCount: Int,
        val comingSoonInvalidDate: String,
        val items: List<TicketData>
    )

    /**
     * Every field is read-only except status, which callers may change after parsing; the changed
     * value is what writeToParcel then stores.
     */
    data class TicketData(
        val ticketType: Int,
        val ticketId: Int,
        val groupName: String?,
        val imgUrl: String?,
        val name: String?,
        val expiredEndAt: String?,
        val text: String?,
        val useAmouse: Int,
        val discount: Float,
        val buyCode: String?,
        val buyDiscount: Int,
        val buyIsExtra: Boolean,
        val saleCode: String?,
        val saleDiscount: Int,
        val saleIsExtra: Boolean,
        val isGift: Boolean,
        val giftText: String?,
        val comboDiscount: Boolean,
        var status: Int
    ): Parcelable {
        // Reads fields in the same order writeToParcel writes them
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readFloat(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.readByte() != 0.toByte(),
            parcel.readInt()
        )

        /**
         * ticketType 1 marks a money coupon and 2 a percent coupon; isCashCoupon is true for
         * either, so a ticketType of 3 makes all three checks false.
         */
        val isMoneyCoupon: Boolean
            get() = ticketType == 1

        val isPercentCoupon: Boolean
            get() = ticketType == 2

        val isCashCoupon: Boolean
            get() = isMoneyCoupon || isPercentCoupon

        companion object CREATOR : Parcelable.Creator<TicketData> {
            override fun createFromParcel(parcel: Parcel): TicketData {
                return TicketData(parcel)
            }

            /**
             * Returns an array of the given size filled with nulls.
             */
            override fun newArray(size: Int): Array<TicketData?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Booleans go out as a byte of 1 or 0 and come back as true for any nonzero byte. A new
         * field must take the same position here and in the Parcel constructor, or every later
         * field is read into the wrong slot.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(ticketType)
            parcel.writeInt(ticketId)
            parcel.writeString(groupName)
            parcel.writeString(imgUrl)
            parcel.writeString(name)
            parcel.writeString(expiredEndAt)
            parcel.writeString(text)
            parcel.writeInt(useAmouse)
            parcel.writeFloat(discount)
            parcel.writeString(buyCode)
            parcel.writeInt(buyDiscount)
            parcel.writeByte(if (buyIsExtra) 1 else 0)
            parcel.writeString(saleCode)
            parcel.writeInt(saleDiscount)
            parcel.writeByte(if (saleIsExtra) 1 else 0)
            parcel.writeByte(if (isGift) 1 else 0)
            parcel.writeString(giftText)
            parcel.writeByte(if (comboDiscount) 1 else 0)
            parcel.writeInt(status)
        }

        /**
         * Zero signals that the parcel holds no file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }
    }

    /**
     * No separator is added, so StaticData.apiPath must supply any trailing slash before
     * member/orderticket/v1.
     */
    override val apiPath: String
        get() = "${StaticData.apiPath}member/orderticket/v1"
    override val contentType: ContentType
        get() = ContentType.JSON
    override val responseModel: KClass<out ApiResponse>
        get() = Response::class
}
