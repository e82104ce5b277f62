// Stand-in for the app's member server, for local runs and tests: an in-memory HTTP server that
// answers every api class's path under /app/ with the shapes those classes declare.
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Clock
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** A failed call: answered with HTTP 200 and this result code, as the app expects. */
class ApiFail(val result: String, message: String, val extra: Map<String, Any?> = emptyMap()) :
    Exception(message)

typealias Handler = (Call) -> Map<String, Any?>

fun ok(vararg fields: Pair<String, Any?>): Map<String, Any?> =
    linkedMapOf<String, Any?>("result" to "0000", "message" to "成功").apply { putAll(fields) }

/**
 * One request: its JSON body (empty for EMPTY-type api classes), its bearer token and helpers
 * that read fields and resolve the member the token names.
 */
class Call(val server: MemberServer, val body: JsonObject, private val token: String, val host: String) {
    val st: State get() = server.state

    fun str(name: String): String = body.s(name)
    fun int(name: String): Int = body.i(name)

    /** The member the bearer token names: "0004" without a token, "0005" bad, "0006" revoked. */
    fun member(): Member {
        if (token.isEmpty()) throw ApiFail("0004", "請先登入會員")
        val claims = server.jwt.verify(token) ?: throw ApiFail("0005", "登入憑證無效")
        if (claims.has("scope")) throw ApiFail("0005", "登入憑證無效")
        if (claims.get("exp").asLong < st.clock().instant().epochSecond) throw ApiFail("0006", "登入已逾時")
        val id = st.sessions[claims.s("jti")] ?: throw ApiFail("0006", "已由此裝置登出")
        return st.members[id] ?: throw ApiFail("0005", "登入憑證無效")
    }

    /** The member when a valid token came, else null (for calls a guest may make too). */
    fun memberOrNull(): Member? = try { member() } catch (e: ApiFail) { null }

    /** Forgot-password calls carry MemberServer.mobileToToken(mobile) instead of a member jwt. */
    fun requireMobileToken(mobile: String) {
        if (token.isEmpty() || token != MemberServer.mobileToToken(mobile)) throw ApiFail("0005", "驗證憑證無效")
    }

    fun jwtFor(m: Member, device: String): String {
        val jti = UUID.randomUUID().toString()
        st.sessions[jti] = m.id
        m.deviceName = device
        val now = st.clock().instant().epochSecond
        return server.jwt.sign(mapOf("sub" to m.id.toString(), "mobile" to m.mobile, "jti" to jti,
            "iat" to now, "exp" to now + 30L * 24 * 3600))
    }

    /** A picture the seed names, as a URL on this server (an empty name gives the pictures' base). */
    fun picture(name: String): String = "http://$host/img/$name"

    /** Token's session id, if the token is a valid member jwt. */
    fun sessionId(): String? = server.jwt.verify(token)?.s("jti")
}

/** HS256 JSON Web Tokens signed with a per-server random secret. */
class Jwt(private val secret: ByteArray) {
    private val gson = Gson()
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    private fun mac(data: String): String = b64.encodeToString(
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
            .doFinal(data.toByteArray(Charsets.UTF_8)))

    fun sign(claims: Map<String, Any>): String {
        val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray(Charsets.UTF_8))
        val body = b64.encodeToString(gson.toJson(claims).toByteArray(Charsets.UTF_8))
        return "$head.$body.${mac("$head.$body")}"
    }

    fun verify(token: String): JsonObject? {
        val parts = token.split(".")
        if (parts.size != 3) return null
        val good = MessageDigest.isEqual(mac("${parts[0]}.${parts[1]}").toByteArray(), parts[2].toByteArray())
        if (!good) return null
        return try {
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) { null }
    }
}

/**
 * The server. start(port) serves on 127.0.0.1 and returns "http://127.0.0.1:PORT"; the app's
 * apiPath is then StaticData.getTestApiPath("127.0.0.1:PORT"). State lives in [state]; the last
 * verification code sent to each mobile is [lastCode].
 */
