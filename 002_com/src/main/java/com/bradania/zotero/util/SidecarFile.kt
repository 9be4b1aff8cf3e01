package com.bradania.zotero.util

import java.io.File

/**
 * The cached, change-aware view of one sidecar file.
 *
 * Reading and writing the sidecar go through this one object, over one cache. Writers
 * ([update]) and mirrors ([replace]) thread their changes through it; the decode ([codec])
 * runs only when the bytes on disk differ from the ones last decoded or written.
 *
 * Every operation runs under the file's lock using the `*Locked` forms. Bytes written here are
 * cached as their own truth, so they are never decoded again while they stay on disk.
 */
class SidecarFile(
    val file: File,
    private val codec: Codec,
    /** The message of the error thrown when a write fails. */
    private val failure: String,
) {
    /** A codec for one sidecar format: how to decode its bytes and what an absent file holds. */
    class Codec(
        /** Filesystem bytes to truth; null when [decode] gave up (see [onUndecodable]). */
        val decode: (ByteArray) -> ByteArray?,
        /** The truth of a missing file, used as the base of a mutation over one. */
        val empty: () -> ByteArray,
        /** Runs holding the lock on bytes whose truth couldn't be decoded, before they are
         * copied aside. */
        val onUndecodable: (ByteArray) -> Unit = {},
    )

    /**
     * The cache: the bytes a load decoded, with the truth they decoded to. The content check
     * in [currentLocked] makes out-of-band edits self-healing — a decoded value can never
     * outlive the bytes it came from.
     */
    private var known: Pair<ByteArray, ByteArray>? = null

    /** Reads under the lock. */
    fun read(): ByteArray = locked { currentLocked() }

    /**
     * The single place a sidecar changes: runs [op] on the current truth under the lock and
     * persists only when it returned something new. Returns the value before and after; the
     * caller decides what a change means.
     */
    fun update(fallback: ByteArray? = null, op: (ByteArray) -> ByteArray): Change =
        locked { updateLocked(fallback, op) }

    /** Persists [bytes] verbatim as the new disk truth, under the lock. */
    fun replace(bytes: ByteArray) = locked { putLocked(bytes) }

    fun <T> locked(block: () -> T): T = AtomicFiles.locked(file, block)

    /**
     * [update] for a caller that already holds the file's lock.
     */
    internal fun updateLocked(fallback: ByteArray? = null, op: (ByteArray) -> ByteArray): Change {
        val before = currentLocked(fallback)
        val after = op(before)
        // Identity is checked first so an op that hands back its input skips the byte compare;
        // either way nothing is written and both sides of the Change are the same array.
        if (after === before || after.contentEquals(before)) return Change(before, before)
        putLocked(after)
        return Change(before, after)
    }

    /** The decoded truth, under the caller's lock. A missing file answers [fallback] (or an
     * empty truth); a file whose truth can't be decoded is copied aside and likewise answers
     * an empty truth. */
    internal fun currentLocked(fallback: ByteArray? = null): ByteArray {
        // A missing file is never cached, so a file that appears later is always decoded.
        if (!file.exists()) return fallback ?: codec.empty()
        val raw = file.readBytes()
        val hit = known
        // Only a byte-for-byte match of what is on disk reuses the cached truth; any outside edit
        // misses here and is decoded afresh.
        if (hit != null && hit.first.contentEquals(raw)) return hit.second
        val decoded = codec.decode(raw)
        // The undecodable bytes are kept aside rather than lost, and the cache is left as it was,
        // so the next read decodes them again.
        if (decoded == null) {
            codec.onUndecodable(raw)
            AtomicFiles.corruptAsideOf(file).writeBytes(raw)
            return codec.empty()
        }
        // Cached only after a successful decode, pairing the exact bytes read with their truth.
        known = raw to decoded
        return decoded
    }

    /** Persists [bytes] verbatim, under the caller's lock. */
    internal fun putLocked(bytes: ByteArray) {
        file.parentFile?.mkdirs()
        // On a failed write this throws with the message given at construction, before the cache
        // changes, so the cache never claims bytes that did not land.
        check(AtomicFiles.write(file, bytes, true)) { failure }
        // Written bytes are their own truth, so reading them back never runs the codec.
        known = bytes to bytes
    }

    /** The outcome of an [update]. */
    class Change(val before: ByteArray, val after: ByteArray) {
        /**
         * Reference identity works because updateLocked hands back the same array for both sides
         * when nothing changed.
         */
        val changed: Boolean get() = after !== before
    }
}
