package com.bradania.desktop.plugin

import android.content.PreferenceSealer
import android.util.Log
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.SealedPreferences
import com.bradania.mendeley.translation.Envelope
import com.bradania.mendeley.translation.PairingOffer
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The devices paired with the desktop, each bound to its own 32-byte key,
 * and the short-lived window in which a new one can pair.
 *
 * The list is kept sealed on disk; a file still stored unsealed is read
 * as plain JSON and written back sealed.
 */
internal class PairedDevices(
    private val file: File = File(DesktopPlatform.dataDir, "plugin/paired-devices.json"),
    private val sealer: PreferenceSealer = SealedPreferences,
) {
    data class Device(
        val id: String,
        val name: String,
        val key: ByteArray,
        /** "reader" or "wake-helper". */
        val role: String = ROLE_READER,
    )

    /** One open pairing window: the 6-digit code, the salt its key is derived with, and when it expires. */
    data class Window(
        val code: String,
        val salt: ByteArray,
        val expiresAt: Long,
        /** A fresh key per window; it only counts as an offer when it is 32 bytes long. */
        val offerKey: ByteArray,
        /** Whether the code has been shown; only then does the key derived from it open envelopes. */
        val digitsShown: Boolean = false,
    ) {
        val hasOffer get() = offerKey.size == 32
    }

    private val random = SecureRandom()
    private var window: Window? = null
    private var codeKey: ByteArray? = null
    private var wrongCodes = 0
    private var cache: List<Device>? = null

    /**
     * Opens a new pairing window with a fresh code, salt and offer key,
     * and resets the count of wrong codes.
     */
    @Synchronized
    fun openWindow(now: Long = System.currentTimeMillis()): Window {
        // Zero-padded so that every code has six digits, from 000000 to 999999.
        val code = "%06d".format(random.nextInt(1_000_000))
        wrongCodes = 0
        // Cleared here and set again in showDigits, so an envelope sealed with an older code's key
        // does not open in this window.
        codeKey = null  // a key derived from an earlier code must not carry over
        val salt = ByteArray(16).also(random::nextBytes)
        val pairedByte = PairingOffer.newKey()
        return Window(
            code = code, salt = salt, expiresAt = now + WINDOW_MS, offerKey = pairedByte,
        ).also { window = it }
    }

    /**
     * Marks the code as shown: from now on an envelope sealed with the key
     * derived from the code is accepted as well.
     */
    @Synchronized
    fun showDigits(now: Long = System.currentTimeMillis()): Window? {
        val w = activeWindow(now) ?: return null
        // Calling this again keeps the key that was already derived rather than deriving it a
        // second time.
        if (w.digitsShown) return w
        codeKey = Envelope.keyFromPairingCode(w.code, w.salt)
        return w.copy(digitsShown = true).also { window = it }
    }

    @Synchronized
    fun closeWindow() {
        window = null
        codeKey = null
    }

    /** True when the window was closed because too many envelopes were refused. */
    @Synchronized
    fun closedByWrongCodes() = window == null && wrongCodes >= MAX_WRONG_CODES

    @Synchronized
    fun activeWindow(now: Long = System.currentTimeMillis()): Window? =
        window?.takeIf { it.expiresAt > now }

    /**
     * A phone sent an envelope: try it with the window's offer key, then
     * with the key derived from the shown code. A good pairing closes the
     * window — a second phone needs the next one.
     */
    @Synchronized
    fun complete(sealed: ByteArray, now: Long = System.currentTimeMillis()): Device? {
        val w = activeWindow(now) ?: return null
        val digits = if (w.digitsShown) codeKey else null
        // The offer key is tried first; the code key is tried only if that fails. A failed open
        // counts as a wrong code only when the digits were shown, so envelopes that arrive before
        // then are dropped without using up attempts.
        val plain = (if (w.hasOffer) Envelope.open(w.offerKey, sealed) else null)
            ?: digits?.let { Envelope.open(it, sealed) }
            ?: return if (digits != null) refuse() else null
        // Once an envelope opens, a body that is not JSON or lacks a usable id or 32-byte key also
        // counts as a wrong code.
        val body = runCatching { JSONObject(String(plain, Charsets.UTF_8)) }.getOrNull() ?: return refuse()
        val id = body.optString("id")
        val key = runCatching { Base64.getDecoder().decode(body.optString("key")) }.getOrNull()
        if (id.isBlank() || key == null || key.size != 32) return refuse()
        val device = Device(
            id = id, name = body.optString("name").ifBlank { id }, key = key,
            role = body.optString("role").takeIf { it == ROLE_WAKE_HELPER } ?: ROLE_READER,
        )
        // Re-pairing an id replaces its earlier entry instead of adding a second one.
        save(load().filterNot { it.id == id } + device)
        closeWindow()
        return device
    }

    /**
     * Called only while holding the lock; after MAX_WRONG_CODES refusals the window closes, and
     * closedByWrongCodes reports it until the next openWindow resets the count.
     */
    private fun refuse(): Device? {
        wrongCodes++
        if (wrongCodes >= MAX_WRONG_CODES) closeWindow()
        return null
    }

    @Synchronized
    fun device(id: String): Device? = load().firstOrNull { it.id == id }

    @Synchronized
    fun forget(id: String) = save(load().filterNot { it.id == id })

    @Synchronized
    fun all(): List<Device> = load()

    @Synchronized
    fun readers(): List<Device> = load().filter { it.role == ROLE_READER }

    private fun load(): List<Device> {
        // The first read is cached, including an empty result from a missing or unopenable file,
        // so later changes to the file on disk are not seen.
        cache?.let { return it }
        val read = runCatching { file.readText() }.getOrNull() ?: return emptyList<Device>().also { cache = it }
        // An unsealed file is read as plain JSON and written back sealed below.
        val plain = if (read.startsWith(SEALED_HEADER)) sealer.open(read) else read
        if (plain == null) {
            Log.w(TAG, "paired devices: the file does not open here")
            return emptyList<Device>().also { cache = it }
        }
        // A malformed entry, like an entry whose key is not 32 bytes, is skipped on its own, and
        // the rest still load.
        val devices = runCatching {
            val array = JSONArray(plain)
            (0 until array.length()).mapNotNull { i -> runCatching {
                val o = array.getJSONObject(i)
                val key = Base64.getDecoder().decode(o.getString("key"))
                if (key.size != 32) null
                else Device(
                    o.getString("id"), o.getString("name"), key,
                    o.optString("role").ifBlank { ROLE_READER },
                )
            }.getOrNull() }
        }.getOrDefault(emptyList())
        cache = devices
        // Only a non-empty unsealed list is written back; a missing, empty or unparsable file is
        // left as it is.
        if (!read.startsWith(SEALED_HEADER) && devices.isNotEmpty()) save(devices)  // seal a file stored unsealed
        return devices
    }

    private fun save(devices: List<Device>) {
        val array = JSONArray()
        devices.forEach {
            val row = JSONObject().put("id", it.id).put("name", it.name)
                .put("key", Base64.getEncoder().encodeToString(it.key))
            // The reader role is left out of the row, and load reads a missing role back as
            // reader.
            if (it.role != ROLE_READER) row.put("role", it.role)
            array.put(row)
        }
        // The cache is updated even when the write fails, so this process goes on seeing the new
        // list.
        cache = devices
        runCatching {
            file.parentFile?.mkdirs()
            // Written to a temporary file and moved into place atomically.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(sealer.seal(array.toString()))
            Files.move(
                tmp.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        }.onFailure { Log.w(TAG, "paired devices not written: ${it::class.simpleName}") }
    }

    companion object {
        const val WINDOW_MS = 120_000L
        /** This many refused envelopes close the window. */
        const val MAX_WRONG_CODES = 5
        const val ROLE_READER = "reader"
        const val ROLE_WAKE_HELPER = "wake-helper"
        private const val TAG = "BradaniaTranslate"

        /** Prefix of a sealed file. */
        private const val SEALED_HEADER = "bradania-sealed-v1"
    }
}