class MemberServer(seedFile: File = defaultSeedFile()) {
    /** Time source of every computation (opening hours, expiry dates...); tests may replace it. */
    @Volatile var clock: Clock = Clock.systemDefaultZone()
    val state = State(Seed.load(seedFile)) { clock }
    internal val jwt = Jwt(UUID.randomUUID().toString().toByteArray())
    private val gson = com.google.gson.GsonBuilder().disableHtmlEscaping().create()
    private var http: HttpServer? = null
    var baseUrl: String? = null
        private set

    private val routes: Map<String, Handler> =
        memberRoutes + pointRoutes + storeRoutes + orderRoutes + contentRoutes

    /** Last verification code "sent" to this mobile (by any of the SMS calls), or null. */
    fun lastCode(mobile: String): String? = synchronized(state) { state.lastCodes[mobile] }

    /** Every path this server answers, relative to /app/. */
    val paths: Set<String> get() = routes.keys

    fun start(port: Int = 0): String {
        check(http == null) { "already started" }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/app/") { ex -> handle(ex) }
        server.createContext("/img/") { ex -> picture(ex) }
        server.start()
        http = server
        return "http://127.0.0.1:${server.address.port}".also { baseUrl = it }
    }

    fun stop() {
        http?.stop(0)
        http = null
        baseUrl = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.removePrefix("/app/")
            val route = routes[path]
            val (status, answer) = when {
                route == null -> 404 to mapOf("result" to "0404", "message" to "找不到 $path")
                ex.requestMethod != "POST" -> 405 to mapOf("result" to "0405", "message" to "僅接受 POST")
                else -> answer(ex, path, route)
            }
            val bytes = gson.toJson(answer).toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    /** Every picture name the seed holds (its "img" and "imgUrl" values). */
    private val pictures: Set<String> by lazy {
        fun names(e: com.google.gson.JsonElement): List<String> = when {
            e.isJsonArray -> e.asJsonArray.flatMap { names(it) }
            e.isJsonObject -> e.asJsonObject.entrySet().flatMap { (k, v) ->
                if ((k == "img" || k == "imgUrl") && v.isJsonPrimitive) listOf(v.asString) else names(v) }
            else -> emptyList()
        }
        names(state.seed.root).filter { it.isNotEmpty() }.toSet()
    }

    /** GET /img/NAME: a plain placeholder PNG (one solid colour per name) for each picture the seed names. */
    private fun picture(ex: HttpExchange) {
        try {
            val name = ex.requestURI.path.removePrefix("/img/")
            println("[member-server] GET /img/$name -> ${if (name in pictures) 200 else 404}")
            if (name !in pictures) {
                ex.sendResponseHeaders(404, -1)
                return
            }
            val image = java.awt.image.BufferedImage(160, 80, java.awt.image.BufferedImage.TYPE_INT_RGB)
            val rgb = 0x404040 or (name.hashCode() and 0xBFBFBF)
            for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, rgb)
            val bytes = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun answer(ex: HttpExchange, path: String, route: Handler): Pair<Int, Map<String, Any?>> {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = try {
            if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        } catch (e: Exception) {
            return 400 to mapOf("result" to "0400", "message" to "JSON 格式錯誤")
        }
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val token = auth.removePrefix("Bearer").trim()
        val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${http?.address?.port}"
        val out = try {
            synchronized(state) { route(Call(this, body, token, host)) }
        } catch (f: ApiFail) {
            linkedMapOf<String, Any?>("result" to f.result, "message" to f.message).apply { putAll(f.extra) }
        } catch (e: Exception) {
            e.printStackTrace()
            return 500 to mapOf("result" to "9999", "message" to (e.message ?: e.toString()))
        }
        println("[member-server] POST /app/$path -> ${out["result"]}")
        return 200 to out
    }

    companion object {
        /**
         * The token the forgot-password calls carry, as the app's VerifyUtil.mobileToToken makes
         * it: Base64 (standard alphabet, padded) of the mobile's UTF-8 bytes.
         */
        fun mobileToToken(mobile: String): String =
            Base64.getEncoder().encodeToString(mobile.toByteArray(Charsets.UTF_8))

        fun defaultSeedFile(): File = File(System.getProperty("server.seed") ?: "stubs/server/seed.json")
    }
}
