/*
 * Holds the app's in-memory order session as one process-wide singleton: the chosen store, menu,
 * favorites, coupon, order data and timing, plus flags for order mode and status. Screens read and
 * write these fields directly, and clearOrder resets the per-order ones in a single call. It also
 * builds the API and share base URLs, letting a system property send API calls to a plain-HTTP
 * test host. The first-order flag is kept in the application's preferences so it survives
 * restarts.
 */
package com.lanrivio.memberapp.data

import android.util.Log
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.api.FavoriteProduct
import com.lanrivio.memberapp.api.MenuList
import com.lanrivio.memberapp.api.OrderTicket
import com.lanrivio.memberapp.api.StoreList
import com.lanrivio.memberapp.model.OrderStatus

object StaticData {
    var workOrderItem: OrderItem? = null
    var packageOrderItem: OrderItem? = null
    var linePayScheme = "shopapp://pay.line"
    var samsungMerchantID: String = "YOUR_SAMSUNG_MERCHANT_ID"
    var samsungServiceId: String = "YOUR_SAMSUNG_SERVICE_ID"
    var orderStore: StoreList.Data? = null
    var menuData: MenuList.Data? = null
    var favoriteData: MutableList<FavoriteProduct.Data>? = null
    /**
     * The JvmName pair gives Java callers getIsOrderMode and setIsOrderMode instead of the default
     * isOrderMode() and setOrderMode(); the two flags below are renamed the same way.
     */
    @get:JvmName("getIsOrderMode")
    @set:JvmName("setIsOrderMode")
    var isOrderMode = false
    var orderStatus = OrderStatus.FIRST
    @get:JvmName("getIsCreditCardAdd")
    @set:JvmName("setIsCreditCardAdd")
    var isCreditCardAdd = false
    var couponData: OrderTicket.Data? = null
    var orderData = OrderData()
    var orderTimeInfo: OrderTimeInfo? = null
    @get:JvmName("getIsProductExist")
    @set:JvmName("setIsProductExist")
    var isProductExist = true

    private const val IS_FIRST_ORDER = "is_first_order"

    // Persisted in preferences; reads always fall back to true
    var isFirstOrder = true
        set(value) {
            // The backing field is written but never read, because the getter goes to preferences
            // every time; apply() updates the in-memory preferences at once, so the next read
            // already sees the new value.
            field = value
            MyApp.instance.prefs.edit().putBoolean(IS_FIRST_ORDER, field).apply()
        }
        get() = MyApp.instance.prefs.getBoolean(IS_FIRST_ORDER, true)

    /**
     * The release host, unless the system property "memberapp.api.host" (host:port) points the
     * app at a local server.
     */
    val apiPath: String
        /**
         * Named currentApiPath on the JVM because the default getter name getApiPath() would clash
         * with the no-argument getApiPath function. For example, a property value of devbox:8080
         * yields the plain-HTTP form of that host followed by /app/.
         */
        @JvmName("currentApiPath") get() =
            System.getProperty(API_HOST_PROPERTY)?.let { getTestApiPath(it) } ?: getApiPath()

    const val API_HOST_PROPERTY = "memberapp.api.host"

    val sharePath: String
        /**
         * Renamed for the same reason as apiPath: its default getter would clash with
         * getSharePath().
         */
        @JvmName("currentSharePath") get() = getSharePath()

    fun getTestApiPath(host: String): String {
        return "http://$host/app/"
    }

    fun getApiPath(host: String): String {
        return "https://$host/app/"
    }

    fun getApiPath(): String {
        Log.d("api", "getApiPath: release")
        var host = "api.shop.example"

        return getApiPath(host)
    }

    fun getSharePath(host: String): String {
        return "https://$host"
    }

    fun getSharePath(): String {
        var host = "redirect.shop.example"

        return getSharePath(host)
    }

    /**
     * Only per-order state is reset; isCreditCardAdd, isProductExist and isFirstOrder keep their
     * values.
     */
    fun clearOrder(){
        // A fresh OrderData replaces the old one, so code still holding the previous instance
        // keeps its contents rather than seeing them cleared.
        orderData = OrderData()
        orderTimeInfo = null
        favoriteData = null
        couponData = null
        workOrderItem = null
        packageOrderItem = null
        orderStore = null
        menuData = null
        isOrderMode = false
        orderStatus = OrderStatus.FIRST
    }
}
