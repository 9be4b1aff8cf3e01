package com.bradania.desktop.plugin

import android.util.Log
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.translation.Envelope
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import org.json.JSONObject

/**
 * The LAN listener + mDNS advertisement. Serves the `bradania/v1` HTTP
 * surface and nothing else.
 */
class LanHost(private val devices: PairedDevices = PairedDevices()) {

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var dns: JmDNS? = null
    private val inFlight = ConcurrentHashMap<String, AtomicInteger>()
    private val replays = ReplayGuard()

    /** The port the server actually bound, or -1 when stopped. */
    val boundPort: Int get() = server?.address?.port ?: -1
    val running: Boolean get() = server != null

    /** The address the server is serving on, or null when stopped. */
    @Volatile
    var address: InetAddress? = null
        private set

    @Synchronized
    fun start(
        address: InetAddress = InetAddress.getLoopbackAddress(),
        port: Int = 0,
        announce: Boolean = false,
    ): Int {
        // A second start is a no-op that reports the port already bound, so calling it twice never
        // leaks a pool or a listener.
        val existing = server
        if (existing != null) return existing.address.port

        // Bind before starting any threads — a bad address or a taken port has
        // to surface here, with nothing left to tear down.
        val http = bind(address, port)

        val workers = AtomicInteger()
        // The threads are daemons, so an unstopped host does not keep the JVM alive.
        val pool = Executors.newFixedThreadPool(THREADS) { runnable ->
            Thread(runnable, "bradania-lan-${workers.incrementAndGet()}").apply { isDaemon = true }
        }
        http.executor = pool

        http.createContext("/bradania/v1/capabilities") { exchange ->
            respond(exchange, 200, capabilities())
        }
        http.createContext("/bradania/v1/pair") { exchange ->
            val body = readBody(exchange) ?: return@createContext
            val sealedIn = runCatching {
                JSONObject(String(body, Charsets.UTF_8)).getString("sealed")
                    .let(Base64.getDecoder()::decode)
            }.getOrNull()

            // 28 bytes is the shortest sealed proof accepted here. Anything shorter, or any body
            // that is not JSON or Base64, gets 400 before the device store is consulted.
            if (sealedIn == null || sealedIn.size < 28) {
                // Malformed proof.
                respond(exchange, 400, JSONObject())
                return@createContext
            }

            val device = devices.complete(sealedIn)
            if (device == null) {
                // Every non-success is this same status. There is no "wrong
                // PIN versus closed window".
                respond(exchange, 403, JSONObject())
            } else {
                // The reply is sealed with the newly paired device's key, so only the peer that
                // proved the PIN can read its new id.
                val reply = Envelope.seal(device.key, JSONObject().put("paired", device.id).toString().toByteArray())
                respond(exchange, 200, JSONObject().put("sealed", Base64.getEncoder().encodeToString(reply)))
            }
        }
        http.createContext("/bradania/v1/call") { exchange ->
            val body = readBody(exchange) ?: return@createContext
            val reply = handleCall(body)
            // Every failure is this same status: there is no distinguishable
            // "not paired" versus "service unknown" for an observer to read.
            if (reply == null) respond(exchange, 503, JSONObject()) else respond(exchange, 200, reply)
        }
        // The server starts before the fields are published. If start throws, the fields stay null
        // and the instance still reads as stopped.
        http.start()

        server = http
        this.executor = pool
        this.address = address
        // The announce uses the port actually bound, which may be ephemeral when the preferred one
        // was taken.
        if (announce) advertise(address, http.address.port)
        Log.i(TAG, "LAN host on port ${http.address.port}")
        return http.address.port
    }

    /**
     * Bind, preferring [port] and falling back to an ephemeral one if
     * it is taken. Only the first bind is caught.
     */
    private fun bind(address: InetAddress, port: Int): HttpServer {
        // Port 0 and out-of-range values skip the preferred attempt and go straight to an
        // ephemeral bind.
        if (port in 1..65535) {
            runCatching { return HttpServer.create(InetSocketAddress(address, port), 0) }
                .onFailure { Log.i(TAG, "port $port taken, listening on another") }
        }
        // A failure here is not caught and propagates out of start.
        return HttpServer.create(InetSocketAddress(address, 0), 0)
    }

