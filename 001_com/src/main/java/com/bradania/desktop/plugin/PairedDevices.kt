package com.bradania.desktop.plugin

import android.content.PreferenceSealer
import android.util.Log
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.SealedPreferences
import com.bradania.mendeley.translation.CodePairing
import com.bradania.mendeley.translation.Envelope
import com.bradania.mendeley.translation.PairingOffer
import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The paired devices and their keys, and the window through which one new device at a time
 * can pair.
 */
class PairedDevices(
    private val file: File = File(DesktopPlatform.dataDir, "plugin/paired-devices.json"),
    private val sealer: PreferenceSealer = SealedPreferences,
) {
    data class Device(
        val id: String,
        val name: String,
        val key: ByteArray,
        // Either "reader" or "wake-helper".
        val role: String = ROLE_READER,
    )

    /**
     * What the window carries.
     *
     * Two ways in share the window. A device seals its key to the offer [offerKey], or it
     * pairs with [CodePairing] instead, and the window's [nonce] binds that exchange to this
     * window.
     */
    data class Window(
        val code: String,
        val nonce: ByteArray,
        val expiresAt: Long,
        val offerKey: ByteArray,
        /**
         * Whether the code has been shown to the user. Opening the window is not showing it.
         */
        val digitsShown: Boolean = false,
    ) {
        /**
         * A window can only take a sealed key when its offer key is exactly 32 bytes.
         */
        val hasOffer get() = offerKey.size == 32
    }

    private val random = SecureRandom()
    private var window: Window? = null
    private var inFlight: CodeRun? = null
    private var wrongCodes = 0

    /**
     * Opens a fresh window with a new six-digit code and resets the wrong-code count.
     */
    @Synchronized
    fun openWindow(now: Long = System.currentTimeMillis()): Window {
        // The code is zero-padded to six digits, so for example 4217 becomes "004217".
        val code = "%06d".format(random.nextInt(1_000_000))
        wrongCodes = 0
        // Any exchange started under the previous window is dropped along with it.
        inFlight = null
        return Window(code, CodePairing.newNonce(), now + WINDOW_MS, PairingOffer.newKey())
            .also { window = it }
    }

    /**
     * Show the code: marks the open window's digits as shown. Null when no window is open.
     */
    @Synchronized
    fun showDigits(now: Long = System.currentTimeMillis()): Window? {
        val open = activeWindow(now) ?: return null
        // The window is returned unchanged when its digits are already shown, so the stored window
        // is left as it is.
        if (open.digitsShown) return open
        return open.copy(digitsShown = true).also { window = it }
    }

    @Synchronized
    fun closeWindow() {
        window = null
        inFlight = null
    }

    /**
     * The window is done because the code was guessed out, not because it ran out of time or
     * because a device got paired.
     */
    @Synchronized
    fun closedByWrongCodes(): Boolean = window == null && wrongCodes >= MAX_WRONG_CODES

    /** The open window while it is still live, or null. */
    @Synchronized
    fun activeWindow(now: Long = System.currentTimeMillis()): Window? =
        window?.takeIf { it.expiresAt > now }

    /** Unseal a device key sealed to the window's offer and keep the device. Null unless the window is open. */
    @Synchronized
    fun complete(sealed: ByteArray, now: Long = System.currentTimeMillis()): Device? {
        val open = activeWindow(now) ?: return null
        if (!open.hasOffer) return null
        val inner = Envelope.open(open.offerKey, sealed) ?: return null
        val payload = runCatching { JSONObject(String(inner, Charsets.UTF_8)) }.getOrNull() ?: return null
        val key = runCatching { Base64.getDecoder().decode(payload.optString("key")) }.getOrNull() ?: return null
        // Keys must be exactly 32 bytes, the same size that load accepts.
        if (key.size != 32) return null
        return keep(payload, key)
    }

    /**
     * Answer a server's start. The window must be open, its code shown, and the server must be
     * answering this window's nonce.
     */
    @Synchronized
    fun startCode(
        windowNonce: ByteArray,
        deviceNonce: ByteArray,
        share: ByteArray,
        now: Long = System.currentTimeMillis(),
    ): CodeAnswer? {
        val open = activeWindow(now) ?: return null
        // A server can only start a code exchange after the code has been shown, and only for the
        // nonce of this exact window.
        if (!open.digitsShown || !open.nonce.contentEquals(windowNonce)) return null
        if (deviceNonce.size != 16) return null
        // Once the attempts are used up, a further start closes the window instead of answering,
        // so no more guesses can be made against this code.
        if (wrongCodes >= MAX_WRONG_CODES) return closeWindow().let { null }
        // The count goes up before the code is checked, so a start that is never finished still
        // uses one of the attempts.
        wrongCodes++
        inFlight = null

        val answer = CodePairing.respond(open.code, open.nonce, deviceNonce, share)
            // A six-digit code is a million candidates, so every start is counted and the
            // window closes when the attempts run out.
            ?: return refuse().let { null }
        // The nonce is copied so that a caller reusing its array cannot change which run
        // finishCode matches against.
        inFlight = CodeRun(deviceNonce.copyOf(), answer.keys, now)
        return CodeAnswer(answer.share, answer.keys.hostConfirm)
    }

    /**
     * The other half, or null. The sealed payload carries the device's id, name and role; the
     * key comes from the exchange.
     */
    @Synchronized
    fun finishCode(
        deviceNonce: ByteArray,
        confirm: ByteArray,
        sealed: ByteArray,
        now: Long = System.currentTimeMillis(),
    ): Device? {
        activeWindow(now) ?: return null
        // The run must match the device nonce from startCode and must finish within CODE_RUN_MS of
        // its start.
        val run = inFlight
            ?.takeIf { it.deviceNonce.contentEquals(deviceNonce) && now - it.startedAt < CODE_RUN_MS }
            ?: return null
        // The run is cleared before the tag is checked, so each start allows only one finish,
        // whether it succeeds or not.
        inFlight = null

        // Only a peer that knows the code produces the matching tag.
        if (!CodePairing.sameTag(confirm, run.keys.deviceConfirm)) return refuse()

        val inner = Envelope.open(run.keys.sealKey, sealed) ?: return refuse()
        val payload = runCatching { JSONObject(String(inner, Charsets.UTF_8)) }.getOrNull() ?: return refuse()
        return keep(payload, run.keys.deviceKey)
    }

    /**
     * The attempt was already counted in startCode, so this only closes the window when the limit
     * is reached.
     */
    private fun refuse(): Device? {
        // Attempts are counted when they start; once they are used up the window closes.
        if (wrongCodes >= MAX_WRONG_CODES) closeWindow()
        return null
    }

    private fun keep(payload: JSONObject, key: ByteArray): Device? {
        val id = payload.optString("id")
        // An entry without an id is rejected, and the window stays open.
        if (id.isBlank()) return null
        // An unknown role is a reader: only an explicit "wake-helper" narrows a device.
        val role = payload.optString("role").takeIf { it == ROLE_WAKE_HELPER } ?: ROLE_READER
        // A blank name falls back to the id.
        val device = Device(id, payload.optString("name").ifBlank { id }, key.copyOf(), role)
        // A device that pairs again under the same id replaces its old entry and key rather than
        // being added twice.
        save(load().filterNot { it.id == id } + device)
        // Pairing one device ends the window, so a code can never pair a second device.
        closeWindow()
        return device
    }

    /** A single device by id. */
    @Synchronized
    fun device(id: String): Device? = load().firstOrNull { it.id == id }

    /** Takes the key with it. */
    @Synchronized
    fun forget(id: String) = save(load().filterNot { it.id == id })

    /** Everything paired, whatever its role. */
    @Synchronized
    fun all(): List<Device> = load()

    /** The devices with the reader role. */
    @Synchronized
    fun readers(): List<Device> = load().filter { it.role == ROLE_READER }

    // Kept in memory after the first load.
    private var cache: List<Device>? = null

    private fun load(): List<Device> {
        cache?.let { return it }
        // A missing or unreadable file is cached as empty, so it is not read again on later calls.
        val text = runCatching { file.readText() }.getOrNull() ?: return emptyList<Device>().also { cache = it }
        // Only a file that starts with the header is opened through the sealer; any other text is
        // parsed as plain JSON.
        val raw = text.startsWith(SEALED_HEADER)
        val json = if (raw) sealer.open(text) ?: run {
            // The sealer cannot open the file here; start with no devices.
            Log.w(TAG, "paired devices: the file does not open here")
            return emptyList<Device>().also { cache = it }
        } else text
        val loaded = runCatching {
            val array = JSONArray(json)
            // An entry that does not parse is skipped on its own, and the rest still load.
            (0 until array.length()).mapNotNull { i -> runCatching {
                val o = array.getJSONObject(i)
                val key = Base64.getDecoder().decode(o.getString("key"))
                // A key of the wrong size is skipped; that device has to pair again.
                if (key.size != 32) return@mapNotNull null
                // Older files know no roles, and everything they hold is a reader.
                Device(o.getString("id"), o.getString("name"), key, o.optString("role").ifBlank { ROLE_READER })
            }.getOrNull() }
        }.getOrDefault(emptyList())
        cache = loaded
        // A file that held keys in the clear: seal it once, here.
        if (!raw && loaded.isNotEmpty()) save(loaded)
        return loaded
    }

    private fun save(devices: List<Device>) {
        val array = JSONArray()
        for (d in devices) array.put(
            JSONObject()
                .put("id", d.id)
                .put("name", d.name)
                .put("key", Base64.getEncoder().encodeToString(d.key))
                // The ordinary role is not written at all, so a device paired before roles
                // existed serialises exactly as it did.
                .also { if (d.role != ROLE_READER) it.put("role", d.role) },
        )
        // The cache is updated before the write, so a failed write still changes what this process
        // sees until it restarts.
        cache = devices
        // Written atomically: a torn file would lose every key on it.
        runCatching {
            file.parentFile?.mkdirs()
            check(AtomicFiles.writeText(file, sealer.seal(array.toString()))) { "not moved into place" }
        }.onFailure { Log.w(TAG, "paired devices not written: ${it::class.simpleName}") }
    }

    companion object {
        private const val TAG = "BradaniaTranslate"
        // The header says which format a file is in — see [SealedPreferences].
        private const val SEALED_HEADER = "bradania-sealed-v1"

        /** Two minutes. */
        const val WINDOW_MS = 120_000L

        /**
         * No reply is owed once this has passed: a started code exchange must finish within it.
         */
        const val CODE_RUN_MS = 30_000L
        const val ROLE_READER = "reader"
        const val ROLE_WAKE_HELPER = "wake-helper"

        const val MAX_WRONG_CODES = 5
    }

    /** What the server needs to know the code, and nothing more. */
    class CodeAnswer(val share: ByteArray, val confirm: ByteArray)

    private class CodeRun(val deviceNonce: ByteArray, val keys: CodePairing.Keys, val startedAt: Long)
}
