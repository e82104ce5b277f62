// Stand-in for the app's member server, for local runs and tests: home banners, events, Q&A,
// postal areas, leaflets, the version check and the contact form.
package stubserver

import com.google.gson.JsonObject
import java.time.LocalDateTime

val contentRoutes: Map<String, Handler> = mapOf(
    "event/home/v1" to { c -> c.home() },
    "event/list/v1" to { c -> c.eventList() },
    "event/detail/v1" to { c -> c.eventDetail() },
    "qaa/v1" to { c -> ok("data" to c.st.seed.qa.objs().map { g -> mapOf("group" to g.s("group"),
        "questions" to g.arr("questions").objs().map { mapOf("question" to it.s("question"), "answer" to it.s("answer"), "isOpen" to false) }) }) },
    "post/v1" to { c -> ok("data" to c.st.seed.posts) },
    "leaflet/v1" to { c -> ok("data" to c.st.seed.leaflets.objs().sortedBy { it.i("sort") }.map { c.pictured(it) }) },
    "version/v1" to { c -> c.version() },
    "contactus/v1" to { c -> c.contact() },
)

private fun State.enabledAt(e: JsonObject): LocalDateTime = day(e.i("startDays")).atStartOfDay()
private fun State.live(e: JsonObject) = !now().isBefore(enabledAt(e)) &&
    (e.s("endDays").isEmpty() || !today().isAfter(day(e.i("endDays"))))

private fun State.groupName(e: JsonObject) = seed.eventGroups.s(e.s("group"), e.s("group"))

/** newEvent: an event went live after the time the app last saw (its updatedAt, an earlier sysTime). */
private fun Call.home(): Map<String, Any?> {
    val seen = runCatching { LocalDateTime.parse(str("updatedAt"), Fmt.DT) }.getOrNull()
    val live = st.seed.events.filter { st.live(it) }
    val newEvent = live.any { seen == null || st.enabledAt(it).isAfter(seen) }
    return ok("data" to mapOf("newEvent" to newEvent, "sysTime" to st.now().format(Fmt.DT),
        "data" to st.seed.banners.sortedBy { it.i("sort") }.map { pictured(it) }))
}

/** A seed entry with its imgUrl as a URL on this server. */
fun Call.pictured(o: JsonObject): JsonObject = o.deepCopy().apply { addProperty("imgUrl", picture(o.s("imgUrl"))) }

private fun Call.eventList(): Map<String, Any?> {
    val live = st.seed.events.filter { st.live(it) }.sortedByDescending { st.enabledAt(it) }
    return ok("data" to st.seed.eventGroups.keySet().map { key ->
        mapOf("groupName" to st.seed.eventGroups.s(key), "data" to live.filter { it.s("group") == key }.map {
            mapOf("id" to it.i("id"), "imgUrl" to picture(it.s("imgUrl")), "toEvent" to it.b("toEvent"), "text" to it.s("text"))
        })
    })
}

/** "0401" no such event, "0402" the event is not (or no longer) shown. */
private fun Call.eventDetail(): Map<String, Any?> {
    val id = body.s("id").toLongOrNull()
    val e = st.seed.events.firstOrNull { it.i("id").toLong() == id } ?: throw ApiFail("0401", "活動內容不存在")
    if (!st.live(e)) throw ApiFail("0402", "活動內容不存在")
    return ok("data" to linkedMapOf("id" to e.i("id"), "imgUrl" to picture(e.s("imgUrl")), "content" to e.s("content"),
        "toEvent" to e.b("toEvent"), "shareText" to e.s("shareText"), "enabledAt" to st.enabledAt(e).format(Fmt.SLASH),
        "groupName" to st.groupName(e), "text" to e.s("text")))
}

private fun versionKey(v: String): List<Int> = v.split(".").map { it.trim().toIntOrNull() ?: 0 }

private fun compareVersions(a: String, b: String): Int {
    val x = versionKey(a)
    val y = versionKey(b)
    for (i in 0 until maxOf(x.size, y.size)) {
        val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
        if (d != 0) return d
    }
    return 0
}

/** isNew: a later version than the request's exists; isForced: the request's is below the minimum. */
private fun Call.version(): Map<String, Any?> {
    val v = st.seed.versions.get(str("type").ifEmpty { "android" })?.takeIf { it.isJsonObject }?.asJsonObject
        ?: throw ApiFail("0901", "不支援的平台")
    val mine = str("version")
    return ok("data" to mapOf("isForced" to (compareVersions(mine, v.s("minimum")) < 0),
        "isNew" to (compareVersions(mine, v.s("current")) < 0)))
}

private fun Call.contact(): Map<String, Any?> {
    val fields = listOf("name", "mobile", "email", "content")
    if (fields.any { str(it).isBlank() }) throw ApiFail("0902", "請填寫所有欄位")
    st.messages += fields.associateWith { str(it) } + ("at" to st.now().format(Fmt.DT)) +
        ("member" to (memberOrNull()?.mobile ?: ""))
    return ok()
}
