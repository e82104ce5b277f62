// Stand-in for the app's member server, for local runs and tests: online orders (priced from the
// menu and the member's tickets), payment confirmation, history, saved cards and invoice carriers.
package stubserver

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDateTime

val orderRoutes: Map<String, Handler> = mapOf(
    "onlineorder/create/v2" to { c -> c.createOrder() },
    "onlineorder/confirm/v2" to { c -> c.confirmOrder() },
    "onlineorder/confirm/ProcessType/v2" to { c -> c.processType() },
    "onlineorder/cancel/v1" to { c -> c.cancelOrder() },
    "order/check/v1" to { c -> ok("data" to mapOf("status" to (c.order().status == 2))) },
    "order/history/v1" to { c -> c.history() },
    "member/addcard/v1" to { c -> c.addCard() },
    "member/cardlist/v1" to { c -> ok("data" to c.member().cards.map(::cardData)) },
    "member/carddefault/v1" to { c -> c.defaultCard() },
    "member/carddel/v1" to { c -> c.deleteCard() },
    "order/checkbarCodeExist/v1" to { c -> c.checkBarcode() },
    "getprimelog/v1" to { c -> c.st.primeLogs += c.body.entrySet().associate { it.key to c.str(it.key) }; ok() },
    "getTableToken/v1" to { c -> c.tableToken() },
)

/** Amount a percent ticket/event takes off: base * (1 - rate), rounded up. */
private fun percentOff(base: Int, rate: Double): Int =
    BigDecimal(base).multiply(BigDecimal.ONE.subtract(BigDecimal(rate.toString()))).setScale(0, RoundingMode.CEILING).toInt()

/** One HistoryItemExtraInfo entry. */
private fun extra(item: JsonObject, type: Int, flag: Int, amount: Int, showPrice: Boolean, optionId: Int = 0,
                  comment: String = "", combo: List<Map<String, Any?>>? = null): Map<String, Any?> =
    linkedMapOf("code" to item.s("code"), "type" to type, "itemFlag" to flag, "name" to item.s("name"), "amount" to amount,
        "optionId" to optionId, "comment" to comment, "showPrice" to showPrice, "comboDetail" to combo)

/** Prices the flavour/ingredient codes of one item against the details of the given products. */
private class Addons(val total: Int, val details: List<Map<String, Any?>>, val unknown: List<String>)

private fun addons(codes: List<String>, sources: List<JsonObject?>): Addons {
    val details = sources.filterNotNull().flatMap { it.arr("detail").objs() }.filter { it.i("itemFlag") == 2 || it.i("itemFlag") == 3 }
    var total = 0
    val out = mutableListOf<Map<String, Any?>>()
    val unknown = mutableListOf<String>()
    for (code in codes) {
        val d = details.firstOrNull { d -> d.arr("items").objs().any { it.s("code") == code } }
        val item = d?.arr("items")?.objs()?.first { it.s("code") == code }
        if (d == null || item == null) { unknown += code; continue }
        total += item.i("addPrice")
        out += extra(item, item.i("type"), d.i("itemFlag"), item.i("addPrice"), d.b("showPrice"))
    }
    return Addons(total, out, unknown)
}

private class Quote(val meals: List<Map<String, Any?>>, val subtotal: Int, val discount: Int, val ticketIds: List<Int>)

