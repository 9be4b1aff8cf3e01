/*
 * Binds one HTTP server to loopback, and with TLS material a second HTTPS server, and routes every
 * request by path prefix to the matching handler object; both servers share one daemon thread
 * pool. Each exchange is wrapped in a Call, which decodes the path and query once, reads the body
 * lazily and records the status of the answer it sends. A handler either answers through Call or
 * throws a Refusal, whose status, body and headers become the reply. Any other error becomes a
 * 500, and every exchange is logged and closed in all cases. properties lists the system
 * properties that point the app at a given base, and shared keeps one started instance per JVM.
 * Clock hands out strictly rising millisecond instants, and parseInstant reads ISO instants,
 * offset date-times or plain dates.
 */
package com.bradania.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-ins for the outside servers the app talks to, all on one loopback port:
 *
 * - `/mendeley/…` the Mendeley API (and its `/oauth/authorize` page), `/api/mendeley/token` the
 *   app's token exchange, `/mendeley-storage/…` where Mendeley files are fetched from
 *   ([MendeleyStandIn]);
 * - `/zotero/…` the Zotero web API v3, `/zotero-web/oauth/authorize` the consent page,
 *   `/api/zotero/…` the app's OAuth token proxy, `/zotero-storage/…` the file storage
 *   ([ZoteroStandIn]);
 * - `/api/entitlement…`, `/api/upgrade-checkout`, `/api/account…`, `/api/family/…`, `/checkout/…`
 *   the app's own account, entitlement and family servers, answering as an account that bought
 *   nothing ([BillingStandIn]);
 * - `/updates/…`, `/downloads/…`, `/catalog/…` files as given (update feed and artifacts, family
 *   catalogue), `/inbox/api/diagnostics` the diagnostics inbox, `/api/doorbell` the doorbell
 *   ([SiteStandIn]);
 * - `/rcsbsearch/…`, `/rest/v1/core/entry/…` (RCSB) and `/rest/pug/compound/name/…` (PubChem)
 *   ([StructureStandIn]);
 * - `/crossref/works…` (Crossref) and `/arxiv/api/query` (arXiv), the open paper look-ups
 *   ([PaperLookupStandIn]).
 *
 * Everything is kept in memory and is gone when the program stops. Only loopback is bound.
 * `main` starts it by hand; tests call [start] (port 0 picks a free port) and [properties].
 * Given [StandInTls], the same stand-ins also answer over https on a second port ([httpsBase]).
 */