    /** A sealed call in, a sealed reply out — or null for "unknown failure". */
    private fun handleCall(body: ByteArray): JSONObject? {
        val outer = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrNull()
            ?: return refused("not_json")

        val device = devices.device(outer.optString("device"))
            ?: return refused("unknown_device")

        val sealed = runCatching { Base64.getDecoder().decode(outer.optString("sealed")) }.getOrNull()
            ?: return refused("no_payload")

        val plain = Envelope.open(device.key, sealed)
            ?: return refused("not_opened")
        // The replay check comes after the envelope opens, so unsealed junk never fills the guard.
        // It also comes before parsing, so a replayed valid call is refused even when its content
        // is bad.
        if (!replays.firstTime(device.id, sealed)) return refused("replay")

        val call = runCatching { JSONObject(String(plain, Charsets.UTF_8)) }.getOrNull()
            ?: return refused("not_json")
        val service = ServiceRegistry.service(call.optString("service"), call.optInt("version", 1))
            ?: return refused("no_service")

        // Each device gets one counter. The increment is undone on the busy path and in the
        // finally block, so the count returns to zero whether the service throws or not.
        val gauge = inFlight.computeIfAbsent(device.id) { AtomicInteger() }
        // With PER_DEVICE_CALLS = 3, the fourth call that overlaps the others sees 4, backs out
        // and is refused. The other 13 threads stay free for other devices.
        if (gauge.incrementAndGet() > PER_DEVICE_CALLS) {
            gauge.decrementAndGet()
            return refused("busy")
        }
        val result = try {
            runCatching { service.handle(call.optJSONObject("request") ?: JSONObject(), device) }.getOrNull()
        } finally {
            gauge.decrementAndGet()
        }
        // Both a thrown exception and a null answer from the service end up here.
        if (result == null) return refused("failed")
        // A service that answers with an error is refused like any other
        // failure, rather than leaking the error code.
        if (result.has("error")) return refused("service")

        val reply = Envelope.seal(device.key, result.toString().toByteArray())
        return JSONObject().put("sealed", Base64.getEncoder().encodeToString(reply))
    }

    private fun refused(reason: String): JSONObject? {
        Log.i(TAG, "call not served: $reason")
        return null
    }

    /**
     * Everything on this surface is readable in the clear.
     *
     * `pin` is NOT in here — it is a cleartext endpoint, so anything placed in
     * `capabilities` is readable by every process on the network.
     */
    private fun capabilities(): JSONObject {
        val body = ServiceRegistry.capabilities()
        val window = devices.activeWindow()
        // The salt is published only while the window is open and its digits are on screen.
        // Outside that, capabilities carry no pairing block at all.
        if (window != null && window.digitsShown) {
            body.put("pairing", JSONObject().put("open", true).put("salt", Base64.getEncoder().encodeToString(window.salt)))
        }
        return body
    }

    /** Advertises the service. Best-effort: a failed announce only means the caller must type the address. */
    private fun advertise(address: InetAddress, port: Int) {
        runCatching {
            val responder = JmDNS.create(address, mdnsHostName())
            // TXT records carry no secrets and no device names.
            val info = ServiceInfo.create(
                SERVICE_TYPE, serviceName(), port, 0, 0, txtRecord(),
            )
            responder.registerService(info)
            dns = responder
        }.onFailure { Log.w(TAG, "mDNS advertise failed: ${it::class.simpleName}") }
    }

    private fun readBody(exchange: HttpExchange): ByteArray? {
        if (exchange.requestMethod != "POST") {
            respond(exchange, 405, JSONObject())
            return null
        }
        // A declared length over the limit is refused before any body is read. A missing or
        // unparseable header falls through to the bounded read.
        val declared = exchange.requestHeaders.getFirst("Content-Length")?.toLongOrNull()
        if (declared != null && declared > MAX_BODY_BYTES) {
            respond(exchange, 413, JSONObject())
            return null
        }
        // Bounded even when Content-Length lies or is absent.
        val body = ByteArrayOutputStream()
        val chunk = ByteArray(16 * 1024)
        exchange.requestBody.use { input ->
            while (body.size() <= MAX_BODY_BYTES) {
                val read = input.read(chunk)
                if (read <= 0) break
                body.write(chunk, 0, read)
            }
        }
        if (body.size() > MAX_BODY_BYTES) {
            respond(exchange, 413, JSONObject())
            return null
        }
        return body.toByteArray()
    }

