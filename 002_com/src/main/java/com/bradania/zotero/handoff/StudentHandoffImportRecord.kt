/*
 * Stores one app's decision about a hand-off bundle as a small JSON file inside the container, and
 * reads it back. encoded turns the record into indented JSON with ISO-8601 times through
 * StudentHandoffJSON. file names the fixed location under IMPORTED_BY, and read loads and decodes
 * that file. A missing, unreadable or malformed file reads back as null, and times lose their
 * sub-second part on the way out.
 */
package com.bradania.zotero.handoff

import org.json.JSONObject
import java.io.File

/**
 * What one app decided about a hand-off container, written beside the bundle under
 * [StudentHandoffLayout.IMPORTED_BY] as `<bundleId>.json`: imported or declined, when, for which
 * manifest, and per student file id which paper was taken.
 */
data class StudentHandoffImportRecord(
    val version: Int,
    val bundleId: String,
    val decision: Decision,
    val decidedAtMillis: Long,
    /** The manifest's createdAt; null when the manifest could not be read. */
    val manifestCreatedAtMillis: Long?,
    /** Student file id to what was imported for it. */
    val papers: Map<String, Taken>,
) {
    /**
     * wire is the text stored in the JSON; of maps it back and gives null for any other spelling,
     * which decode turns into an error.
     */
    enum class Decision(val wire: String) {
        IMPORTED("imported"),
        DECLINED("declined"),
        ;

        companion object {
            fun of(wire: String): Decision? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** A paper taken from the bundle: the PDF's SHA-1, the file id it landed as, and when. */
    data class Taken(val sha1: String, val fileId: String, val takenAtMillis: Long)

    /**
     * These bytes, stored at file(bundleId, container), decode back through read to the same
     * fields, except that times are cut to whole seconds.
     */
    fun encoded(): ByteArray = StudentHandoffJSON.pretty(toJson()).toByteArray()

    private fun toJson(): JSONObject {
        val root = JSONObject()
            .put("version", version)
            .put("bundleId", bundleId)
            .put("decision", decision.wire)
            .put("decidedAt", StudentHandoffJSON.iso(decidedAtMillis))
        /**
         * manifestCreatedAt is omitted when null, and decode reads a missing or empty value back
         * as null.
         */
        manifestCreatedAtMillis?.let { root.put("manifestCreatedAt", StudentHandoffJSON.iso(it)) }
        val taken = JSONObject()
        for ((studentFileId, t) in papers) {
            taken.put(
                studentFileId,
                JSONObject()
                    .put("sha1", t.sha1)
                    .put("fileId", t.fileId)
                    .put("takenAt", StudentHandoffJSON.iso(t.takenAtMillis)),
            )
        }
        /**
         * papers is always written, as an empty object when nothing was taken.
         */
        return root.put("papers", taken)
    }

    companion object {
        fun file(bundleId: String, container: File): File =
            File(File(container, StudentHandoffLayout.IMPORTED_BY), "$bundleId.json")

        /** The record [bundleId] left in [container], or null when there is none or it can't be read. */
        fun read(bundleId: String, container: File): StudentHandoffImportRecord? {
            val f = file(bundleId, container)
            if (!f.isFile) return null
            // Any throw in parsing or decoding, such as a missing field, an unknown decision or a
            // bad date, is caught, so a broken record reads like an absent one.
            return runCatching { decode(JSONObject(f.readText())) }.getOrNull()
        }

        private fun decode(root: JSONObject): StudentHandoffImportRecord {
            val papers = LinkedHashMap<String, Taken>()
            // A missing papers key gives an empty map, but an entry lacking sha1, fileId or
            // takenAt throws and fails the whole read.
            val taken = root.optJSONObject("papers")
            if (taken != null) {
                for (key in taken.keys()) {
                    val t = taken.getJSONObject(key)
                    papers[key] = Taken(
                        t.getString("sha1"),
                        t.getString("fileId"),
                        StudentHandoffJSON.parseIso(t.getString("takenAt")),
                    )
                }
            }
            // manifestCreatedAt uses optString, so an absent key becomes "" and then null; every
            // other top-level field is required.
            return StudentHandoffImportRecord(
                root.getInt("version"),
                root.getString("bundleId"),
                Decision.of(root.getString("decision")) ?: error("unknown decision"),
                StudentHandoffJSON.parseIso(root.getString("decidedAt")),
                root.optString("manifestCreatedAt").takeIf { it.isNotEmpty() }?.let(StudentHandoffJSON::parseIso),
                papers,
            )
        }
    }
}
