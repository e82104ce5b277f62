// Stand-in for the app's member server, for local runs and tests: points, the coupon catalogue,
// exchanging points for e-tickets, and the ticket wallet.
package stubserver

import java.time.LocalDate

val pointRoutes: Map<String, Handler> = mapOf(
    "bonus/history/v1" to { c -> c.bonusHistory() },
    "bonus/coupon/list/v1" to { c -> c.couponList() },
    "bonus/coupon/exchange/v1" to { c -> c.exchange() },
    "point/geteticket/v1" to { c -> c.eTickets() },
    "member/orderticket/v1" to { c -> c.orderTickets() },
)

private fun Call.bonusHistory(): Map<String, Any?> {
    val m = member()
    val ym = str("month").filter { it.isDigit() }
    if (ym.length != 6) throw ApiFail("0330", "月份格式錯誤")
    val list = m.ledger.filter { it.at.year == ym.take(4).toInt() && it.at.monthValue == ym.drop(4).toInt() }
        .sortedByDescending { it.at }
        .map { mapOf("consumedAt" to it.at.format(Fmt.DT), "typeName" to it.typeName, "text" to it.text, "bonus" to it.bonus) }
    return ok(*st.pointFields(m), "data" to list)
}

/** Whether a catalogue entry can be exchanged today, and the text shown when it can't. */
private fun State.exchangeState(c: com.google.gson.JsonObject): Pair<Boolean, String> = when {
    today().isBefore(day(c.i("exchangeFromDays"))) -> false to c.s("notExchangeText", "即將開放兌換")
    else -> true to ""
}

private fun State.listed(c: com.google.gson.JsonObject) = !today().isAfter(day(c.i("exchangeUntilDays", 3650)))

private fun Call.couponList(): Map<String, Any?> {
    val m = member()
    val groups = st.seed.coupons.filter { st.listed(it) }.groupBy { it.s("groupName") }.map { (group, items) ->
        mapOf("groupName" to group, "data" to items.map { c ->
            val (can, why) = st.exchangeState(c)
            linkedMapOf("code" to c.s("code"), "ticketCode" to c.s("ticketCode"), "groupName" to group,
                "imgUrl" to picture(c.s("imgUrl")), "name" to c.s("name"),
                "expiredAt" to st.day(c.i("exchangeUntilDays", 3650)).format(Fmt.D),
                "exchangeAt" to st.day(c.i("exchangeFromDays")).format(Fmt.D), "text" to c.s("text"),
                "description" to c.s("description"), "count" to 0, "bonus" to c.i("bonus"), "limited" to c.b("limited"),
                "isDelete" to false, "unUsedCount" to (if (c.b("limited")) st.stock[c.s("code")] ?: 0 else 0),
                "useDateText" to c.s("useDateText", "兌換後${c.i("validDays", 30)}天內有效"), "useType" to c.s("useType", "1"),
                "exchange" to can, "notExchangeText" to why, "comment" to c.s("comment"))
        })
    }
    return ok(*st.pointFields(m), "data" to groups)
}

/**
 * Exchanges points for e-tickets. Limited items are capped by their stock; the whole request is
 * refused ("0321") when the member can't afford what can be given.
 */
private fun Call.exchange(): Map<String, Any?> {
    val m = member()
    if (m.level != "20") throw ApiFail("0322", "升級饗樂會員才可兌換")
    val wanted = body.arr("items").objs().map { it.s("code") to it.i("quantity") }
    val plan = wanted.map { (code, qty) ->
        val c = st.seed.coupons.firstOrNull { it.s("code") == code && st.listed(it) && st.exchangeState(it).first }
        val n = when {
            c == null || qty <= 0 -> 0
            c.b("limited") -> minOf(qty, st.stock[code] ?: 0)
            else -> qty
        }
        Triple(code, c, n)
    }
    val cost = plan.sumOf { (_, c, n) -> (c?.i("bonus") ?: 0) * n }
    if (cost > m.points(st.today())) throw ApiFail("0321", "點數不足")
    val items = plan.mapIndexed { i, (code, c, n) ->
        if (c != null && n > 0) {
            st.spendPoints(m, "點數兌換", "${c.s("name")} x$n", c.i("bonus") * n)
            if (c.b("limited")) st.stock[code] = (st.stock[code] ?: 0) - n
            repeat(n) {
                m.tickets += Ticket(st.nextId(), st.ticketCode(), c, st.now(), st.today(),
                    st.today().plusDays(c.i("validDays", 30).toLong() - 1))
            }
        }
        mapOf("code" to code, "name" to (st.seed.coupons.firstOrNull { it.s("code") == code }?.s("name") ?: code), "quantity" to wanted[i].second, "exchanged" to n)
    }
    return ok(*st.pointFields(m), "items" to items)
}

