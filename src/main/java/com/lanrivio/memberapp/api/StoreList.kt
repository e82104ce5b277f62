/*
 * Describes the store-list call, which is sent with no body, and the stores it returns. Each store
 * is made Parcelable by hand: writeToParcel and the Parcel constructor walk the same seventeen
 * fields in the same order. The CREATOR companion rebuilds a store from a parcel, so the field
 * lists in both places must change together.
 */
package com.lanrivio.memberapp.api

import android.os.Parcel
import android.os.Parcelable
import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class StoreList : BaseApi() {
    override val apiPath: String
        get() = "${StaticData.apiPath}store/list/v1"
    override val contentType: ContentType
        get() = ContentType.EMPTY
    override val responseModel: KClass<Response>
        get() = Response::class

    /**
     * data is nullable, so callers must handle a null store list as well as an empty one.
     */
    data class Response(
        val data: List<Data>?,
        override val result: String,
        override val message: String
    ) : ApiResponse()

    /**
     * A store; times are "HH:mm", publicHoliday is the weekday it closes (1 = Monday).
     */
    data class Data(
        val code: String,
        val name: String?,
        val phone: String?,
        val address: String?,
        val city: String?,
        val district: String?,
        val latitude: String?,
        val longitude: String?,
        var memo: String?,
        var like: Boolean,
        var likeSeq: Int,
        var weekdayStartTime: String?,
        var weekdayEndTime: String?,
        var holidayStartTime: String?,
        var holidayEndTime: String?,
        val publicHoliday: String?,
        val closeOrder: Boolean?
    ) : Parcelable {

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(code)
            parcel.writeString(name)
            parcel.writeString(phone)
            parcel.writeString(address)
            parcel.writeString(city)
            parcel.writeString(district)
            parcel.writeString(latitude)
            parcel.writeString(longitude)
            parcel.writeString(memo)
            // like is written as one byte, 1 or 0, and the constructor reads it back as true for
            // any non-zero byte.
            parcel.writeByte(if (like) 1 else 0)
            parcel.writeInt(likeSeq)
            parcel.writeString(weekdayStartTime)
            parcel.writeString(weekdayEndTime)
            parcel.writeString(holidayStartTime)
            parcel.writeString(holidayEndTime)
            parcel.writeString(publicHoliday)
            // writeValue tags the value with its type, so a null closeOrder survives the round
            // trip; readValue needs a class loader to read it back.
            parcel.writeValue(closeOrder)
        }

        companion object CREATOR : Parcelable.Creator<Data> {
            override fun createFromParcel(parcel: Parcel) = Data(parcel)

            override fun newArray(size: Int): Array<Data?> = arrayOfNulls(size)
        }

        /**
         * Reads must follow the write order exactly; a shift of one field would, for example, put
         * the phone into name. code is non-null in the class, so a null written code comes back as
         * an empty string.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readByte() != 0.toByte(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        )
    }
}
