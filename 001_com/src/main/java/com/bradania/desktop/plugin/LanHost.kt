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
 * Serves the paired-device HTTP endpoints on the LAN and can advertise them over mDNS.
 *
 * A `call` is followed only when the sealed payload opens under the key of the paired device it
 * names.
 */
class LanHost(private val devices: PairedDevices = PairedDevices()) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var dns: JmDNS? = null
    private val inFlight = ConcurrentHashMap<String, AtomicInteger>()
    private val replays = ReplayGuard()

    @Volatile
    var address: InetAddress? = null
        private set

    val running: Boolean get() = server != null

    /**
     * The port actually bound, which is not necessarily the one asked for: when that one cannot be
     * taken the OS chooses. Returns -1 before anything is bound.
     */
    val boundPort: Int get() = server?.address?.port ?: -1

    /**
     * Binds [address] on [port], serves the endpoints and returns the bound port. When already
     * running, returns the current port instead.
     *
     * Always tries [port] first. A port that is held or outside the valid range falls back to
     * letting the OS choose, rather than failing to listen at all.
     */
    @Synchronized
    fun start(
        address: InetAddress = InetAddress.getLoopbackAddress(),
        port: Int = 0,
        announce: Boolean = false,
    ): Int {
        // A second start() leaves the running server untouched and ignores the new address, port
        // and announce arguments.
        server?.let { return it.address.port }

        val http = bind(address, port)
        val threads = AtomicInteger()
        val pool =
            Executors.newFixedThreadPool(THREADS) { work ->
                Thread(work, "bradania-lan-${threads.incrementAndGet()}").apply { isDaemon = true }
            }
        http.executor = pool

        http.createContext("/bradania/v1/capabilities") { exchange ->
            exchange.respond(200, capabilities())
        }
        http.createContext("/bradania/v1/pair") { exchange ->
            val body = exchange.readBody() ?: return@createContext
            val sealed =
                runCatching { Base64.getDecoder().decode(JSONObject(String(body)).getString("sealed")) }.getOrNull()
            // Too short to be sealed bytes is not a pairing attempt but a malformed one - said as such
            // rather than as the 403 reserved for a seal that simply does not open to an open window.
            if (sealed == null || sealed.size < 28) {
                exchange.respond(400, JSONObject())
            } else {
                val device = devices.complete(sealed)
                // A seal that does not complete a pairing gets 403 with an empty body. Only a
                // completed one gets the sealed acknowledgement.
                if (device == null) exchange.respond(403, JSONObject()) else exchange.respond(200, acknowledgement(device))
            }
        }
        // Code pairing: the phone drives both steps against the window this process holds.
        http.createContext("/bradania/v1/pair2") { exchange ->
            val body = exchange.readBody() ?: return@createContext
            val (status, reply) = codeStep(body)
            exchange.respond(status, reply)
        }
        http.createContext("/bradania/v1/call") { exchange ->
            val body = exchange.readBody() ?: return@createContext
            val reply = handleCall(body)
            // Every refusal from handleCall surfaces as 503 with an empty body. The reason stays
            // in the log only.
            if (reply == null) exchange.respond(503, JSONObject()) else exchange.respond(200, reply)
        }
        // The server is recorded only after it starts, so `running` turns true only once it is
        // accepting.
        http.start()

        server = http
        executor = pool
        this.address = address
        // Register last, once the listener is actually accepting: a phone must never find the host
        // before it can be reached.
        if (announce) {
            advertise(address, http.address.port)
        }
        Log.i(TAG, "LAN host on port ${http.address.port}")
        return http.address.port
    }

    /**
     * Attempts the saved port and falls back to one the OS picks when it cannot be taken.
     *
     * Caught as [Throwable], deliberately, so that any refusal of the saved port leads to the
     * fallback rather than to a failed start.
     */
    private fun bind(
        address: InetAddress,
        port: Int,
    ): HttpServer {
        // Port 0 means "let the OS choose", and so does anything outside 1..65535, instead of
        // letting the constructor reject it.
        if (port !in 1..65535) return HttpServer.create(InetSocketAddress(address, 0), 0)
        return try {
            HttpServer.create(InetSocketAddress(address, port), 0)
        } catch (_: Throwable) {
            // The saved port is taken; the host comes up on another one and reports that.
            Log.i(TAG, "port $port taken, listening on another")
            // The fallback binds the same address. The caller learns the real port from the return
            // value or [boundPort].
            HttpServer.create(InetSocketAddress(address, 0), 0)
        }
    }

    /** The sealed reply to a completed pairing: the device's id and the pairing version. */
    private fun acknowledgement(device: PairedDevices.Device): JSONObject {
        val ack = JSONObject().put("paired", device.id).put("v", 2)
        // The acknowledgement is sealed under the new device's own key, so only the paired phone
        // can read it.
        val sealed = Envelope.seal(device.key, ack.toString().toByteArray())
        return JSONObject().put("sealed", Base64.getEncoder().encodeToString(sealed))
    }

    /**
     * One step of code pairing, in plaintext. Step 1 answers the phone's share; step 2 completes
     * the pairing from the sealed device key.
     */
    private fun codeStep(body: ByteArray): Pair<Int, JSONObject> {
        val json = runCatching { JSONObject(String(body)) }.getOrNull() ?: return 400 to JSONObject()
        fun bytes(name: String) = runCatching { Base64.getDecoder().decode(json.getString(name)) }.getOrNull()
        // A turn with no nonce is not one: the halves are bound to it, so without it there is
        // nothing to answer under.
        val nonce = bytes("nonce")?.takeIf { it.size == 16 } ?: return 400 to JSONObject()
        // A missing or non-numeric "step" reads as 0 and falls to the 400 branch.
        return when (json.optInt("step")) {
            1 -> {
                val window = bytes("window") ?: return 400 to JSONObject()
                // "Ya" must be exactly 32 bytes. Any other length is treated as malformed, not as
                // a failed pairing.
                val ya = bytes("Ya")?.takeIf { it.size == 32 } ?: return 400 to JSONObject()
                val grant =
                    devices.startCode(window, nonce, ya) ?: return 403 to JSONObject()
                200 to
                    JSONObject()
                        .put("Yb", Base64.getEncoder().encodeToString(grant.share))
                        .put("confirm", Base64.getEncoder().encodeToString(grant.confirm))
            }
            2 -> {
                val confirm = bytes("confirm") ?: return 400 to JSONObject()
                // This is the same 28-byte floor the one-step pairing applies to its sealed bytes.
                val sealed = bytes("sealed")?.takeIf { it.size >= 28 } ?: return 400 to JSONObject()
                val device = devices.finishCode(nonce, confirm, sealed) ?: return 403 to JSONObject()
                Log.i(TAG, "paired a device by the code")
                200 to acknowledgement(device)
            }
            else -> 400 to JSONObject()
        }
    }

    /**
     * Returns null when the call was refused - the HTTP status says so, and the reason is
     * written as one line in the log.
     */
    private fun handleCall(body: ByteArray): JSONObject? {
        val arrival = runCatching { JSONObject(String(body)) }.getOrNull() ?: return refused("not_json")
        // The device is looked up before anything is decoded, so an unknown id costs no decoding
        // or opening work.
        val device = devices.device(arrival.optString("device")) ?: return refused("unknown_device")
        val sealed =
            runCatching { Base64.getDecoder().decode(arrival.optString("sealed")) }.getOrNull()
                ?: return refused("no_payload")
        // A payload that does not open under this device's key stops here. Nothing later runs on
        // unauthenticated bytes.
        val plain = Envelope.open(device.key, sealed) ?: return refused("not_opened")
        // A sealed packet opens at any time, so a captured one could be played back; each is
        // accepted only once.
        //
        // Checked after open() so that whoever does not hold the key cannot use this cache to ask
        // whether a given packet has been seen before.
        if (!replays.firstTime(device.id, sealed)) return refused("replay")

        // The plaintext is only parsed once it has passed the replay check, so a replayed packet
        // is never handled twice.
        val payload = runCatching { JSONObject(String(plain)) }.getOrNull() ?: return refused("not_json")
        // Refuse anything that claims a direction it is not: a reply dressed as a call must not reach
        // a service.
        if (payload.has("dir") && payload.optString("dir") != "call") return refused("direction")

        // Echoed back, so its shape is checked before use; an absent rid stays absent.
        val rid = payload.optString("rid").takeIf { it.isNotEmpty() && it.length <= MAX_RID_CHARS }

        // The version defaults to 1 when the payload gives none.
        val service =
            ServiceRegistry.service(payload.optString("service"), payload.optInt("version", 1))
                ?: return refused("no_service")

        // Counted down in `finally` — a service that throws must not leave its slot spent, or the
        // quota becomes a way to lock a device out of its own host.
        val slots = inFlight.computeIfAbsent(device.id) { AtomicInteger() }
        // The counter is incremented first and then compared, so two calls racing for the last
        // slot cannot both pass. The loser undoes its own increment before refusing.
        if (slots.incrementAndGet() > PER_DEVICE_CALLS) {
            slots.decrementAndGet()
            return refused("busy")
        }
        val result =
            try {
                // An absent "request" becomes an empty object, so a service always receives a
                // JSONObject. A service that throws yields null here and is refused as "failed".
                runCatching { service.handle(payload.optJSONObject("request") ?: JSONObject(), device) }.getOrNull()
            } finally {
                slots.decrementAndGet()
            } ?: return refused("failed")
        // A service error is reported as a refusal rather than sealed back as a reply.
        if (result.has("error")) return refused("service")
        // "rid" and "dir" are added only when a usable rid arrived. A call without one gets a
        // reply carrying neither.
        if (rid != null) result.put("rid", rid).put("dir", "reply")
        return JSONObject().put(
            "sealed",
            Base64.getEncoder().encodeToString(Envelope.seal(device.key, result.toString().toByteArray())),
        )
    }

    /**
     * This always returns null. The JSONObject? type only lets callers write `?: return
     * refused(...)`.
     */
    private fun refused(reason: String): JSONObject? {
        Log.i(TAG, "call not served: $reason")
        return null
    }

    private fun capabilities(): JSONObject {
        val capabilities = ServiceRegistry.capabilities()
        // pairVersion is added to the object ServiceRegistry returns, before any "pairing" entry.
        capabilities.put("pairVersion", 2)
        // While a pairing window shows its digits, the capabilities say so and carry the window's
        // nonce.
        devices.activeWindow()?.let { window ->
            if (window.digitsShown) {
                capabilities.put(
                    "pairing",
                    JSONObject()
                        .put("open", true)
                        .put("v", 2)
                        .put("nonce", Base64.getEncoder().encodeToString(window.nonce)),
                )
            }
        }
        return capabilities
    }

    private fun advertise(
        address: InetAddress,
        port: Int,
    ) {
        // JmDNS is told exactly which interface to announce on, so the record points at the
        // address the HTTP server is actually listening behind.
        try {
            // The registry is bound to the same address the HTTP server listens on.
            val registry = JmDNS.create(address, mdnsHostName())
            val info =
                ServiceInfo.create(
                    SERVICE_TYPE,
                    serviceName(),
                    port,
                    0,
                    0,
                    txtRecord(),
                )
            registry.registerService(info)
            // It is stored only when registration succeeded, so stop() has nothing to unregister
            // after a failed advertisement.
            dns = registry
        } catch (e: Throwable) {
            // A failed advertisement must never take the HTTP seam down with it.
            Log.w(TAG, "mDNS advertise failed: ${e::class.simpleName}")
        }
    }

    private fun HttpExchange.readBody(): ByteArray? {
        // Anything other than POST gets 405 here, and the handler returns without a body.
        if (requestMethod != "POST") {
            respond(405, JSONObject())
            return null
        }
        // Refused on the declared length alone, before anything is read.
        val declared = requestHeaders.getFirst("Content-Length")?.toLongOrNull()
        // A declared length that is absent or not a number falls through to the read-time check.
        if (declared != null && declared > MAX_BODY_BYTES) {
            respond(413, JSONObject())
            return null
        }
        val out = ByteArrayOutputStream()
        requestBody.use { input ->
            val chunk = ByteArray(16 * 1024)
            // A sender that does not declare its length is still held to the limit, on what
            // actually arrives.
            while (out.size() <= MAX_BODY_BYTES) {
                val read = input.read(chunk)
                if (read <= 0) break
                out.write(chunk, 0, read)
            }
        }
        // This catches the sender that declared no length, or a smaller one, and then sent more
        // than MAX_BODY_BYTES.
        if (out.size() > MAX_BODY_BYTES) {
            respond(413, JSONObject())
            return null
        }
        return out.toByteArray()
    }

    private fun HttpExchange.respond(
        status: Int,
        body: JSONObject,
    ) {
        val bytes = body.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        // The length is sent up front from the encoded bytes, so the response is never chunked.
        sendResponseHeaders(status, bytes.size.toLong())
        // Closing the body completes the exchange. Every handler path ends in exactly one
        // respond().
        responseBody.use { it.write(bytes) }
    }

    @Synchronized
    fun stop() {
        // Each mDNS step is wrapped on its own, so a failure there never keeps the HTTP server or
        // the pool from being stopped.
        runCatching { dns?.unregisterAllServices() }
        runCatching { dns?.close() }
        dns = null
        // stop(0) closes at once, without waiting for exchanges in progress.
        server?.stop(0)
        server = null
        // The pool is shut down after the server has stopped handing it exchanges. shutdownNow
        // interrupts any still running.
        executor?.shutdownNow()
        executor = null
        address = null
    }

    companion object {
        const val TAG = "BradaniaTranslate"
        const val THREADS = 16

        // A quota against one paired device monopolising the host, not a security boundary — see
        // handleCall on why replay is the attack that actually matters.
        const val PER_DEVICE_CALLS = 3

        // Largest request body accepted: 1 MiB.
        const val MAX_BODY_BYTES = 1L shl 20

        // Bound how long one request may take and how many connections are held, so a stalled
        // peer cannot tie the server up.
        const val MAX_REQUEST_SECONDS = 15
        const val MAX_CONNECTIONS = 64

        // System properties read by the JDK HTTP server.
        fun configureHttpServer() {
            System.setProperty("sun.net.httpserver.maxReqTime", MAX_REQUEST_SECONDS.toString())
            System.setProperty("jdk.httpserver.maxConnections", MAX_CONNECTIONS.toString())
        }

        // Longest request id that is echoed back.
        private const val MAX_RID_CHARS = 64

        const val SERVICE_TYPE = "_bradania-translate._tcp.local."
        private const val NAME_BYTES = 63

        // Resolved once; used by the service name, the mDNS host name and the label.
        private val computerName by lazy {
            // A blank host name counts as none and falls back to the Linux hostname.
            runCatching { InetAddress.getLocalHost().hostName }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: linuxHostName()
        }

        /**
         * Where `getLocalHost()` yields nothing: on Linux, the kernel's own hostname, which does not
         * depend on `/etc/hosts`.
         */
        private fun linuxHostName(): String? {
            // On other systems the name stays null, and the callers substitute "PC" or "this PC".
            if (DesktopPlatform.os != DesktopPlatform.Os.LINUX) return null
            return runCatching { File("/proc/sys/kernel/hostname").readText().trim() }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
        }

        /** This computer's name for display, or "PC" when it cannot be read. */
        fun computerLabel(): String = computerName ?: "PC"

        /** The mDNS instance name this host announces. */
        fun serviceName(): String = serviceName(computerName, "mendeley")

        /**
         * The instance name for [computer], with a suffix for the Zotero edition, cut to fit one
         * DNS label.
         */
        internal fun serviceName(
            computer: String?,
            edition: String,
        ): String {
            val suffix = if (edition == "zotero") " (Zotero)" else ""
            val host = computer ?: "this PC"
            // Truncated on bytes, not characters: a DNS label holds 63 bytes.
            return utf8Prefix("Bradania on $host", NAME_BYTES - suffix.toByteArray().size) + suffix
        }

        /** The TXT record announced with the service: protocol version, edition and pairing version. */
        internal fun txtRecord(): Map<String, String> =
            mapOf(
                "v" to "1",
                "ed" to "mendeley",
                "pair" to "2",
            )

        /** The longest prefix of [text] within [bytes] UTF-8 bytes, cut on whole code points only. */
        internal fun utf8Prefix(
            text: String,
            bytes: Int,
        ): String {
            if (text.toByteArray().size <= bytes) return text
            var used = 0
            var index = 0
            val out = StringBuilder()
            while (index < text.length) {
                val point = text.codePointAt(index)
                // This is the UTF-8 width of this single code point, for example 1 for "a", 2 for
                // "é" and 4 for an emoji. A surrogate pair is measured as one code point.
                val size = String(Character.toChars(point)).toByteArray().size
                if (used + size > bytes) break
                out.appendCodePoint(point)
                used += size
                index += Character.charCount(point)
            }
            // Trailing spaces left by the cut are dropped, so the suffix never follows a dangling
            // space.
            return out.toString().trimEnd()
        }

        /**
         * The name this machine answers to on the LAN: the computer name reduced to ASCII letters,
         * digits and hyphens within one DNS label, so a name with spaces or punctuation still makes
         * a valid host name. The service name keeps the real one.
         */
        internal fun mdnsHostName(computer: String? = computerName): String =
            computer.orEmpty()
                .map { if (it.isLetterOrDigit() && it.code < 128) it else '-' }
                .joinToString("")
                .trim('-')
                .take(NAME_BYTES)
                .ifEmpty { "bradania" }
    }
}