/** Tickets expiring within this many days count as "coming soon invalid". */
private const val SOON_DAYS = 7L

private fun soon(tickets: List<Ticket>, today: LocalDate): Pair<Int, String?> {
    val s = tickets.filter { it.available(today) && !it.endOn.isAfter(today.plusDays(SOON_DAYS)) }
    return s.size to s.minOfOrNull { it.endOn }?.format(Fmt.SLASH)
}

/** ticketType 1 available, 2 used, 3 expired. */
private fun Call.eTickets(): Map<String, Any?> {
    val m = member()
    val today = st.today()
    val type = int("ticketType")
    val list = m.tickets.filter {
        when (type) { 1 -> it.available(today); 2 -> it.usedAt != null; 3 -> it.expired(today); else -> throw ApiFail("0331", "票券類型錯誤") }
    }.sortedBy { if (type == 1) it.endOn.toEpochDay() else -it.id.toLong() }.map { t ->
        val c = t.coupon
        val canUse = type == 1 && t.started(today)
        linkedMapOf("ticketCode" to t.code, "groupName" to c.s("groupName"), "imgUrl" to picture(c.s("imgUrl")), "name" to c.s("name"),
            "expiredStartAt" to t.startOn.format(Fmt.D), "expiredEndAt" to t.endOn.format(Fmt.D),
            "exchangeAt" to t.exchangeAt.format(Fmt.D), "text" to c.s("text"), "description" to c.s("description"),
            "useType" to c.s("useType", "1"), "isGift" to c.b("isGift"), "giftText" to c.s("giftText"), "use" to canUse,
            "notUseText" to when {
                t.usedAt != null -> "已於 ${t.usedAt!!.format(Fmt.SHOW)} 使用"
                type == 3 -> "已過期"
                !canUse -> "${t.startOn.format(Fmt.SLASH)} 起可使用"
                else -> ""
            })
    }
    val (n, at) = soon(m.tickets, today)
    return ok("data" to mapOf("ticketCount" to m.tickets.count { it.available(today) },
        "comingSoonInvalidCount" to n, "comingSoonInvalidDate" to at, "data" to list))
}

/** The order-usable fields of a ticket, as OrderTicket.TicketData declares them. */
fun ticketData(t: Ticket): Map<String, Any?> {
    val c = t.coupon
    return linkedMapOf("ticketType" to c.i("ticketType"), "ticketId" to t.id, "groupName" to c.s("groupName"),
        "imgUrl" to c.s("imgUrl"), "name" to c.s("name"), "expiredEndAt" to t.endOn.format(Fmt.D), "text" to c.s("text"),
        "useAmouse" to c.i("useAmouse"), "discount" to c.f("discount"), "buyCode" to c.s("buyCode"),
        "buyDiscount" to c.i("buyDiscount"), "buyIsExtra" to c.b("buyIsExtra"), "saleCode" to c.s("saleCode"),
        "saleDiscount" to c.i("saleDiscount"), "saleIsExtra" to c.b("saleIsExtra"), "isGift" to c.b("isGift"),
        "giftText" to c.s("giftText"), "comboDiscount" to c.b("comboDiscount"), "status" to 0)
}

/** A ticket this member may use in an online order today (started, not used, not offline-only). */
fun State.usableOnline(t: Ticket) = t.available(today()) && t.started(today()) && t.coupon.s("useType", "1") != "2"

private fun Call.orderTickets(): Map<String, Any?> {
    val m = member()
    val store = st.store(str("storeCode")) ?: throw ApiFail("0801", "查無此門市")
    val type = str("type").toIntOrNull()
    val items = m.tickets.filter { st.usableOnline(it) && (type == null || it.coupon.i("ticketType") == type) }
        .filter { t -> t.coupon.s("buyCode").let { it.isEmpty() || st.available(store, it) } }
        .sortedBy { it.endOn }.map { ticketData(it) }
    val (n, at) = soon(m.tickets, st.today())
    return ok("data" to mapOf("imgURL" to picture(""), "ticketCount" to items.size,
        "comingSoonInvalidCount" to n, "comingSoonInvalidDate" to (at ?: ""), "items" to items))
}
