/*
 * Defines the e-ticket endpoint: its path is a fixed segment appended to StaticData.apiPath, a
 * request carries a ticket type, and the JSON response maps to Response. That Response holds
 * counts and an optional list of TicketData. TicketData implements Parcelable so that a single
 * ticket can be passed through an Android Intent or Bundle, and its parcel constructor must read
 * fields in exactly the order writeToParcel writes them.
 */
package com.lanrivio.memberapp.api

import android.os.Parcel
import android.os.Parcelable
import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.model.UseType
import kotlin.reflect.KClass

class GetETicket : BaseApi() {
    override val apiPath: String
        get() = StaticData.apiPath + "point/geteticket/v1"

    override val responseModel: KClass<out ApiResponse>
        get() = Response::class

    override val contentType
        get() = ContentType.JSON

    data class Request(val ticketType: Int) : ApiRequest()

    data class Response(
        val data: Data,
        override val result: String,
        override val message: String
    ) : ApiResponse()

    data class Data(
        val ticketCount: Int,
        val comingSoonInvalidCount: Int,
        val comingSoonInvalidDate: String?,
        val data: MutableList<TicketData>?
    )

    data class TicketData(
        val ticketCode: String?,
        val groupName: String?,
        val imgUrl: String?,
        val name: String?,
        val expiredStartAt: String?,
        val expiredEndAt: String?,
        val exchangeAt: String?,
        val text: String?,
        val description: String?,
        val useType: String,
        val isGift: Boolean,
        val giftText: String?,
        val use:Boolean,
        val notUseText: String?
    ) : Parcelable {

        /**
         * Reads the fourteen values in the same order that writeToParcel writes them, so
         * reordering either side would shift every later field. A null useType falls back to
         * UseType.全部.useType, and each Boolean comes back true for any nonzero byte.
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
            parcel.readString() ?: UseType.全部.useType,
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.readByte() != 0.toByte(),
            parcel.readString()
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(ticketCode)
            parcel.writeString(groupName)
            parcel.writeString(imgUrl)
            parcel.writeString(name)
            parcel.writeString(expiredStartAt)
            parcel.writeString(expiredEndAt)
            parcel.writeString(exchangeAt)
            parcel.writeString(text)
            parcel.writeString(description)
            parcel.writeString(useType)
            // A Boolean is written as a single byte, 1 or 0, which the parcel constructor turns
            // back into a Boolean with != 0.
            parcel.writeByte(if (isGift) 1 else 0)
            parcel.writeString(giftText)
            parcel.writeByte(if (use) 1 else 0)
            parcel.writeString(notUseText)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android needs the companion to be named CREATOR to rebuild TicketData from a Parcel.
         * newArray returns a null-filled array of the requested size.
         */
        companion object CREATOR : Parcelable.Creator<TicketData> {
            override fun createFromParcel(parcel: Parcel): TicketData {
                return TicketData(parcel)
            }

            override fun newArray(size: Int): Array<TicketData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