/** Prices the request's meals and coupons from the store's menu and the member's tickets. */
private fun Call.quote(m: Member, s: Store): Quote {
    val badMeals = mutableListOf<String>()
    val badCoupons = mutableListOf<String>()
    val meals = mutableListOf<Map<String, Any?>>()
    val ticketIds = mutableListOf<Int>()
    var single = 0 // lines without an item coupon: the base order-level tickets apply to
    var combos = 0
    val meal = body.obj("meals")
    for (f in meal.arr("foods").objs()) {
        val code = f.s("code")
        val qty = f.i("qty").coerceAtLeast(1)
        val p = st.seed.products[code]
        if (p == null || !st.available(s, code)) { badMeals += p?.s("name") ?: code; continue }
        val group = st.groupOf(code)?.takeIf { st.available(s, it.s("code")) }
        val add = addons(f.arr("flavors").strs() + f.arr("ingredients").strs(), listOf(p, group))
        if (add.unknown.isNotEmpty()) { badMeals += "${p.s("name")}(${add.unknown.joinToString()})"; continue }
        var off = 0
        val cid = f.i("couponId")
        if (cid > 0) {
            val t = m.tickets.firstOrNull { it.id == cid }
            off = when {
                t == null || !st.usableOnline(t) -> { badCoupons += t?.coupon?.s("name") ?: cid.toString(); 0 }
                t.coupon.s("buyCode") == code -> t.coupon.i("buyDiscount")
                t.coupon.s("saleCode") == code -> t.coupon.i("saleDiscount")
                else -> { badCoupons += t.coupon.s("name"); 0 }
            }
            if (t != null && cid !in ticketIds) ticketIds += cid
        }
        val line = ((p.i("price") - off).coerceAtLeast(0) + add.total) * qty
        if (cid == 0) single += line
        val details = mutableListOf<Map<String, Any?>>()
        group?.let { g ->
            val d = g.arr("detail").objs().first { d -> d.i("itemFlag") == 1 && d.arr("items").objs().any { it.s("code") == code } }
            val item = d.arr("items").objs().first { it.s("code") == code }
            details += extra(item, p.i("type"), 1, item.i("addPrice"), d.b("showPrice"))
        }
        details += add.details
        val shown = group ?: p
        meals += linkedMapOf("code" to shown.s("code"), "type" to shown.i("type"), "name" to shown.s("name"), "qty" to qty,
            "comment" to f.s("comment"), "totalAmount" to line, "useCoupon" to (cid > 0), "detail" to details)
    }
    for (c in meal.arr("combos").objs()) {
        val code = c.s("code")
        val qty = c.i("qty").coerceAtLeast(1)
        val p = st.seed.products[code]
        if (p == null || p.i("type") != 3 || !st.available(s, code)) { badMeals += p?.s("name") ?: code; continue }
        var unit = p.i("price")
        val details = mutableListOf<Map<String, Any?>>()
        for (opt in c.arr("option").objs()) {
            val codes = opt.arr("flavors").strs() + opt.arr("ingredients").strs()
            val oid = opt.i("optionId")
            if (oid == 0) {
                val add = addons(codes, listOf(p))
                if (add.unknown.isNotEmpty()) badMeals += "${p.s("name")}(${add.unknown.joinToString()})"
                unit += add.total
                details += add.details
                continue
            }
            val slot = p.arr("detail").objs().firstOrNull { it.i("itemFlag") == 4 && it.i("optionId") == oid }
            val item = slot?.arr("items")?.objs()?.firstOrNull { it.s("code") == opt.s("code") }
            val op = st.seed.products[opt.s("code")]
            if (slot == null || item == null || op == null || !st.available(s, op.s("code"))) {
                badMeals += "${p.s("name")}(${opt.s("code")})"; continue
            }
            val add = addons(codes, listOf(op, st.groupOf(op.s("code"))))
            if (add.unknown.isNotEmpty()) badMeals += "${op.s("name")}(${add.unknown.joinToString()})"
            val price = item.i("addPrice") + add.total
            unit += price
            details += extra(op, op.i("type"), 4, price, slot.b("showPrice"), oid, opt.s("comment"), add.details)
        }
        val line = unit * qty
        combos += line
        meals += linkedMapOf("code" to code, "type" to 3, "name" to p.s("name"), "qty" to qty, "comment" to "",
            "totalAmount" to line, "useCoupon" to false, "detail" to details)
    }
    var discount = 0
    val orderCoupons = body.arr("couponId").filter { it.isJsonPrimitive }.map { it.asInt }.filter { it > 0 }
    for (id in orderCoupons) {
        val t = m.tickets.firstOrNull { it.id == id }
        val type = t?.coupon?.i("ticketType") ?: 0
        if (t == null || !st.usableOnline(t) || (type != 1 && type != 2) || id in ticketIds) { badCoupons += t?.coupon?.s("name") ?: id.toString(); continue }
        val c = t.coupon
        val base = single + if (c.b("comboDiscount")) combos else 0
        if (base < c.i("useAmouse")) { badCoupons += "${c.s("name")}須滿${c.i("useAmouse")}元"; continue }
        discount += if (type == 1) minOf(c.f("discount").toInt(), base) else percentOff(base, c.f("discount"))
        ticketIds += id
    }
    if (orderCoupons.isEmpty()) {
        s.events.firstOrNull { (it.i("type") == 3 || it.i("type") == 4) && single >= it.i("certainAmount") }?.let { e ->
            discount += if (e.i("type") == 3) minOf(e.f("reward").toInt(), single) else percentOff(single, e.f("reward"))
        }
    }
    if (badMeals.isNotEmpty() || badCoupons.isNotEmpty()) {
        throw ApiFail("0501", "以下餐點或優惠券目前無法使用：" + (badMeals + badCoupons).joinToString("、"),
            mapOf("invalid" to mapOf("meals" to badMeals, "coupons" to badCoupons),
                "data" to mapOf("orderNo" to "", "storeCode" to s.code, "takeAt" to "", "total" to 0)))
    }
    val subtotal = meals.sumOf { it["totalAmount"] as Int }
    return Quote(meals, subtotal, minOf(discount, subtotal), ticketIds)
}