class StandIns private constructor(
    private val server: HttpServer,
    private val pool: ExecutorService,
    private val secure: HttpsServer?,
) : AutoCloseable {
    val port: Int get() = server.address.port

    /** Where the stand-ins answer, e.g. `http://127.0.0.1:8790`. */
    val base: String get() = "http://127.0.0.1:$port"

    /** Where they answer over https, e.g. `https://127.0.0.1:8791`; null without TLS. */
    val httpsBase: String? get() = secure?.let { "https://127.0.0.1:${it.address.port}" }

    val mendeley = MendeleyStandIn()
    val zotero = ZoteroStandIn()
    val billing = BillingStandIn(mendeley)
    val site = SiteStandIn()
    val structures = StructureStandIn()
    val lookups = PaperLookupStandIn()

    /** One line per request goes here; silent unless set (main prints). */
    @Volatile var log: (String) -> Unit = {}

    /** The system properties that point the app at these stand-ins at [base] (see README). */
    fun properties(base: String = this.base): Map<String, String> = linkedMapOf(
        "bradania.mendeley.api" to "$base/mendeley",
        "bradania.middleware.base" to base,
        "bradania.billing.base" to base,
        "bradania.zotero.api" to "$base/zotero",
        "bradania.zotero.web" to "$base/zotero-web",
        "bradania.zotero.proxy" to base,
        "bradania.update.feed" to "$base/updates",
        "bradania.update.base" to "$base/downloads",
        "bradania.catalog.base" to "$base/catalog",
        "bradania.diagnostics.base" to "$base/inbox",
        "bradania.rcsb.search" to base,
        "bradania.rcsb.data" to base,
        "bradania.pubchem" to base,
        "bradania.crossref" to "$base/crossref",
        "bradania.arxiv" to "$base/arxiv",
    )

    /** Sets [properties] in this JVM, for a test that runs the app's classes in-process. */
    fun applyProperties() = properties().forEach { (name, value) -> System.setProperty(name, value) }

    override fun close() {
        server.stop(0)
        secure?.stop(0)
        pool.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val call = Call(exchange)
        try {
            val path = call.path
            when {
                under(path, "/mendeley") -> mendeley.api(call, path.removePrefix("/mendeley"))
                under(path, "/mendeley-storage") -> mendeley.storage(call, path.removePrefix("/mendeley-storage"))
                path == "/api/mendeley/token" -> mendeley.token(call)
                under(path, "/zotero") -> zotero.api(call, path.removePrefix("/zotero"))
                under(path, "/zotero-web") -> zotero.web(call, path.removePrefix("/zotero-web"))
                under(path, "/zotero-storage") -> zotero.storage(call, path.removePrefix("/zotero-storage"))
                under(path, "/api/zotero") -> zotero.proxy(call, path.removePrefix("/api/zotero"))
                under(path, "/api/entitlement") || path == "/api/upgrade-checkout" ||
                    under(path, "/api/account") || under(path, "/api/family") || under(path, "/checkout") ->
                    billing.handle(call, path)
                under(path, "/updates") || under(path, "/downloads") || under(path, "/catalog") -> site.files(call)
                path == "/inbox/api/diagnostics" -> site.inbox(call)
                path == "/api/doorbell" -> site.doorbell(call)
                path == "/rcsbsearch/v2/query" -> structures.search(call)
                under(path, "/rest/v1/core/entry") -> structures.entry(call, path.substringAfterLast('/'))
                under(path, "/rest/pug/compound/name") -> structures.compound(call, path.removePrefix("/rest/pug/compound/name/"))
                under(path, "/crossref") -> lookups.crossref(call, path.removePrefix("/crossref"))
                under(path, "/arxiv") -> lookups.arxiv(call, path.removePrefix("/arxiv"))
                under(path, "/models") -> ModelFilesStandIn.serve(call, path.removePrefix("/models"))
                path == "/" -> call.text(200, "text/plain; charset=utf-8", index(call.origin).toByteArray())
                else -> call.text(404, "text/plain; charset=utf-8", "no stand-in at $path\n".toByteArray())
            }
        } catch (refusal: Refusal) {
            call.text(refusal.status, refusal.contentType, refusal.body.toByteArray(), refusal.headers)
        } catch (error: Throwable) {
            runCatching {
                call.text(500, "text/plain; charset=utf-8", "stand-in fault: ${error}\n".toByteArray())
            }
        } finally {
            log("${call.method} ${exchange.requestURI} -> ${call.status}")
            exchange.close()
        }
    }

    private fun under(path: String, prefix: String) = path == prefix || path.startsWith("$prefix/")

    private fun index(origin: String): String = buildString {
        appendLine("Bradania stand-in servers (in memory, loopback only)")
        for ((name, value) in properties(origin)) appendLine("-D$name=$value")
        appendLine("Zotero stand-in key: ${zotero.apiKey} (user ${ZoteroStandIn.USER_ID})")
    }

    companion object {
        const val DEFAULT_PORT = 8790

        @Volatile private var shared: StandIns? = null

        /**
         * One set of stand-ins per JVM, started on a free port with [applyProperties] done, for
         * tests: the app reads some addresses once (BillingStore's clients), so every test class
         * of a run shares these.
         */
        @Synchronized
        fun shared(): StandIns = shared ?: start().also { it.applyProperties(); shared = it }

        /** Starts every stand-in on 127.0.0.1:[port] (0 picks a free port), and over https on [httpsPort] with [tls]. */
        fun start(port: Int = 0, tls: StandInTls? = null, httpsPort: Int = 0): StandIns {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
            server.executor = pool
            val secure = tls?.let {
                HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0).apply {
                    httpsConfigurator = HttpsConfigurator(it.ensure().serverContext())
                    executor = pool
                }
            }
            val standIns = StandIns(server, pool, secure)
            for (each in listOfNotNull(server, secure)) {
                each.createContext("/") { standIns.handle(it) }
                each.start()
            }
            return standIns
        }
    }
}

/**
 * Starts the stand-ins on the port given as first argument (or -Dbradania.stubs.port, or 8790), and
 * over https on the next port with a self-signed certificate kept in -Dbradania.stubs.tls (or
 * `<tmp>/bradania-stand-ins-tls`), and keeps them running.
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull()
        ?: System.getProperty("bradania.stubs.port")?.toIntOrNull()
        ?: StandIns.DEFAULT_PORT
    val tls = StandInTls(java.io.File(System.getProperty("bradania.stubs.tls") ?: (System.getProperty("java.io.tmpdir") + "/bradania-stand-ins-tls")))
    val standIns = StandIns.start(port, tls, port + 1)
    standIns.log = { println(it) }
    standIns.billing.mail = { email, code -> println("sign-in code for $email: $code") }
    System.getProperty("bradania.stubs.files")?.let { java.io.File(it) }?.takeIf { it.isDirectory }?.let { folder ->
        standIns.site.publishFolder(folder)
        java.io.File(folder, "structures.json").takeIf { it.isFile }?.let { standIns.structures.load(it) }
        listOf("works.json", "arxiv.json").map { java.io.File(folder, it) }.filter { it.isFile }.forEach { standIns.lookups.load(it) }
        java.io.File(folder, "mendeley-catalog.json").takeIf { it.isFile }?.let { standIns.mendeley.loadCatalog(it) }
    }
    println("Stand-in servers on ${standIns.base} and ${standIns.httpsBase}. Start the app with:")
    println(standIns.properties().entries.joinToString(" ") { "-D${it.key}=${it.value}" })
    println("or, over https:")
    println((standIns.properties(standIns.httpsBase!!) + tls.trustProperties()).entries.joinToString(" ") { "-D${it.key}=${it.value}" })
    println("Zotero stand-in key: ${standIns.zotero.apiKey} (user ${ZoteroStandIn.USER_ID})")
    Thread.currentThread().join()
}

/** An answer thrown out of a handler: status, body and its type. */
class Refusal(
    val status: Int,
    val body: String,
    val contentType: String = "text/plain; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
) : Exception(body) {
    companion object {
        fun json(status: Int, body: JSONObject, headers: Map<String, String> = emptyMap()) =
            Refusal(status, body.toString(), "application/json", headers)
    }
}

