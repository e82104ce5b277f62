// Stand-in for the app's member server, for local runs and tests: the seed data it loads at start
// (seed.json beside this file) and the in-memory state its handlers change.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.Clock
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.random.Random

// ---- JSON helpers --------------------------------------------------------------------------

private fun JsonObject.prim(k: String): JsonElement? = get(k)?.takeUnless { it.isJsonNull }
fun JsonObject.s(k: String, d: String = ""): String = prim(k)?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: d
fun JsonObject.i(k: String, d: Int = 0): Int = prim(k)?.let { runCatching { it.asInt }.getOrNull() } ?: d
fun JsonObject.f(k: String, d: Double = 0.0): Double = prim(k)?.let { runCatching { it.asDouble }.getOrNull() } ?: d
fun JsonObject.b(k: String, d: Boolean = false): Boolean = prim(k)?.let { runCatching { it.asBoolean }.getOrNull() } ?: d
fun JsonObject.arr(k: String): JsonArray = get(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
fun JsonObject.obj(k: String): JsonObject = get(k)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
fun JsonArray.objs(): List<JsonObject> = filter { it.isJsonObject }.map { it.asJsonObject }
fun JsonArray.strs(): List<String> = filter { it.isJsonPrimitive }.map { it.asString }

// ---- Formats -------------------------------------------------------------------------------

object Fmt {
    /** Dates and date-times the app parses (its DateUtil D / DT), and takeAt. */
    val D: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")
    val DT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
    /** Dates and times the app shows as they come (sysDate, enabledAt, order times...). */
    val SLASH: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd")
    val SHOW: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
    val HM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
}

// ---- Seed ----------------------------------------------------------------------------------

/** The plain data file: stores, menu, coupon catalogue, missions, content and settings. */
class Seed(val root: JsonObject) {
    val settings = root.obj("settings")
    val stores = root.arr("stores").objs().map { Store(it) }
    val menu = root.obj("menu")
    val products: Map<String, JsonObject> = menu.arr("products").objs().associateBy { it.s("code") }
    val coupons: List<JsonObject> = root.arr("coupons").objs()
    val missions: List<JsonObject> = root.arr("missions").objs()
    val events: List<JsonObject> = root.arr("events").objs()
    val banners: List<JsonObject> = root.arr("banners").objs()
    val eventGroups = root.obj("eventGroups")
    val qa = root.arr("qa")
    val posts = root.arr("posts")
    val leaflets = root.arr("leaflets")
    val versions = root.obj("versions")
    val barcodes = root.arr("mobileBarcodes").strs().toSet()
    val holidays = root.arr("publicHolidays").strs().map { LocalDate.parse(it, Fmt.SLASH) }.toSet()
    val banks = root.obj("banks")

    fun setting(k: String, d: Int) = settings.i(k, d)

    companion object {
        fun load(file: File): Seed {
            require(file.isFile) { "seed file not found: ${file.absolutePath} (set -Dserver.seed=...)" }
            return Seed(JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject)
        }
    }
}

class Store(val o: JsonObject) {
    val code = o.s("code")
    val name = o.s("name")
    val phone = o.s("phone")
    val online = o.b("online", true)
    val makeTime = o.i("makeTime", 15)
    val soldOut = o.arr("soldOut").strs().toSet()
    val paymentTypes = o.arr("paymentTypes").strs()
    val events = o.arr("events").objs()
    fun t(k: String): LocalTime = LocalTime.parse(o.s(k), Fmt.HM)
}

// ---- Members and their things --------------------------------------------------------------

class Address(var zipCode: String = "", var city: String = "", var district: String = "", var address: String = "") {
    fun json() = mapOf("zipCode" to zipCode, "city" to city, "district" to district, "address" to address)

    companion object {
        fun of(o: JsonObject) = Address(o.s("zipCode"), o.s("city"), o.s("district"), o.s("address"))
    }
}

class Batch(var left: Int, val expiresOn: LocalDate)
class PointEntry(val at: LocalDateTime, val typeName: String, val text: String, val bonus: Int)
class Card(val id: Int, val cardIdent: String, val type: Int, val lastFour: String, val bankName: String, var default: Boolean)

class Ticket(val id: Int, val code: String, val coupon: JsonObject, val exchangeAt: LocalDateTime,
             val startOn: LocalDate, val endOn: LocalDate) {
    var usedAt: LocalDateTime? = null
    var orderNo: String = ""
    fun available(today: LocalDate) = usedAt == null && !today.isAfter(endOn)
    fun started(today: LocalDate) = !today.isBefore(startOn)
    fun expired(today: LocalDate) = usedAt == null && today.isAfter(endOn)
}

class Member(val id: Int, var mobile: String, var password: String, val referralCode: String, now: LocalDateTime) {
    var level = "10"
    var name = ""
    var identityNo = ""
    var gender = ""
    var birthday = ""
    var email = ""
    var address = Address()
    var updatedAt: LocalDateTime = now
    var deviceName = ""
    var referredCount = 0
    var recommendedBy: Int? = null
    var fcmToken = ""
    val usedAt = mutableListOf<String>()
    val batches = mutableListOf<Batch>()
    val ledger = mutableListOf<PointEntry>()
    val tickets = mutableListOf<Ticket>()
    val cards = mutableListOf<Card>()
    val favStores = mutableListOf<String>()
    val favProducts = mutableListOf<Pair<String, Int>>()
    val missionsDone = mutableSetOf<Int>()

    val levelName get() = if (level == "20") "饗樂會員" else "臨時會員"

    fun points(today: LocalDate) = batches.filter { !it.expiresOn.isBefore(today) }.sumOf { it.left }

    /** Points of the batch(es) that expire first, and that date ("" when none). */
    fun nearlyExpired(today: LocalDate): Pair<Int, String> {
        val live = batches.filter { it.left > 0 && !it.expiresOn.isBefore(today) }
        val first = live.minOfOrNull { it.expiresOn } ?: return 0 to ""
        return live.filter { it.expiresOn == first }.sumOf { it.left } to first.format(Fmt.D)
    }
}

class Order(val orderNo: String, val memberId: Int, val storeCode: String, val orderAt: LocalDateTime,
            val takeAt: LocalDateTime, val meals: List<Map<String, Any?>>, val subtotal: Int,
            val discount: Int, val total: Int, val tin: String, val ticketIds: List<Int>) {
    var status = 1 // 1 created, 2 confirmed, 3 cancelled
    var paymentType = 0
    var cardId = ""
    var payed = "未付款"
}

class VerifyCode(val code: String, val purpose: String, val expiresAt: LocalDateTime)

// ---- State ---------------------------------------------------------------------------------

class State(val seed: Seed, val clock: () -> Clock) {
    val members = mutableMapOf<Int, Member>()
    val sessions = mutableMapOf<String, Int>()
    val codes = mutableMapOf<String, VerifyCode>() // key: purpose + ":" + mobile
    val lastCodes = mutableMapOf<String, String>()
    val orders = linkedMapOf<String, Order>()
    val orderSeq = mutableMapOf<String, Int>()
    val stock = seed.coupons.associate { it.s("code") to it.i("stock") }.toMutableMap()
    val messages = mutableListOf<Map<String, String>>()
    val primeLogs = mutableListOf<Map<String, String>>()
    /** Day the seed's relative dates ("...Days" fields) count from. */
    val startDay: LocalDate = LocalDate.now(clock())
    private var nextId = 1
    private val random = Random(System.nanoTime())

    fun nextId() = nextId++
    fun now(): LocalDateTime = LocalDateTime.now(clock())
    fun today(): LocalDate = now().toLocalDate()
    fun day(offset: Int): LocalDate = startDay.plusDays(offset.toLong())

    fun memberByMobile(mobile: String) = members.values.firstOrNull { it.mobile == mobile }
    fun store(code: String?) = seed.stores.firstOrNull { it.code == code }
    fun mission(id: Int) = seed.missions.firstOrNull { it.i("id") == id }

    // Verification codes -----------------------------------------------------------------

    /** Makes a random 6-digit code for this mobile and "sends" it (prints it). */
    fun sendCode(purpose: String, mobile: String): String {
        val code = random.nextInt(0, 1_000_000).toString().padStart(6, '0')
        codes["$purpose:$mobile"] = VerifyCode(code, purpose, now().plusMinutes(seed.setting("codeValidMinutes", 10).toLong()))
        lastCodes[mobile] = code
        println("[member-server] SMS to $mobile: 驗證碼 $code ($purpose)")
        return code
    }

    /** Checks a code: "0304" wrong, "0305" expired. consume removes it once used. */
    fun checkCode(purpose: String, mobile: String, code: String, consume: Boolean) {
        val c = codes["$purpose:$mobile"]
        if (c == null || c.code != code) throw ApiFail("0304", "簡訊驗證碼有誤，請重新輸入")
        if (now().isAfter(c.expiresAt)) throw ApiFail("0305", "簡訊驗證碼已逾時，請重新發送")
        if (consume) codes.remove("$purpose:$mobile")
    }

    fun requireMobileFormat(mobile: String) {
        if (!Regex("^09\\d{8}$").matches(mobile)) throw ApiFail("0202", "手機號碼格式錯誤")
    }

    fun newReferralCode(): String {
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val code = (1..6).map { letters[random.nextInt(letters.length)] }.joinToString("")
            if (members.values.none { it.referralCode == code }) return code
        }
    }

    fun ticketCode(): String = "T" + (1..11).map { random.nextInt(10) }.joinToString("")

    // Points ------------------------------------------------------------------------------

    fun addPoints(m: Member, typeName: String, text: String, amount: Int) {
        if (amount <= 0) return
        m.batches += Batch(amount, today().plusDays(seed.setting("pointValidDays", 365).toLong()))
        m.ledger += PointEntry(now(), typeName, text, amount)
    }

    /** Takes points from the batches that expire first; false when the member has too few. */
    fun spendPoints(m: Member, typeName: String, text: String, amount: Int): Boolean {
        val today = today()
        if (m.points(today) < amount) return false
        var rest = amount
        for (b in m.batches.filter { !it.expiresOn.isBefore(today) }.sortedBy { it.expiresOn }) {
            val take = minOf(rest, b.left)
            b.left -= take
            rest -= take
            if (rest == 0) break
        }
        m.ledger += PointEntry(now(), typeName, text, -amount)
        return true
    }

    fun pointFields(m: Member): Array<Pair<String, Any?>> {
        val (soon, at) = m.nearlyExpired(today())
        return arrayOf("totalBonus" to m.points(today()), "nearlyExpiredBonus" to soon, "nearlyExpiredAt" to at)
    }

    fun userInfo(m: Member): Map<String, Any?> = linkedMapOf(
        "level" to m.level, "levelName" to m.levelName, "mobile" to m.mobile, "name" to m.name,
        "identityNo" to m.identityNo, "gender" to m.gender, "birthday" to m.birthday, "email" to m.email,
        "address" to m.address.json(), "referralCode" to m.referralCode,
        "updatedAt" to m.updatedAt.format(Fmt.DT), "totalBonus" to m.points(today()),
        "giftCertificateCount" to m.tickets.count { it.available(today()) })

    // Store hours -------------------------------------------------------------------------

    fun isHoliday(d: LocalDate) = d.dayOfWeek == DayOfWeek.SATURDAY || d.dayOfWeek == DayOfWeek.SUNDAY || d in seed.holidays

    fun hours(s: Store, d: LocalDate): Pair<LocalTime, LocalTime> =
        if (isHoliday(d)) s.t("holidayStartTime") to s.t("holidayEndTime") else s.t("weekdayStartTime") to s.t("weekdayEndTime")

    /** publicHoliday is the ISO day of week (1 Monday .. 7 Sunday) the store closes; 0 none. */
    fun closedOn(s: Store, d: LocalDate) = s.o.s("publicHoliday").toIntOrNull() == d.dayOfWeek.value

    fun lastOrderTime(s: Store, d: LocalDate): LocalTime =
        hours(s, d).second.minusMinutes(seed.setting("lastOrderBeforeMinutes", 30).toLong())

    /** 0 open, 1 last order soon, 2 past last order, 3 store offline, 4 closed today. */
    fun orderStatus(s: Store): Int {
        val now = now()
        if (closedOn(s, now.toLocalDate()) || s.o.b("closeOrder")) return 4
        if (!s.online) return 3
        val last = lastOrderTime(s, now.toLocalDate())
        val t = now.toLocalTime()
        return when {
            t.isAfter(last) -> 2
            !t.isBefore(last.minusMinutes(seed.setting("closingSoonMinutes", 30).toLong())) -> 1
            else -> 0
        }
    }

    fun ordersToday(s: Store) = orders.values.count {
        it.storeCode == s.code && it.orderAt.toLocalDate() == today() && it.status != 3
    }

    /** Pickup slots left today: from now + making time (or opening) up to closing, every slot step. */
    fun pickupSlots(s: Store): List<LocalDateTime> {
        val now = now()
        if (ordersToday(s) >= s.o.i("dailyCapacity", 200)) return emptyList()
        val (open, close) = hours(s, now.toLocalDate())
        val step = seed.setting("slotMinutes", 10).toLong()
        var t = maxOf(now.plusMinutes(s.makeTime.toLong()), now.toLocalDate().atTime(open))
            .withSecond(0).withNano(0)
        val rem = t.minute % step
        if (rem != 0L) t = t.plusMinutes(step - rem)
        val end = now.toLocalDate().atTime(close)
        val out = mutableListOf<LocalDateTime>()
        while (!t.isAfter(end) && t.toLocalDate() == now.toLocalDate()) { out += t; t = t.plusMinutes(step) }
        return out
    }

    // Menu --------------------------------------------------------------------------------

    fun available(s: Store, code: String?) = code != null && code in seed.products && code !in s.soldOut

    /** The type-2 product whose itemFlag-1 options list this code (the code's group), if any. */
    fun groupOf(code: String): JsonObject? = seed.products.values.firstOrNull { p ->
        p.i("type") == 2 && p.arr("detail").objs().any { d -> d.i("itemFlag") == 1 && d.arr("items").objs().any { it.s("code") == code } }
    }

    fun menuFor(s: Store): JsonObject {
        val products = JsonArray()
        seed.products.values.filter { available(s, it.s("code")) }.forEach { p ->
            val copy = p.deepCopy()
            copy.arr("detail").objs().forEach { d ->
                if (d.i("itemFlag") == 1 || d.i("itemFlag") == 4) {
                    val kept = JsonArray()
                    d.arr("items").objs().filter { available(s, it.s("code")) }.forEach { kept.add(it) }
                    d.add("items", kept)
                }
            }
            products.add(copy)
        }
        fun listOf(codes: List<String>) = JsonArray().apply {
            codes.filter { available(s, it) }.map { seed.products.getValue(it) }.forEach { p ->
                add(JsonObject().apply {
                    addProperty("name", p.s("name")); addProperty("code", p.s("code")); addProperty("img", p.s("img"))
                    addProperty("price", p.i("price")); addProperty("type", p.i("type"))
                })
            }
        }
        val menu = JsonArray()
        seed.menu.arr("categories").objs().forEach { c ->
            menu.add(JsonObject().apply { addProperty("name", c.s("name")); add("items", listOf(c.arr("codes").strs())) })
        }
        return JsonObject().apply {
            addProperty("imgURL", seed.menu.s("imgURL"))
            add("product", products)
            add("menu", menu)
            add("plusItem", listOf(seed.menu.arr("plusItems").strs()))
            add("paymentTypes", JsonArray().apply { s.paymentTypes.forEach { add(it) } })
        }
    }

    /** Menu version for a store: the menu's own stamp, or the store's when that is later. */
    fun menuStamp(s: Store): String = maxOf(seed.menu.s("updatedAt"), s.o.s("menuUpdatedAt"))
}