private fun Call.createOrder(): Map<String, Any?> {
    val m = member()
    val s = st.store(str("storeCode")) ?: throw ApiFail("0801", "查無此門市")
    when (st.orderStatus(s)) {
        2 -> throw ApiFail("0502", "今日最後點餐時間為${st.lastOrderTime(s, st.today()).format(Fmt.HM)}，目前已無法訂餐")
        3 -> throw ApiFail("0502", "門市網路連線異常，請直接與門市聯繫訂餐 ${s.name} ${s.phone}")
        4 -> throw ApiFail("0502", "門市今日未營業")
    }
    val q = quote(m, s)
    if (q.meals.isEmpty()) throw ApiFail("0501", "訂單沒有餐點")
    if (q.subtotal > s.o.i("maxOrderAmount")) throw ApiFail("0503", "您的訂單金額已超過系統限制，請直接與門市聯繫訂餐 ${s.name} ${s.phone}")
    val slots = st.pickupSlots(s)
    if (slots.isEmpty()) throw ApiFail("0504", "本日訂單已超過當日製作量，目前已無法接收新的訂單")
    val asked = runCatching { LocalDateTime.parse(str("takeAt"), Fmt.DT) }.getOrNull()
    if (asked == null || asked.toLocalDate() != st.today()) throw ApiFail("0505", "取餐時間有誤")
    val take = slots.firstOrNull { !it.isBefore(asked) } ?: throw ApiFail("0505", "取餐時間已超過門市營業時間")
    val key = s.code + st.today().format(Fmt.D)
    val seq = (st.orderSeq[key] ?: 0) + 1
    st.orderSeq[key] = seq
    val o = Order(key + seq.toString().padStart(4, '0'), m.id, s.code, st.now(), take, q.meals, q.subtotal, q.discount,
        q.subtotal - q.discount, str("tin"), q.ticketIds)
    st.orders[o.orderNo] = o
    return ok("data" to mapOf("orderNo" to o.orderNo, "storeCode" to s.code, "takeAt" to take.format(Fmt.DT), "total" to o.total))
}

private fun Call.order(): Order {
    val m = member()
    return st.orders[str("orderNo")]?.takeIf { it.memberId == m.id } ?: throw ApiFail("0701", "查無此訂單")
}

private val payNames = mapOf(1 to "信用卡付款", 3 to "Google Pay", 4 to "Samsung Pay", 5 to "LINE Pay", 6 to "門市付款")

/** paymentType 1 card (needs a stored card), 3/4/5 wallets (need a prime), 6 pay at store. */
private fun Call.confirmOrder(): Map<String, Any?> {
    val m = member()
    val o = order()
    if (o.status != 1) throw ApiFail("0701", if (o.status == 2) "訂單已送出" else "訂單已取消")
    val s = st.store(o.storeCode)!!
    val type = int("paymentType")
    val need = when (type) { 1, 3, 4 -> "nccc"; 5 -> "line"; 6 -> "store"; else -> throw ApiFail("0705", "付款方式錯誤") }
    if (need !in s.paymentTypes) throw ApiFail("0705", "此門市不提供此付款方式")
    when (type) {
        1 -> if (m.cards.none { it.cardIdent == str("cardId") }) throw ApiFail("0702", "信用卡交易驗證異常，請重新選取付款方式或重新綁定您的信用卡")
        3, 4, 5 -> if (str("prime").isEmpty()) throw ApiFail("0703", "付款驗證失敗，請重新付款")
        6 -> if (o.total > s.o.i("maxStorePayOrderAmount")) throw ApiFail("0704", "訂單金額超過門市付款上限")
    }
    val tickets = o.ticketIds.map { id -> m.tickets.firstOrNull { it.id == id } }
    if (tickets.any { it == null || !st.usableOnline(it) }) throw ApiFail("0706", "優惠券已使用或已過期，請重新下單")
    tickets.filterNotNull().forEach { it.usedAt = st.now(); it.orderNo = o.orderNo }
    o.status = 2
    o.paymentType = type
    if (type == 1) o.cardId = str("cardId")
    o.payed = payNames.getValue(type)
    st.addPoints(m, "消費累積", "線上點餐 ${o.orderNo}", o.total / st.seed.setting("amountPerPoint", 10))
    st.mission(3)?.let { if (m.missionsDone.add(3)) st.addPoints(m, "任務獎勵", it.s("name"), it.i("bonus")) }
    val url = if (type == 5) "http://$host/app/linepay/${o.orderNo}" else ""
    return ok("data" to mapOf("paymentUrl" to url, "takeAt" to o.takeAt.format(Fmt.DT)))
}

/** 2 paid, 6 still waiting for the payment, 0 cancelled. */
private fun Call.processType(): Map<String, Any?> =
    ok("processType" to when (order().status) { 2 -> 2; 1 -> 6; else -> 0 })

