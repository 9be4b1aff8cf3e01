package com.bradania.zotero.ink

import com.bradania.zotero.util.AtomicFiles
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable retired-note vault: a deleted sticky note's ink, parked in a small
 * sidecar next to the paper, so that the ink can be reattached if the note
 * returns. It accumulates until the note RETURNS to the paper
 * ([NoteInkRound.prepare] plays it back then, and prunes it). A READ failure
 * degrades to "nothing kept"; a WRITE failure propagates.
 */
class NoteInkRetired(val file: File) {

    /** Reads under the file lock, since [keep] and [forget] read-modify-write
     *  this file. */
    fun load(): Map<String, List<StoredStroke>> = AtomicFiles.locked(file) { read() }

    /** Merge [strokes] into what is already kept, dropping strokes whose id
     *  is already parked for that note. */
    fun keep(strokes: Map<String, List<StoredStroke>>) = AtomicFiles.locked(file) {
        // The whole read-merge-write runs under the file lock, so a concurrent keep or forget
        // cannot lose the other's strokes.
        val current = read().toMutableMap()
        for ((id, list) in strokes) {
            // Existing strokes come first, so on a duplicate id the parked copy wins over the
            // incoming one.
            current[id] = ((current[id] ?: emptyList()) + list).distinctBy { it.id }
        }
        write(current)
    }

    /** Prune returned notes (annotation ids); the file is rewritten only when
     *  at least one of them is kept. */
    fun forget(rows: Collection<String>) = AtomicFiles.locked(file) {
        val current = read()
        // A set of ids none of which are kept leaves the file untouched, so no write can fail.
        if (rows.any { current.containsKey(it) }) write(current - rows.toSet())
    }

    private fun read(): Map<String, List<StoredStroke>> {
        if (!file.isFile) return emptyMap()
        // A missing or malformed "notes" object reads as nothing kept instead of throwing; a
        // single bad stroke is skipped below.
        val notes = runCatching { JSONObject(file.readText()).optJSONObject("notes") }
            .getOrNull() ?: return emptyMap()
        return notes.keys().asSequence().associateWith { id ->
            val array = notes.optJSONArray(id) ?: JSONArray()
            (0 until array.length()).mapNotNull { i ->
                runCatching { array.getJSONObject(i).toStroke() }.getOrNull()
            }
        }
    }

    private fun write(notes: Map<String, List<StoredStroke>>) {
        // An empty vault is removed rather than written, so forgetting the last note leaves no
        // sidecar behind.
        if (notes.isEmpty()) {
            file.delete()
            return
        }
        val root = JSONObject().put("format", 1)
        val map = JSONObject()
        for ((id, strokes) in notes) {
            map.put(id, JSONArray(strokes.map { NoteStroke.of(it).wire() }))
        }
        root.put("notes", map)
        AtomicFiles.writeText(file, root.toString())
    }

    companion object {
        const val SUFFIX = ".bradania-note-ink-retired.json"

        /**
         * Only a trailing ".pdf" is stripped: "a.pdf" gives "a.bradania-note-ink-retired.json",
         * while "a.PDF" keeps its extension in the name.
         */
        fun fileFor(pdf: File): File =
            File(pdf.parentFile, pdf.name.removeSuffix(".pdf") + SUFFIX)
    }
}
