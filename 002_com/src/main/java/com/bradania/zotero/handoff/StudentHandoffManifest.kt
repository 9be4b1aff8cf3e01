/*
 * Holds a handoff manifest as nested data classes and converts it to and from an org.json tree.
 * toJson builds the tree, encoded pretty-prints it into UTF-8 bytes through StudentHandoffJSON,
 * and decode rebuilds the objects from those bytes or from a parsed JSONObject. Timestamps are
 * stored as millis and pass through StudentHandoffJSON.iso on the way out and parseIso on the way
 * in. Purchase, annotations and guide are nullable: their keys are left out when null, and decode
 * turns a missing key back into null. schemaOf reads only the schema number, so a caller can check
 * it before a full decode.
 */
package com.bradania.zotero.handoff

import org.json.JSONArray
import org.json.JSONObject

/**
 * The manifest of a handoff: every asset, path, stamp and purchase reference, plus the source
 * provenance. It is written as pretty-printed JSON.
 */
data class StudentHandoffManifest(
    val schema: Int,
    val carrier: Carrier,
    val createdAtMillis: Long,
    val source: Source,
    val purchase: Purchase?,
    val papers: List<Paper>,
) {
    enum class Carrier(val wire: String) {
        CONTAINER("container"),
        FILE("file");

        companion object {
            /**
             * Matches on the wire string exactly, so letter case matters. Any string that matches
             * no entry throws IllegalArgumentException, which makes the whole decode fail.
             */
            fun of(wire: String): Carrier =
                entries.firstOrNull { it.wire == wire } ?: throw IllegalArgumentException("carrier $wire")
        }
    }

    data class Source(val bundleId: String, val version: String, val build: String)

    data class Purchase(val path: String, val productId: String)

    data class Pdf(val path: String, val size: Long, val sha1: String)

    data class Annotations(val path: String, val count: Int, val inkPages: Int, val readingInkPages: Int)

    data class Guide(val path: String)

    data class Paper(
        val fileId: String,
        val title: String,
        val pdf: Pdf,
        val annotations: Annotations?,
        val guide: Guide?,
        val addedAtMillis: Long,
        val updatedAtMillis: Long,
        val stamp: String,
    )

    /** Encodes as pretty-printed UTF-8 JSON. */
    fun encoded(): ByteArray = StudentHandoffJSON.pretty(toJson()).toByteArray()

    /**
     * Each key name written here must match the one that decode reads, or the round trip breaks.
     */
    fun toJson(): JSONObject {
        val root = JSONObject()
        root.put("schema", schema)
        root.put("carrier", carrier.wire)
        root.put("createdAt", StudentHandoffJSON.iso(createdAtMillis))
        root.put(
            "source",
            JSONObject()
                .put("bundleId", source.bundleId)
                .put("version", source.version)
                .put("build", source.build),
        )
        /**
         * The purchase key is written only when a purchase is present, and decode's optJSONObject
         * maps its absence back to null.
         */
        purchase?.let {
            root.put("purchase", JSONObject().put("path", it.path).put("productId", it.productId))
        }
        val papers = JSONArray()
        for (paper in this.papers) {
            val entry = JSONObject()
            entry.put("fileId", paper.fileId)
            entry.put("title", paper.title)
            // The size is written as a long, so files over 2 GB survive the round trip.
            entry.put("pdf", JSONObject().put("path", paper.pdf.path).put("size", paper.pdf.size).put("sha1", paper.pdf.sha1))
            // Annotations, like the guide below, are written only when present, so readers must
            // treat the key as optional.
            paper.annotations?.let {
                entry.put(
                    "annotations",
                    JSONObject()
                        .put("path", it.path)
                        .put("count", it.count)
                        .put("inkPages", it.inkPages)
                        .put("readingInkPages", it.readingInkPages),
                )
            }
            paper.guide?.let { entry.put("guide", JSONObject().put("path", it.path)) }
            entry.put("addedAt", StudentHandoffJSON.iso(paper.addedAtMillis))
            entry.put("updatedAt", StudentHandoffJSON.iso(paper.updatedAtMillis))
            entry.put("stamp", paper.stamp)
            // Papers keep their list order in the array, and decode reads them back in that same
            // order.
            papers.put(entry)
        }
        root.put("papers", papers)
        return root
    }

    companion object {
        const val SCHEMA = 1

        /**
         * String(bytes) decodes as UTF-8, which matches the toByteArray call in encoded.
         */
        fun decode(bytes: ByteArray): StudentHandoffManifest =
            decode(JSONObject(String(bytes)))

        /**
         * The get calls throw JSONException when a key is missing or has the wrong type, so those
         * fields are required. The opt calls fall back to org.json defaults instead of failing.
         */
        fun decode(root: JSONObject): StudentHandoffManifest {
            val source = root.getJSONObject("source")
            val papers = root.getJSONArray("papers")

            // The schema value is copied as read; this method does not compare it with SCHEMA.
            return StudentHandoffManifest(
                schema = root.getInt("schema"),
                carrier = Carrier.of(root.getString("carrier")),
                createdAtMillis = StudentHandoffJSON.parseIso(root.getString("createdAt")),
                source = Source(
                    bundleId = source.getString("bundleId"),
                    version = source.optString("version"),
                    build = source.optString("build"),
                ),
                purchase = root.optJSONObject("purchase")?.let {
                    // Once a purchase object is present, both its path and its productId are
                    // required.
                    Purchase(path = it.getString("path"), productId = it.getString("productId"))
                },
                papers = (0 until papers.length()).map { i ->
                    val p = papers.getJSONObject(i)
                    // Each paper must have a pdf object with a path, a size and a sha1, while its
                    // title and stamp may be absent.
                    val pdf = p.getJSONObject("pdf")
                    Paper(
                        fileId = p.getString("fileId"),
                        title = p.optString("title"),
                        pdf = Pdf(
                            path = pdf.getString("path"),
                            size = pdf.getLong("size"),
                            sha1 = pdf.getString("sha1"),
                        ),
                        annotations = p.optJSONObject("annotations")?.let {
                            // The path is required, but each missing count reads as 0.
                            Annotations(
                                path = it.getString("path"),
                                count = it.optInt("count"),
                                inkPages = it.optInt("inkPages"),
                                readingInkPages = it.optInt("readingInkPages"),
                            )
                        },
                        guide = p.optJSONObject("guide")?.let { Guide(path = it.getString("path")) },
                        addedAtMillis = StudentHandoffJSON.parseIso(p.getString("addedAt")),
                        updatedAtMillis = StudentHandoffJSON.parseIso(p.getString("updatedAt")),
                        stamp = p.optString("stamp"),
                    )
                },
            )
        }

        /** The schema number of [bytes], or null if they don't parse or carry no non-negative schema. */
        fun schemaOf(bytes: ByteArray): Int? =
            runCatching { JSONObject(String(bytes)).optInt("schema", -1) }
                .getOrNull()
                ?.takeIf { it >= 0 }
    }
}
