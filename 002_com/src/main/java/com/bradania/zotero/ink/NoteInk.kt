package com.bradania.zotero.ink

import androidx.compose.ui.geometry.Offset
import com.bradania.zotero.core.BradaniaCore
import org.json.JSONArray
import org.json.JSONObject
import com.bradania.mendeley.ink.InkPoint

/**
 * Per-note ink routing: strokes are bucketed by the note they belong to,
 * keyed by the note's library key, or `local:<row id>` for a note that
 * has no library key.
 */
object NoteInk {

    /** Prefix for notes with no Zotero library key. */
    const val LOCAL_PREFIX = "local:"

    /** Stroke-area width. */
    const val AREA_WIDTH = 1000f

    /** Overscroll band, in area units. */
    const val OVERSCROLL = 500f

    /** The library key when present and not blank, else a local key built
     *  from the DB row id. */
    fun keyOf(rowId: String, remoteKey: String?): String =
        remoteKey?.takeIf { it.isNotBlank() } ?: "$LOCAL_PREFIX$rowId"

    /** True when a stored note slot is a local (un-keyed) note. */
    fun isLocal(key: String): Boolean = key.startsWith(LOCAL_PREFIX)

    /** Slots owning this note's strokes: the library key (if any), then the
     *  local key. */
    fun keysOf(rowId: String, remoteKey: String?): List<String> =
        listOfNotNull(remoteKey?.takeIf { it.isNotBlank() }, "$LOCAL_PREFIX$rowId")

    /** Parse a wire document to a slot → strokes map. */
    fun parse(doc: ByteArray): Map<String, List<StoredStroke>> = parseNoteStrokes(doc)

    /** Strokes of all given slots, deduplicated by id and sorted by id. */
    fun strokesOf(byKey: Map<String, List<StoredStroke>>, keys: List<String>): List<StoredStroke> =
        keys.flatMap { byKey[it] ?: emptyList() }
            .distinctBy { it.id }
            .sortedBy { it.id }

    /** The local (un-keyed) notes listed in a wire document's `notes`
     *  array; empty when the document cannot be read. */
    fun localKeys(doc: ByteArray): List<String> = try {
        // Entries without a "note" field give an empty string, which isLocal rejects, so they are
        // dropped.
        JSONObject(String(doc, Charsets.UTF_8)).optJSONArray("notes")
            ?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("note") } }
            ?.filter { isLocal(it) }
    } catch (_: Throwable) {
        // Any parse failure is mapped to null so the elvis below yields an empty list, never an
        // exception.
        null
    } ?: emptyList()

    /**
     * Reduce a whole wire document to its shareable form by stripping its
     * local (`local:<id>`) notes. [without] is the core removal call,
     * injected as a value.
     */
    fun forWire(
        doc: ByteArray,
        without: (ByteArray, ByteArray) -> ByteArray = BradaniaCore::inkWithoutNotes,
    ): ByteArray {
        // When no local notes are listed the input array itself is returned, and the core call is
        // skipped.
        val local = localKeys(doc)
        // The removal call receives the same {"notes":[...]} shape that keysParams builds, e.g.
        // ["local:7"].
        return if (local.isEmpty()) doc else without(doc, keysParams(local))
    }

    /** Wire params for one edit in one note bucket: the [added] strokes,
     *  the [erased] stroke keys and the [from] list. */
    fun setParams(
        note: String,
        added: List<NoteStroke>,
        erased: Collection<String>,
        from: List<String> = emptyList(),
    ): ByteArray = JSONObject()
        .put("note", note)
        .put("strokes", JSONArray(added.map { it.wire() }))
        .put("erased", JSONArray(erased.toList()))
        .put("from", JSONArray(from))
        .toString().toByteArray(Charsets.UTF_8)

    /** Wire params naming notes. */
    fun keysParams(keys: Collection<String>): ByteArray =
        JSONObject()
            .put("notes", JSONArray(keys.toList()))
            .toString().toByteArray(Charsets.UTF_8)

    /** Convert a canvas position at the given zoom into an [InkPoint] in
     *  area coordinates. */
    fun areaPoint(position: Offset, zoom: Float, seconds: Double, pressure: Double): InkPoint {
        // Dividing by zoom maps screen pixels to area units; at zoom 2 a canvas x of 400 becomes
        // 200.
        val x = position.x / zoom
        val y = position.y / zoom
        return InkPoint(x.toDouble(), y.toDouble(), seconds, pressure)
    }

    /** The mutating core calls, injectable as a value. */
    interface Core {
        /** `inkSetNoteStrokes` — append strokes and/or record erasures in
         *  one note bucket. */
        fun setStrokes(doc: ByteArray, params: ByteArray): ByteArray

        /** `inkRetireNotes` — retire the named notes. */
        fun retire(doc: ByteArray, params: ByteArray): ByteArray

        /** A fresh ULID. */
        fun ulid(): String

        /** The real wire core, backed by [BradaniaCore]. */
        object Native : Core {
            /**
             * Returns the new document bytes; the input array is passed through to the core as
             * given.
             */
            override fun setStrokes(doc: ByteArray, params: ByteArray) =
                BradaniaCore.inkSetNoteStrokes(doc, params)

            /**
             * Params are built by keysParams, naming the notes to retire.
             */
            override fun retire(doc: ByteArray, params: ByteArray) =
                BradaniaCore.inkRetireNotes(doc, params)

            /**
             * Each call asks the core for a fresh id, so two calls give separate stroke ids.
             */
            override fun ulid(): String = BradaniaCore.ulid()
        }
    }
}
