/*
 * Describes the menu-list endpoint (path, JSON content type and response class) and the models its
 * JSON maps onto. Data carries the product, menu and plus-item lists plus the allowed payment
 * types. Its lookup helpers match entries on code and type together. DetailItem can be passed
 * through a Parcel: writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.lanrivio.memberapp.api

import android.os.Parcel
import android.os.Parcelable
import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class MenuList : BaseApi() {
    override val apiPath: String
        get() = StaticData.apiPath + "menu/list/v2"
    override val contentType: ContentType
        get() = ContentType.JSON
    override val responseModel: KClass<Response>
        get() = Response::class

    data class Request(
        val storeCode: String?,
        val finalStorageTime: String
    ) : ApiRequest()

    data class Response(
        override val result: String,
        override val message: String,
        val data: Data,
        val finalStorageTime: String,
        val cover: Boolean
    ) : ApiResponse()

    data class Data(
        val imgURL: String,
        val product: List<Product>,
        val menu: List<Menu>,
        val plusItem: List<PlusItem>,
        var paymentTypes: List<String>?
    ) {
        /**
         * Returns the first index whose product matches both code and type, or -1; a null code
         * never matches, since Product.code is non-null.
         */
        fun findProductIndex(code: String?, type: Int): Int {
            product.forEachIndexed { index, p ->
                if (p.code == code && p.type == type) {
                    return index
                }
            }
            return -1
        }
        /**
         * Uses the same code-and-type match as findProductIndex, but returns the product itself,
         * or null.
         */
        fun findProduct(code: String?, type: Int): Product? {
            return product.find { it.code == code && it.type == type }
        }

        // Name of the type-2 product whose itemFlag-1 options contain the given item code, or "" if none
        fun findProductGroupName(code: String?):String{
            return product.filter { it.type == 2 }
                .find{
                    // If several type-2 products hold the code, only the first one's name is
                    // returned.
                    it.detail.filter { it.itemFlag == 1 }
                        .any { detail->
                            detail.items.any { it.code == code }
                        }
                }?.name ?: ""
        }

        /**
         * Gives the index of the first menu section holding an item with this code and type, or -1
         * if none has one.
         */
        fun findInMenu(code:String,type: Int):Int{
            return menu.indexOfFirst {
                it.items.any { it.code == code && it.type == type}
            }
        }

        /**
         * A null paymentTypes allows every method, but an empty list allows none; with ["line"],
         * canLinePay is true and canNCCC is false.
         */
        fun canNCCC():Boolean{
            return paymentTypes?.contains("nccc") ?: true
        }

        fun canLinePay():Boolean{
            return paymentTypes?.contains("line") ?: true
        }

        fun canPayAtStore():Boolean{
            return paymentTypes?.contains("store") ?: true
        }
    }

    data class Product(
        val name: String,
        val code: String,
        val img: String,
        val price: Int,
        val type: Int,
        val memo: String,
        val detail: List<Detail>
    )

    data class Detail(
        val optionId: Int = 0,
        val itemFlag: Int,
        val required: Boolean,
        val title: String,
        val showPrice: Boolean,
        val discount: Int,
        val items: List<DetailItem>
    )

    data class DetailItem(
        val code: String?,
        val type: Int,
        val name: String?,
        val addPrice: Int,
        val default: Boolean
    ): Parcelable {
        /**
         * Fields are read in the order writeToParcel writes them; any nonzero byte becomes default
         * = true.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readByte() != 0.toByte()
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(code)
            parcel.writeInt(type)
            parcel.writeString(name)
            parcel.writeInt(addPrice)
            parcel.writeByte(if (default) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Parcelable needs a static CREATOR, which this named companion object supplies.
         */
        companion object CREATOR : Parcelable.Creator<DetailItem> {
            override fun createFromParcel(parcel: Parcel): DetailItem {
                return DetailItem(parcel)
            }

            override fun newArray(size: Int): Array<DetailItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Menu(
        val name: String,
        val items: List<MenuItem>
    )

    data class MenuItem(
        val name: String,
        val code: String,
        val img: String,
        val price: Int,
        val type: Int
    )

    data class PlusItem(
        val name: String,
        val code: String,
        val img: String,
        val price: Int,
        val type: Int
    )

}
