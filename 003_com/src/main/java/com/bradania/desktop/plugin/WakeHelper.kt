package com.bradania.desktop.plugin

import android.content.PreferenceSealer
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.SealedPreferences
import com.bradania.mendeley.translation.CodePairing
import com.bradania.mendeley.translation.Doorbell
import com.bradania.mendeley.translation.Envelope
import com.bradania.mendeley.translation.TranslationHostProtocol
import com.bradania.mendeley.translation.WakeOnLan
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.jmdns.JmDNS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Watches the paired desktop's doorbell rooms and wakes the PC with magic packets when a
 * ring stays unanswered. The pairing is kept sealed in [file].
 */
class WakeHelper(
    private val file: File = File(
        DesktopPlatform.dataDir, "plugin/wake-helper.json",
    ),
    private val sealer: PreferenceSealer = SealedPreferences,
    private val endpoint: String = Doorbell.ENDPOINT,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val wake: suspend (Card) -> Unit = ::sendMagicPackets,
    private val http: OkHttpClient = defaultHttp,
) {
    /** The paired desktop, or null while unpaired. */
    var saved: Saved? by mutableStateOf(load())
        private set

    val paired: Boolean get() = saved != null

    val running: Boolean get() = loop?.isActive == true

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    /** Per room, the unanswered ring id and when it was first seen; kept in memory only. */
    private val unanswered = HashMap<String, Pair<String, Long>>()

    /** Per room, the ring id that already caused a wake, so each ring wakes at most once. */
    private val woken = HashMap<String, String>()

    /** Runs [watchOnce] every [POLL_INTERVAL_MS] until stopped. */
    @Synchronized
    fun start() {
        // Guarded so a second start() while running does not launch a second loop.
        if (loop?.isActive == true) return
        loop = scope.launch {
            while (isActive) {
                try {
                    watchOnce()
                } catch (e: Throwable) {
                    // Only the exception class is logged.
                    if (e is CancellationException) throw e
                    Log.w(TAG, "wake watch failed: ${e::class.simpleName}")
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    @Synchronized
    fun stop() {
        // Cancelling leaves the scope alive, so start() can launch a new loop later.
        loop?.cancel()
        loop = null
    }

    /** Pairs with a discovered desktop using [code] and stores it together with its card. */
    suspend fun pair(found: Found, code: String, name: String): Paired =
        withContext(Dispatchers.IO) {
            // A null target stores nothing: it is a wrong code only when the desktop's
            // confirmation did not match, and any other failed step counts as a network failure.
            var wrongCode = false
            val target = pairTarget(found, code, name) { wrongCode = true }
                ?: return@withContext if (wrongCode) Paired.CODE else Paired.NETWORK
            // Pairing succeeds only once the card is also fetched; a reachable host with a bad
            // reply counts as a network failure.
            val card = callHome(target)?.let(Card::of)
                ?: return@withContext Paired.NETWORK
            store(Saved(target, card))
            Paired.OK
        }

    /** Re-reads the paired desktop's card; true when a new one was stored. */
    suspend fun refreshCard(): Boolean = withContext(Dispatchers.IO) {
        val have = saved ?: return@withContext false
        val card = callHome(have.target)?.let(Card::of) ?: return@withContext false
        // Nothing is stored when the pairing was forgotten while the card was fetched.
        synchronized(this@WakeHelper) { if (saved == null) return@withContext false; store(have.copy(card = card)) }
        true
    }

    @Synchronized
    fun forget() {
        // The loop is stopped before the state is cleared so a running round cannot act on the
        // forgotten pairing; a round already in progress may still finish.
        stop()
        saved = null
        unanswered.clear()
        woken.clear()
        // A failed delete is ignored; the in-memory state is already cleared.
        runCatching { file.delete() }
    }

    /**
     * One round of watching: listen to the paired desktop's rooms; upon a ring left unanswered
     * for [UNANSWERED_MS], wake the PC, at most once per ring; and refresh the card once it is
     * [CARD_REFRESH_MS] old.
     */
    internal suspend fun watchOnce() {
        val have = saved ?: return
        val card = have.card
        if (card != null) {
            for (room in card.rooms) {
                // A room whose peek fails keeps its earlier sighting, so a missed poll does not
                // reset the 40 s wait.
                val beat = Doorbell.peek(room, endpoint) ?: continue
                val canary = beat.ringId
                // A room with no ring, or an answered one, drops its sighting so a later ring
                // starts timing afresh.
                if (canary == null || beat.answered) {
                    unanswered.remove(room)
                    continue
                }
                val sighting = unanswered[room]
                // A ring id that changes restarts the clock; the same id keeps its first sighting
                // time, so with 30 s polls a ring is seen unanswered for 40 s by the third round
                // at the earliest.
                val since = sighting?.takeIf { it.first == canary }?.second ?: clock()
                if (sighting == null || sighting.first != canary) {
                    unanswered[room] = canary to since
                }
                // The woken map is not cleared when a ring is answered, so a ring id that
                // reappears after being answered does not wake the PC a second time.
                if (clock() - since >= UNANSWERED_MS && woken[room] != canary) {
                    woken[room] = canary
                    Log.i(TAG, "a ring unanswered for ${(clock() - since) / 1000} s: waking the PC")
                    wake(card)
                    // Re-reads saved instead of reusing have, so a card stored by a refresh during
                    // this round is kept; nothing is stored when the pairing was forgotten
                    // meanwhile.
                    synchronized(this) { saved?.let { store(it.copy(lastWokeAt = clock())) } }
                }
            }
        }
        // A missing card is always due, so a pairing stored without one keeps retrying every
        // round; a card with at of 0 is due on the first round.
        val due = card == null || clock() - card.at >= CARD_REFRESH_MS
        if (due) refreshCard()
    }

    /**
     * Code pairing with [found] (version 2): reads the open window's nonce from the desktop's
     * capabilities, runs the code exchange, checks the desktop's confirmation, then introduces
     * this helper under [name] sealed with the exchange key. The paired target, or null when the
     * window is closed, the code is wrong or any step fails; a wrong code is also told to
     * [wrongCode].
     */
    private fun pairTarget(found: Found, code: String, name: String, wrongCode: () -> Unit): Target? {
        val base = TranslationHostProtocol.baseUrl(found.host, found.port)
        val encoder = Base64.getEncoder()
        val decoder = Base64.getDecoder()
        val window = get("$base/capabilities")?.optJSONObject("pairing")
            ?.takeIf { it.optBoolean("open") }
            ?.let { runCatching { decoder.decode(it.getString("nonce")) }.getOrNull() }
            ?: return null
        val run = CodePairing.DeviceRun(code, window)
        val start = JSONObject()
            .put("step", 1)
            .put("nonce", encoder.encodeToString(run.deviceNonce))
            .put("window", encoder.encodeToString(window))
            .put("Ya", encoder.encodeToString(run.share))
        val (startStatus, answer) = post("$base/pair2", start) ?: return null
        if (startStatus != 200) return null
        val hostShare = runCatching { decoder.decode(answer.getString("Yb")) }.getOrNull() ?: return null
        val hostConfirm = runCatching { decoder.decode(answer.getString("confirm")) }.getOrNull() ?: return null
        val keys = run.finish(hostShare) ?: return null
        // Only a desktop that knows the same code produces the matching confirmation.
        if (!CodePairing.sameTag(hostConfirm, keys.hostConfirm)) {
            wrongCode()
            return null
        }
        val deviceId = java.util.UUID.randomUUID().toString()
        val introduction = JSONObject()
            .put("id", deviceId)
            .put("name", name)
            .put("role", PairedDevices.ROLE_WAKE_HELPER)
        val finish = JSONObject()
            .put("step", 2)
            .put("nonce", encoder.encodeToString(run.deviceNonce))
            .put("confirm", encoder.encodeToString(keys.deviceConfirm))
            .put("sealed", encoder.encodeToString(Envelope.seal(keys.sealKey, introduction.toString().toByteArray(Charsets.UTF_8))))
        val (finishStatus, ack) = post("$base/pair2", finish) ?: return null
        if (finishStatus != 200) return null
        // The acknowledgement is sealed under the new device key and names this helper.
        val sealedAck = runCatching { decoder.decode(ack.getString("sealed")) }.getOrNull() ?: return null
        val opened = Envelope.open(keys.deviceKey, sealedAck)?.let { String(it, Charsets.UTF_8) } ?: return null
        val paired = runCatching { JSONObject(opened).optString("paired") }.getOrNull()
        if (paired != deviceId) return null
        return Target(found.serviceName, found.host, found.port, deviceId, keys.deviceKey)
    }

    /** Asks the desktop for its `wakeCard` over the sealed channel; null on any failure or error reply. */
    private fun callHome(target: Target): JSONObject? {
        val call = JSONObject()
            .put("service", "home").put("version", 1)
            .put("request", JSONObject().put("op", "wakeCard"))
        val body = JSONObject()
            .put("device", target.deviceId)
            .put("sealed", Base64.getEncoder().encodeToString(
                Envelope.seal(target.key, call.toString().toByteArray(Charsets.UTF_8)),
            ))
        // A transport failure yields null; a reply body that is not JSON yields an empty object,
        // which then fails at getString below.
        val (status, reply) = post("${TranslationHostProtocol.baseUrl(target.host, target.port)}/call", body) ?: return null
        if (status != 200) return null
        val sealed = runCatching { Base64.getDecoder().decode(reply.getString("sealed")) }.getOrNull() ?: return null
        val plain = Envelope.open(target.key, sealed)?.let { String(it, Charsets.UTF_8) } ?: return null
        val answer = runCatching { JSONObject(plain) }.getOrNull() ?: return null
        // A decrypted reply carrying an error field counts as a failure just like a lost
        // connection.
        return if (answer.has("error")) null else answer
    }

    /** GET returning the JSON body of a successful reply, else null. */
    private fun get(url: String): JSONObject? = runCatching {
        http.newCall(Request.Builder().url(url).get().build()).execute().use { reply ->
            if (!reply.isSuccessful) null else JSONObject(reply.body.string())
        }
    }.getOrNull()

    /** POST returning the status and the JSON body (empty when unparseable), or null when the call fails. */
    private fun post(url: String, body: JSONObject): Pair<Int, JSONObject>? = runCatching {
        val request = Request.Builder().url(url).post(body.toString().toRequestBody(JSON)).build()
        http.newCall(request).execute().use { reply ->
            reply.code to (runCatching { JSONObject(reply.body.string()) }.getOrNull() ?: JSONObject())
        }
    }.getOrNull()

    /** Keeps [next] in memory and writes it sealed, replacing the file atomically. */
    @Synchronized
    private fun store(next: Saved) {
        saved = next
        val root = JSONObject()
            .put("serviceName", next.target.serviceName)
            .put("host", next.target.host)
            .put("port", next.target.port)
            .put("deviceId", next.target.deviceId)
            .put("key", Base64.getEncoder().encodeToString(next.target.key))
            .put("lastWokeAt", next.lastWokeAt)
        next.card?.let { root.put("card", it.toJson()) }
        runCatching {
            file.parentFile?.mkdirs()
            // Writing to a sibling temp file and moving it over the target means a crash mid-write
            // leaves the previous file intact rather than a truncated one.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(sealer.seal(root.toString()))
            // ATOMIC_MOVE may be unsupported on some file systems; the move then throws and is
            // logged, leaving the old file in place.
            Files.move(tmp.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.onFailure { e ->
            // Only the exception class is logged.
            Log.w(TAG, "wake helper not written: ${e::class.simpleName}")
        }
    }

    private fun load(): Saved? {
        val text = runCatching { file.readText() }.getOrNull() ?: return null
        val plain = sealer.open(text) ?: return null
        val data = runCatching { JSONObject(plain) }.getOrNull() ?: return null
        // A key that is missing, not Base64 or not 32 bytes makes the whole file count as
        // unpaired.
        val key = runCatching { Base64.getDecoder().decode(data.getString("key")) }.getOrNull()
            ?.takeIf { it.size == 32 } ?: return null
        // Other fields fall back to empty strings or 0 when absent, so only the key is strictly
        // required.
        val target = Target(
            data.optString("serviceName"), data.optString("host"), data.optInt("port"),
            data.optString("deviceId"), key,
        )
        // A card that fails to parse is dropped, and the next watch round fetches a new one.
        val card = data.optJSONObject("card")?.let(Card::of)
        return Saved(target, card, data.optLong("lastWokeAt", 0L))
    }

    /** The paired desktop: [card] is its last `wakeCard`, [lastWokeAt] when the PC was last woken. */
    data class Saved(
        val target: Target,
        val card: Card?,
        val lastWokeAt: Long = 0,
    )

    /** Where the paired desktop is and the key that seals calls to it. */
    data class Target(
        val serviceName: String,
        val host: String,
        val port: Int,
        val deviceId: String,
        val key: ByteArray,
    )

    data class Found(val serviceName: String, val host: String, val port: Int)

    data class Card(
        val name: String,
        val rooms: List<String>,
        val macs: List<String>,
        val broadcast: String?,
        val addresses: List<String>,
        val at: Long,
    ) {
        fun toJson(): JSONObject {
            val json = JSONObject()
                .put("v", 1).put("name", name)
                .put("rooms", JSONArray(rooms)).put("macs", JSONArray(macs))
            broadcast?.let { json.put("broadcast", it) }
            return json.put("addresses", JSONArray(addresses)).put("at", at)
        }

        companion object {
            private val ROOM = Regex("^[0-9a-f]{64}$")

            /** Parses a version-1 card, dropping malformed rooms and MACs. */
            fun of(json: JSONObject): Card? {
                // Any version other than 1, including a missing one, rejects the whole card.
                if (json.optInt("v", 0) != 1) return null
                fun list(name: String): List<String> {
                    val arr = json.optJSONArray(name) ?: return emptyList()
                    return (0 until arr.length()).map(arr::getString)
                }
                return Card(
                    name = json.optString("name"),
                    rooms = list("rooms").filter { ROOM.matches(it) },
                    macs = list("macs").filter { WakeOnLan.parseMac(it) != null },
                    broadcast = json.optString("broadcast").takeIf(String::isNotBlank),
                    addresses = list("addresses"),
                    at = json.optLong("at", 0L),
                )
            }
        }
    }

    enum class Paired { OK, CODE, NETWORK }

    companion object {
        const val TAG = "BradaniaTranslate"
        /** Interval between two watch rounds. */
        const val POLL_INTERVAL_MS = 30_000L
        /** How long a ring stays unanswered before the PC is woken. */
        const val UNANSWERED_MS = 40_000L
        /** Age after which the card is refreshed. */
        const val CARD_REFRESH_MS = 60 * 60_000L

        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val defaultHttp: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
        }

        /**
         * Three rounds, one second apart, of magic packets for every MAC on the card, sent to
         * every local broadcast address, the card's broadcast and the card's addresses.
         */
        suspend fun sendMagicPackets(card: Card) {
            // Duplicates are removed so a card address that equals a local broadcast is not sent
            // twice per round.
            val targets = (WakeOnLan.broadcastAddresses() +
                listOfNotNull(card.broadcast).mapNotNull {
                    // Names that do not resolve are skipped rather than failing the whole wake.
                    runCatching { InetAddress.getByName(it) }.getOrNull()
                } +
                card.addresses.mapNotNull { runCatching { InetAddress.getByName(it) }.getOrNull() })
                .distinct()
            repeat(3) { round ->
                for (mac in card.macs) WakeOnLan.wake(mac, targets)
                // No delay after the last round, so the call returns about 2 s after it starts.
                if (round < 2) delay(1_000)
            }
        }

        /**
         * Lists the translation hosts seen over mDNS on the first candidate network, leaving
         * out this host itself; empty on any failure.
         */
        fun browse(timeoutMs: Long = 6_000): List<Found> {
            val nic = HostNetworks.candidates().firstOrNull() ?: return emptyList()
            val mine = LanHost.serviceName()
            return runCatching {
                JmDNS.create(nic.address, "${LanHost.mdnsHostName()}-browse").use { dns ->
                    dns.list("_bradania-translate._tcp.local.", timeoutMs)
                        .mapNotNull { info ->
                            val host = info.inet4Addresses.firstOrNull()?.hostAddress
                                ?: return@mapNotNull null
                            // Skip our own advertisement on this interface.
                            if (info.name != mine || nic.address.hostAddress != host) {
                                Found(info.name, host, info.port)
                            } else null
                        }
                        .distinctBy(Found::serviceName)
                        .sortedBy(Found::serviceName)
                }
            }.getOrElse { emptyList() }
        }
    }
}