/** Only an order not yet confirmed can be cancelled here; a sent one is cancelled by phoning the store. */
private fun Call.cancelOrder(): Map<String, Any?> {
    val o = order()
    if (o.status == 2) throw ApiFail("0707", "訂單已送出，如欲取消請電洽門市")
    o.status = 3
    o.payed = "已取消"
    return ok()
}

private fun Call.history(): Map<String, Any?> {
    val m = member()
    return ok("data" to st.orders.values.filter { it.memberId == m.id && it.status != 1 }.sortedByDescending { it.orderAt }.map { o ->
        val s = st.store(o.storeCode)!!
        linkedMapOf("store" to storeData(s, m), "ordNo" to o.orderNo, "tel" to s.phone, "storeStatus" to st.orderStatus(s),
            "meals" to o.meals, "subtotal" to o.subtotal, "discount" to o.discount, "tin" to o.tin, "totalAmount" to o.total,
            "status" to o.status, "payed" to o.payed, "orderAt" to o.orderAt.format(Fmt.SHOW),
            "takeAt" to o.takeAt.format(Fmt.SHOW), "foodlocker" to s.o.b("foodlocker"))
    })
}

fun cardData(c: Card): Map<String, Any?> = linkedMapOf("id" to c.id, "cardIdent" to c.cardIdent, "type" to c.type,
    "lastFour" to c.lastFour, "bankName" to c.bankName, "default" to c.default)

/**
 * Stores a card under its cardIdentifier. When the identifier (or the prime) is a masked number
 * such as "400012xxxxxx4242", its BIN gives the type (0 MasterCard, 1 Visa, 2 JCB, 3 AmEx,
 * 4 UnionPay) and bank (seed's banks) and its end the last four; otherwise they stay unknown.
 * "0601" the card limit is reached, "0602" the card is already stored, "0603" no prime.
 */
private fun Call.addCard(): Map<String, Any?> {
    val m = member()
    val ident = str("cardIdentifier")
    if (str("prime").isEmpty() || ident.isEmpty()) throw ApiFail("0603", "信用卡驗證失敗")
    if (m.cards.any { it.cardIdent == ident }) throw ApiFail("0602", "此信用卡已綁定")
    if (m.cards.size >= st.seed.setting("cardLimit", 5)) throw ApiFail("0601", "信用卡綁定數量已達上限")
    val masked = Regex("^(\\d{4,6})[\\dXx*\\- ]*(\\d{4})$")
    val found = listOf(ident, str("prime")).firstNotNullOfOrNull { masked.find(it) }
    val digits = found?.groupValues?.get(1) ?: ""
    val type = when {
        digits.isEmpty() -> 1
        digits.startsWith("34") || digits.startsWith("37") -> 3
        digits.startsWith("35") -> 2
        digits.startsWith("62") -> 4
        digits.startsWith("5") || digits.startsWith("2") -> 0
        else -> 1
    }
    val bank = st.seed.banks.entrySet().filter { digits.startsWith(it.key) }.maxByOrNull { it.key.length }?.value?.asString ?: ""
    val card = Card(st.nextId(), ident, type, found?.groupValues?.get(2) ?: "****", bank, m.cards.isEmpty())
    m.cards += card
    // Settings' cardThreeDSecure (off unless set): the bank asks for 3-D secure, verified on this page.
    val url = if (st.seed.settings.b("cardThreeDSecure")) "http://$host/app/card/3ds/${card.id}" else ""
    return ok("data" to mapOf("paymentUrl" to url))
}

private fun Call.defaultCard(): Map<String, Any?> {
    val m = member()
    val card = m.cards.firstOrNull { it.id == int("id") } ?: throw ApiFail("0604", "查無此信用卡")
    m.cards.forEach { it.default = it === card }
    return ok()
}

private fun Call.deleteCard(): Map<String, Any?> {
    val m = member()
    val card = m.cards.firstOrNull { it.id == int("id") } ?: throw ApiFail("0604", "查無此信用卡")
    m.cards.remove(card)
    if (card.default) m.cards.firstOrNull()?.default = true
    return ok()
}

/** A carrier exists when it has the carrier format and is in the seed's registered carriers. */
private fun Call.checkBarcode(): Map<String, Any?> {
    val code = str("mobileBarcode")
    if (!Regex("^/[0-9A-Z+.-]{7}$").matches(code)) throw ApiFail("0605", "手機條碼格式錯誤")
    return ok("data" to mapOf("isExist" to (code in st.seed.barcodes)))
}

/** A short-lived token for the table-ordering page, for the member if signed in, else a guest. */
private fun Call.tableToken(): Map<String, Any?> {
    val now = st.clock().instant().epochSecond
    val who = memberOrNull()?.id?.toString() ?: "guest"
    return ok("jwt" to server.jwt.sign(mapOf("scope" to "table", "sub" to who, "iat" to now, "exp" to now + 2 * 3600)))
}