/** One request and the ways to answer it. */
class Call(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.rawPath.let { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
    val rawQuery: String? = exchange.requestURI.rawQuery

    /** Every query parameter, in order, decoded. */
    val params: List<Pair<String, String>> = formPairs(rawQuery.orEmpty())

    var status: Int = 0
        private set

    fun param(name: String): String? = params.firstOrNull { it.first == name }?.second

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    val body: ByteArray by lazy { exchange.requestBody.readAllBytes() }

    val bodyText: String get() = String(body, Charsets.UTF_8)

    /** The request body as a form (`a=1&b=2`). */
    val form: Map<String, String> by lazy { formPairs(bodyText).toMap() }

    /** The JSON object of the body, or a 400. */
    fun jsonObject(): JSONObject = runCatching { JSONObject(bodyText) }.getOrElse {
        throw Refusal(400, "body is not a JSON object\n")
    }

    fun jsonArray(): JSONArray = runCatching { JSONArray(bodyText) }.getOrElse {
        throw Refusal(400, "body is not a JSON array\n")
    }

    /** The bearer of the Authorization header, if any. */
    val bearer: String?
        get() = header("Authorization")?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()?.ifEmpty { null }

    /** `http://host:port` (or `https://…`) as the caller reached us, for links and redirects. */
    val origin: String get() = (if (exchange is HttpsExchange) "https://" else "http://") +
        (header("Host") ?: "127.0.0.1:${exchange.localAddress.port}")

    /** This request's URL with [name] set to [value] (other parameters kept). */
    fun withParam(name: String, value: String): String {
        val kept = params.filter { it.first != name } + (name to value)
        return origin + exchange.requestURI.rawPath + "?" + kept.joinToString("&") { (k, v) -> enc(k) + "=" + enc(v) }
    }

    /**
     * A sign-in page for [service]: a form asking whom to sign in as (field `user`, the first
     * account's name filled in) that comes back to this address with the other parameters kept.
     */
    fun signInForm(service: String, firstUser: String) {
        fun esc(s: String) = s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
        val hidden = params.filter { it.first != "user" }
            .joinToString("") { (k, v) -> "<input type=\"hidden\" name=\"${esc(k)}\" value=\"${esc(v)}\">" }
        val page = "<!doctype html><title>$service stand-in sign-in</title><form method=\"get\" action=\"${esc(exchange.requestURI.rawPath)}\">" +
            "$hidden<label>Sign in as <input name=\"user\" value=\"${esc(firstUser)}\"></label> <button>Sign in</button></form>\n"
        text(200, "text/html; charset=utf-8", page.toByteArray())
    }

    fun json(status: Int, body: Any, headers: Map<String, String> = emptyMap(), contentType: String = "application/json") =
        text(status, contentType, body.toString().toByteArray(), headers)

    fun empty(status: Int, headers: Map<String, String> = emptyMap()) {
        headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        this.status = status
        exchange.sendResponseHeaders(status, -1)
    }

    fun redirect(status: Int, location: String) = empty(status, mapOf("Location" to location))

    fun text(status: Int, contentType: String, bytes: ByteArray, headers: Map<String, String> = emptyMap()) {
        exchange.responseHeaders.set("Content-Type", contentType)
        headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        this.status = status
        if (status == 204 || status == 304 || method == "HEAD") {
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    companion object {
        fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

        fun formPairs(text: String): List<Pair<String, String>> =
            text.split('&').filter { it.isNotEmpty() }.map { pair ->
                val eq = pair.indexOf('=')
                val name = if (eq < 0) pair else pair.substring(0, eq)
                val value = if (eq < 0) "" else pair.substring(eq + 1)
                dec(name) to dec(value)
            }

        private fun dec(s: String) = runCatching { URLDecoder.decode(s, Charsets.UTF_8) }.getOrDefault(s)
    }
}

/** A clock that never hands out the same millisecond twice, so "modified since" is exact. */
class Clock {
    private var last = Instant.EPOCH

    @Synchronized
    fun now(): Instant {
        var t = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        if (!t.isAfter(last)) t = last.plusMillis(1)
        last = t
        return t
    }
}

/** Parses an ISO-8601 instant (or a date) leniently; null when it is none. */
fun parseInstant(text: String?): Instant? {
    if (text.isNullOrBlank()) return null
    return runCatching { Instant.parse(text.trim()) }.getOrNull()
        ?: runCatching { java.time.OffsetDateTime.parse(text.trim()).toInstant() }.getOrNull()
        ?: runCatching { java.time.LocalDate.parse(text.trim()).atStartOfDay(java.time.ZoneOffset.UTC).toInstant() }.getOrNull()
}