    private fun respond(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    fun stop() {
        // Each step of the mDNS teardown is guarded separately, so a failed unregister still
        // closes the responder.
        runCatching { dns?.unregisterAllServices() }
        runCatching { dns?.close() }
        dns = null
        // The server is stopped before the pool is shut down, so no new exchange is handed to a
        // dying executor.
        server?.stop(0)
        server = null
        executor?.shutdownNow()
        executor = null
        address = null
    }

    companion object {
        const val TAG = "BradaniaTranslate"
        const val SERVICE_TYPE = "_bradania-translate._tcp.local."

        /** Largest request this surface will read. */
        const val MAX_BODY_BYTES = 1L * 1024 * 1024

        /** Size of the request-handling thread pool. */
        const val THREADS = 16

        /**
         * One device cannot tie up the pool serving another. Exceeding this is
         * indistinguishable from any other refused call.
         */
        const val PER_DEVICE_CALLS = 3

        /** Enforced by the HTTP server itself, so a slow body cannot hold a connection open. */
        const val MAX_REQUEST_SECONDS = 15

        /** Enforced by the HTTP server itself. */
        const val MAX_CONNECTIONS = 64

        /** Longest DNS label, in bytes. */
        private const val NAME_BYTES = 63

        /**
         * The server's limits are read from system properties rather than its
         * constructor, so this has to run before a server is created.
         */
        fun configureHttpServer() {
            // These properties are read when the server class initialises, so setting them after a
            // server already exists has no effect.
            System.setProperty("sun.net.httpserver.maxReqTime", MAX_REQUEST_SECONDS.toString())
            System.setProperty("jdk.httpserver.maxConnections", MAX_CONNECTIONS.toString())
        }

        /**
         * The machine's name, read once. A blank `InetAddress.hostName` is
         * rejected and the Linux fallback used instead.
         */
        private val computerName: String? by lazy {
            runCatching { InetAddress.getLocalHost().hostName }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: linuxHostName()
        }

        /**
         * The kernel's host name on Linux; null on other systems or when it
         * cannot be read.
         */
        private fun linuxHostName(): String? {
            if (DesktopPlatform.os != DesktopPlatform.Os.LINUX) return null
            return runCatching { File("/proc/sys/kernel/hostname").readText().trim() }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
        }

        /**
         * Never blank: the screen titles itself with this, and an empty title
         * reads as a defect even on a machine with no resolvable name.
         */
        fun computerLabel(): String = computerName ?: "PC"

        /** The per-computer service name, or a generic title if there is no name to give. */
        fun serviceName(): String = serviceName(computerName, "mendeley")

        /**
         * 63 bytes is an RFC 1035 label — counted once the title has `" (Zotero)"`
         * on the end — and must not split a codepoint.
         */
        internal fun serviceName(computer: String?, edition: String): String {
            val suffix = if (edition == "zotero") " (Zotero)" else ""
            val base = "Bradania on ${computer ?: "this PC"}"
            // The suffix's byte size is taken off the budget first, so the trimmed base plus "
            // (Zotero)" stays at or under 63. For example, 63 - 9 leaves 54 bytes for the base.
            val room = NAME_BYTES - suffix.toByteArray(Charsets.UTF_8).size
            return utf8Prefix(base, room) + suffix
        }

        /** TXT records carry no secrets and no device names. */
        internal fun txtRecord(): Map<String, String> = mapOf(
            "v" to "1",
            "ed" to "mendeley",
        )

        /**
         * The longest leading substring at most `bytes` long in UTF-8, without
         * splitting a codepoint, with trailing whitespace trimmed.
         */
        internal fun utf8Prefix(text: String, bytes: Int): String {
            if (text.toByteArray(Charsets.UTF_8).size <= bytes) return text
            var length = 0
            var index = 0
            while (index < text.length) {
                val codepoint = text.codePointAt(index)
                // The width is measured in UTF-8 bytes, not chars. For example, "é" counts 2 and a
                // surrogate-pair emoji counts 4, so the cut always falls on a codepoint boundary.
                val width = String(Character.toChars(codepoint)).toByteArray(Charsets.UTF_8).size
                if (length + width > bytes) break
                length += width
                index += Character.charCount(codepoint)
            }
            // Trailing whitespace is trimmed after the cut, so "Bradania on My PC" cut right after
            // "My " does not leave a space before the suffix.
            return text.substring(0, index).trimEnd()
        }

        /** A DNS label: at most 63 characters, [A-Za-z0-9-] with no leading/trailing hyphen. */
        internal fun mdnsHostName(computer: String? = computerName): String {
            // Every character that is not an ASCII letter or digit becomes a hyphen, so "Anna's
            // Mac" gives "Anna-s-Mac". Trimming happens before the cut to 63, so a hyphen can
            // still end the label after the cut.
            val label = (computer ?: "")
                .map { if (it.isLetterOrDigit() && it.code < 128) it else '-' }
                .joinToString("")
                .trim('-')
                .take(NAME_BYTES)
            // Falls back to "bradania" when the name is null or maps to nothing but hyphens,
            // because JmDNS needs a non-empty host label.
            return label.ifEmpty { "bradania" }
        }
    }
}
