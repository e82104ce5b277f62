// Stand-in for the app's member server, for local runs and tests: stores (hours, favourites,
// ordering status and pickup times computed from the clock), the menu and favourite products.
package stubserver

val storeRoutes: Map<String, Handler> = mapOf(
    "store/list/v1" to { c -> c.storeList() },
    "member/updfavoritestores/v1" to { c -> c.favouriteStore() },
    "workinfo/v2" to { c -> c.workInfo() },
    "ordertime/v1" to { c -> c.orderTime() },
    "menu/list/v2" to { c -> c.menuList() },
    "order/event/v1" to { c -> c.orderEvent() },
    "member/favoriteproduct/v1" to { c -> c.favouriteProducts() },
    "member/updfavoriteproduct/v1" to { c -> c.favouriteProduct() },
)

private fun Call.storeOf(): Store = st.store(str("storeCode")) ?: throw ApiFail("0801", "查無此門市")

/** One store as StoreList.Data declares it; like/likeSeq for the given member. */
fun storeData(s: Store, m: Member?): Map<String, Any?> {
    val seq = m?.favStores?.indexOf(s.code) ?: -1
    val o = s.o
    return linkedMapOf("code" to s.code, "name" to s.name, "phone" to s.phone, "address" to o.s("address"),
        "city" to o.s("city"), "district" to o.s("district"), "latitude" to o.s("latitude"), "longitude" to o.s("longitude"),
        "memo" to o.s("memo"), "like" to (seq >= 0), "likeSeq" to seq + 1,
        "weekdayStartTime" to o.s("weekdayStartTime"), "weekdayEndTime" to o.s("weekdayEndTime"),
        "holidayStartTime" to o.s("holidayStartTime"), "holidayEndTime" to o.s("holidayEndTime"),
        "publicHoliday" to o.s("publicHoliday", "0"), "closeOrder" to o.b("closeOrder"))
}

private fun Call.storeList(): Map<String, Any?> {
    val m = memberOrNull()
    return ok("data" to st.seed.stores.map { storeData(it, m) })
}

private fun Call.favouriteStore(): Map<String, Any?> {
    val m = member()
    val code = str("code")
    st.store(code) ?: throw ApiFail("0801", "查無此門市")
    when (str("status")) {
        "A" -> if (code !in m.favStores) m.favStores.add(0, code) // newest first, as the app lists them
        "D" -> m.favStores.remove(code)
        else -> throw ApiFail("0806", "狀態錯誤")
    }
    return ok()
}

private fun Call.workInfo(): Map<String, Any?> {
    // The order tab asks with no store first: only the chain's order amount limit then.
    if (str("storeCode").isEmpty()) return ok("data" to linkedMapOf("weekdayStartTime" to "", "weekdayEndTime" to "",
        "holidayStartTime" to "", "holidayEndTime" to "", "lastOrderTime" to "", "lastOrderStatus" to 0,
        "maxOrderAmount" to st.seed.setting("maxOrderAmount", 3000), "maxStorePayOrderAmount" to st.seed.setting("maxStorePayOrderAmount", 1000)))
    val s = storeOf()
    val status = st.orderStatus(s)
    return ok("data" to linkedMapOf("weekdayStartTime" to s.o.s("weekdayStartTime"), "weekdayEndTime" to s.o.s("weekdayEndTime"),
        "holidayStartTime" to s.o.s("holidayStartTime"), "holidayEndTime" to s.o.s("holidayEndTime"),
        "lastOrderTime" to st.lastOrderTime(s, st.today()).format(Fmt.HM),
        // 0 while orders are taken (closing soon included), else 2 past last order, 3 offline, 4 closed today.
        "lastOrderStatus" to (if (status == 1) 0 else status),
        "maxOrderAmount" to s.o.i("maxOrderAmount"), "maxStorePayOrderAmount" to s.o.i("maxStorePayOrderAmount")))
}

private fun Call.orderTime(): Map<String, Any?> {
    val s = storeOf()
    val status = st.orderStatus(s)
    val slots = if (status <= 1) st.pickupSlots(s) else emptyList()
    val period = slots.groupBy { it.hour }.map { (h, ts) ->
        mapOf("hour" to h.toString().padStart(2, '0'), "min" to ts.map { it.minute.toString().padStart(2, '0') })
    }
    return ok("data" to linkedMapOf("status" to status, "makeTime" to s.makeTime, "sysDate" to st.today().format(Fmt.SLASH),
        "lastOrderTime" to st.lastOrderTime(s, st.today()).format(Fmt.HM), "period" to period))
}

/** cover tells the app to replace its cached menu: true unless it already holds this version. */
private fun Call.menuList(): Map<String, Any?> {
    val s = storeOf()
    val stamp = st.menuStamp(s)
    return ok("data" to st.menuFor(s).apply { addProperty("imgURL", picture("")) }, "finalStorageTime" to stamp, "cover" to (str("finalStorageTime") != stamp))
}

private fun Call.orderEvent(): Map<String, Any?> {
    val s = storeOf()
    val o = s.o
    return ok("data" to linkedMapOf("status" to st.orderStatus(s), "makeTime" to s.makeTime,
        "sysDate" to st.today().format(Fmt.SLASH),
        "event" to s.events.map { mapOf("type" to it.i("type"), "title" to it.s("title"),
            "certainAmount" to it.i("certainAmount"), "reward" to it.f("reward")) },
        "maxOrderAmount" to o.i("maxOrderAmount"), "maxStorePayOrderAmount" to o.i("maxStorePayOrderAmount"),
        "hasInvoice" to o.b("hasInvoice"), "foodlocker" to o.b("foodlocker"), "fullName" to o.s("fullName"),
        "uniCode" to o.s("uniCode")))
}

private fun Call.favouriteProducts(): Map<String, Any?> {
    val m = member()
    val s = storeOf()
    return ok("data" to m.favProducts.mapNotNull { (code, type) ->
        val p = st.seed.products[code] ?: return@mapNotNull null
        mapOf("name" to p.s("name"), "code" to code, "type" to type, "exist" to st.available(s, code), "img" to p.s("img"))
    })
}

private fun Call.favouriteProduct(): Map<String, Any?> {
    val m = member()
    val code = str("code")
    val type = int("itemType")
    val p = st.seed.products[code] ?: throw ApiFail("0805", "查無此商品")
    if (p.i("type") != type) throw ApiFail("0805", "查無此商品")
    when (str("status")) {
        "A" -> if ((code to type) !in m.favProducts) m.favProducts.add(0, code to type)
        "D" -> m.favProducts.remove(code to type)
        else -> throw ApiFail("0806", "狀態錯誤")
    }
    return ok()
}
