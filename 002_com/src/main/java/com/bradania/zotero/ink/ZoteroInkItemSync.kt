package com.bradania.zotero.ink

import com.bradania.zotero.annotations.ZoteroSortIndex
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.ListingTrust
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroConflictException
import com.bradania.zotero.zotero.ZoteroDecodingException
import com.bradania.zotero.zotero.ZoteroNotFoundException
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException
import kotlin.math.abs

/**
 * Two-way sync between a paper's ink strokes and its Zotero ink-annotation
 * child items.
 *
 * Zotero stores an ink annotation's shape as `paths`: an array of strokes,
 * each a flat `[x1, y1, x2, y2, …]` in PDF coordinates. The listing is
 * decoded through the core's [BradaniaCore.zoteroInkDecode].
 *
 * A remote edit wins, and so does a remote deletion:
 *
 * - an item Zotero no longer lists, and that Zotero confirms as gone when
 *   asked about it directly ([goneKeys]), takes the strokes bound to it out
 *   of the document;
 * - an item whose version moved since we last saw it is a remote edit, so the
 *   strokes bound to it are replaced by what Zotero now holds;
 * - an item we have never seen is imported; keyless strokes on its page that
 *   draw one of its paths are adopted instead of drawn again;
 * - an item with fewer local strokes than drawable paths is patched with the
 *   strokes that remain, or deleted when none remain;
 * - a drawn stroke with no key at all is created as a Zotero ink item and the
 *   returned key written back into the document.
 */
class ZoteroInkItemSync(
    private val client: ZoteroClient,
    private val attachmentKey: String,
    private val groupId: String?,
    /** Holds the `item → version` table recorded for this paper on earlier passes. */
    private val stateStore: InkSyncStateStore? = null,
    private val pageHeights: ZoteroSortIndex.PageHeights = ZoteroSortIndex.PageHeights.NONE,
) {
    data class Outcome(
        val doc: ByteArray,
        val report: Report,
        /** This paper's `item → version` table after the pass. */
        val table: InkItemTable,
    )

    data class Report(
        val pulled: Int,   // items turned into strokes here, plus items whose strokes left because Zotero lost them
        val created: Int,  // strokes turned into items there
        val updated: Int,  // item strokes pushed back to Zotero
        val deleted: Int,  // items deleted in Zotero because their strokes were erased here
        val errors: List<String>,
        val firstError: Throwable? = null,
    ) {
        val changeCount: Int get() = pulled + created + updated + deleted

        val debugLine: String
            get() = buildString {
                append("ink items ↓$pulled ↑+$created/~$updated/-$deleted")
                if (errors.isNotEmpty()) append(" · fail ${errors.size}")
            }
    }

    suspend fun sync(input: ByteArray): Outcome {
        var doc = input
        var pulled = 0
        var created = 0
        var updated = 0
        var deleted = 0
        val errors = mutableListOf<String>()
        var firstError: Throwable? = null

        val remote = fetchRemote()
        val remoteByKey = remote.items.associateBy { it.key }

        val known = (stateStore?.get(attachmentKey)?.itemVersions ?: emptyMap()).toMutableMap()

        var strokes = parseLocal(doc)
        // Every key this paper's strokes carry, plus every key recorded on an
        // earlier pass.
        val keysInPlay = strokes.mapNotNull { it.zoteroKey }.toSet() + known.keys

        // Only keys that are in play and missing from the listing are asked about. A key that is
        // listed is never taken for gone.
        val gone = goneKeys(keysInPlay.filterNot { remoteByKey.containsKey(it) }.toSortedSet(), keysInPlay, remote)

        // ── Strokes that draw the same path of one item more than once ──
        val crowded = duplicateStrokeIds(strokes, remoteByKey.mapValues { (_, item) -> drawablePathCount(item.paths) })
        if (crowded.isNotEmpty()) {
            for (id in crowded) doc = removeStroke(doc, id)
            strokes = parseLocal(doc)
        }

        // ── 1. Strokes whose item is gone are gone too ──
        val dead = strokes.filter { it.zoteroKey != null && it.zoteroKey in gone }
        if (dead.isNotEmpty()) {
            for (stroke in dead) doc = removeStroke(doc, stroke.id)
            pulled += dead.mapNotNull { it.zoteroKey }.toSet().size
        }
        // A gone key is dropped from the table so it cannot come back as "seen" if it reappears. A
        // later listing of it would import it again.
        known.keys.removeAll(gone)

        // ── 2. Decide for each item Zotero lists ──
        for (item in remoteByKey.values) {
            val mine = strokes.filter { it.zoteroKey == item.key }
            val seen = known[item.key]
            when {
                // This branch also covers strokes adopted or created on a pass whose table was
                // never saved.
                seen == null && mine.isNotEmpty() -> {
                    // Already ours but not recorded. Record and leave the
                    // strokes be — re-importing them would draw the drawing twice.
                    known[item.key] = item.version
                }
                seen == null -> {
                    doc = importItem(doc, item, strokes)
                    pulled += 1
                    known[item.key] = item.version
                }
                // An equal or lower version means no remote edit, and the strokes stay as they
                // are.
                item.version > seen -> {
                    // The item changed in Zotero. Replace what we drew from it
                    // with what it now holds.
                    for (stroke in mine) doc = removeStroke(doc, stroke.id)
                    // Passing an empty list stops keyless strokes from being adopted here. The
                    // item's old strokes were just removed, so the new ones are drawn fresh.
                    doc = importItem(doc, item, emptyList())
                    pulled += 1
                    known[item.key] = item.version
                }
            }
        }

        // The import can bind keyless strokes to an item's key, so read the
        // strokes again before pushing anything back.
        strokes = parseLocal(doc)

        // ── 3. Push strokes erased here to the item they came from ──
        for (item in remoteByKey.values) {
            // Items first imported this pass are now in known at their listed version, so they can
            // reach the checks below. They will not be pushed, because import draws every drawable
            // path.
            val seen = known[item.key] ?: continue
            // A remote edit that was just pulled in wins over any local erase.
            if (item.version > seen) continue

            val mine = strokes.filter { it.zoteroKey == item.key }
            // Only a shortfall is pushed. Extra local strokes on an item are not sent back to it.
            if (mine.size >= drawablePathCount(item.paths)) continue

            if (mine.isEmpty()) {
                // Every stroke of the item was erased here: delete the item.
                try {
                    // Deleting at the listed version lets Zotero reject the delete if the item
                    // changed since the listing.
                    deleteAtListedVersion(item.key, item.version)
                    known.remove(item.key)
                    deleted += 1
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    errors += "ink delete: ${e.message ?: e.javaClass.simpleName}"
                    if (firstError == null) firstError = e
                }
                continue
            }

            try {
                val patch = JSONObject()
                    .put("pageIndex", item.pageIndex)
                    .put("paths", pathsJson(mine.map { pdfPath(it.points) }))
                    .put("width", item.width)
                val patched = ZoteroSortIndex.stamp(
                    JSONObject(String(
                        BradaniaCore.zoteroInkPatch(patch.wire()), Charsets.UTF_8)), pageHeights)
                // The table takes the version Zotero returns after the patch. Without it, the next
                // pass would see its own patch as a remote edit and redraw the item.
                known[item.key] = patchRetrying(item.key, patched, item.version)
                updated += 1
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errors += "ink update: ${e.message ?: e.javaClass.simpleName}"
                if (firstError == null) firstError = e
            }
        }

        // ── 4. Push strokes with no Zotero half, as new ink items ──
        // Grouped by what one item has to be consistent about: page, colour
        // and width.
        val pending = strokes.filter { it.zoteroKey == null && it.points.isNotEmpty() }
        // Width is bucketed to half points, so 1.2 and 1.3 share an item (both round to 2 half
        // points, width 1.0). Alpha is dropped from the colour.
        for ((spot, group) in pending.groupBy { groupKey(it.pageIndex, it.color, it.width) }) {
            try {
                val spec = JSONObject()
                    .put("parentItem", attachmentKey)
                    .put("pageIndex", spot.pageIndex)
                    .put("paths", pathsJson(group.map { pdfPath(it.points) }))
                    .put("width", spot.width)
                    .put("colorHex", spot.colorHex)
                val item = ZoteroSortIndex.stamp(
                    JSONObject(String(BradaniaCore.zoteroInkWrite(spec.wire()), Charsets.UTF_8)), pageHeights)
                // A failed create leaves the group keyless, so it is tried again on the next pass.
                val key = client.createItems(listOf(item), groupId).firstOrNull()
                    ?: throw ZoteroDecodingException("Zotero returned no key for the ink item")
                // If the follow-up fetch fails, version 0 is recorded. Any real version is higher,
                // so the next pass replaces these strokes from Zotero.
                val version = runCatching { client.fetchItem(key, groupId).version }.getOrDefault(0)
                val map = JSONObject()
                for (stroke in group) map.put(stroke.id, key)
                // The key is written back to every stroke of the group. The next pass then sees
                // them as bound and will not create the item twice.
                doc = BradaniaCore.inkSetZoteroKeys(doc, JSONObject().put("keys", map).wire())
                known[key] = version
                created += 1
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errors += "ink create: ${e.message ?: e.javaClass.simpleName}"
                if (firstError == null) firstError = e
            }
        }

        return Outcome(doc, Report(pulled, created, updated, deleted, errors, firstError),
            InkItemTable(stateStore, attachmentKey, known.toMap()))
    }

    /**
     * The keys among [absent] to treat as gone.
     *
     * A key missing from the listing is not taken as deleted on the
     * listing's word: Zotero is asked about it directly, together with the
     * paper's attachment, and only a key the answer does not hold counts as
     * gone. At most [GONE_CHECKS_PER_ROUND] keys are asked about per pass.
     */
    private suspend fun goneKeys(
        absent: Set<String>,
        known: Set<String>,
        listing: RemoteListing,
    ): Set<String> {
        if (absent.isEmpty()) return emptySet()
        // A listing answered by the nearer server cannot prove a deletion, so no key is dropped at
        // all. That holds even if the direct check would have agreed.
        val verdict = ListingTrust.verdict(known, listing.listedKeys, listing.answeredByNearer)
        if (verdict is ListingTrust.Verdict.AnsweredByNearer) {
            DiagnosticLog.record("ink-items",
                "$attachmentKey ${absent.size} known item(s) not listed, none taken for deleted: ${verdict.reasonCode}")
            return emptySet()
        }
        if (!verdict.allowsDeletion) {
            DiagnosticLog.record("ink-items",
                "$attachmentKey listing not believed (${verdict.reasonCode}): asking zotero.org about ${absent.size} item(s)")
        }
        // take() on a sorted set means the same lowest keys are asked about first on every pass.
        // Keys past the cap wait until earlier ones clear.
        val asked = absent.take(GONE_CHECKS_PER_ROUND)
        return try {
            // The attachment is asked about together with the children, so its presence shows the
            // answer covers this paper.
            val held = client.heldKeys(listOf(attachmentKey) + asked, groupId)
            when {
                held.answeredByNearer -> {
                    DiagnosticLog.record("ink-items",
                        "$attachmentKey ${absent.size} known item(s) not listed, none taken for deleted: the nearer Zotero answered")
                    emptySet()
                }
                // An answer without the paper's own attachment proves nothing
                // about its children.
                attachmentKey !in held.keys -> {
                    DiagnosticLog.record("ink-items",
                        "$attachmentKey ${absent.size} known item(s) not listed, none taken for deleted: the paper's attachment was not in the answer")
                    emptySet()
                }
                else -> asked.filterNot { it in held.keys }.toSet().also { gone ->
                    if (absent.size > asked.size || gone.size < asked.size) {
                        DiagnosticLog.record("ink-items",
                            "$attachmentKey ${absent.size} known item(s) not listed: ${gone.size} gone, ${asked.size - gone.size} still held" +
                                (if (absent.size > asked.size) ", ${absent.size - asked.size} for a later round" else ""))
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DiagnosticLog.record("ink-items",
                "$attachmentKey ${absent.size} known item(s) not listed, none taken for deleted: not confirmed (${e.javaClass.simpleName})")
            emptySet()
        }
    }

    private suspend fun fetchRemote(): RemoteListing {
        val response = client.childListing(attachmentKey, "annotation", groupId)
        val listed = response.items
        val items = JSONArray()
        for (item in listed) {
            items.put(JSONObject()
                .put("key", item.key)
                .put("version", item.version)
                .put("data", item.data))
        }
        val decoded = JSONArray(String(
            BradaniaCore.zoteroInkDecode(items.toString().toByteArray(Charsets.UTF_8)), Charsets.UTF_8))

        return RemoteListing(decodedInk(decoded), listed.map { it.key }.toSet(), response.answeredByNearer)
    }

    /** Reads one `zoteroInkDecode` reply into [RemoteInk]s. */
    private fun decodedInk(decoded: JSONArray): List<RemoteInk> = (0 until decoded.length()).map { i ->
        val o = decoded.getJSONObject(i)
        // An item with no paths decodes to an empty list. It has zero drawable paths and is never
        // pushed or deleted from here.
        val paths = o.optJSONArray("paths") ?: JSONArray()
        RemoteInk(
            key = o.getString("key"),
            version = o.optInt("version"),
            pageIndex = o.optInt("pageIndex"),
            colorHex = o.optString("colorHex").ifEmpty { null },
            width = o.optDouble("width", 2.0),
            paths = (0 until paths.length()).map { p ->
                val flat = paths.getJSONArray(p)
                (0 until flat.length()).map { c -> flat.getDouble(c) }
            },
        )
    }

    private suspend fun deleteAtListedVersion(key: String, version: Int) {
        try {
            client.deleteItem(key, version, groupId)
        } catch (e: ZoteroConflictException) {
            // The item moved on since it was listed. That is a remote edit,
            // which wins over the local erase, so the item is not deleted.
            throw e
        } catch (_: ZoteroNotFoundException) {
            // Already gone.
        }
    }

    /**
     * PATCH [patch] at [knownVersion], retrying once on a conflict at the
     * version the conflict reports, or at the item's current version when it
     * reports none. Returns the version Zotero answers with.
     */
    private suspend fun patchRetrying(key: String, patch: JSONObject, knownVersion: Int): Int {
        var version = knownVersion
        var conflicts = 0
        while (true) {
            try {
                return client.patchItem(key, patch, version, groupId)
            } catch (e: ZoteroConflictException) {
                if (conflicts >= 1) throw e
                conflicts += 1
                // Only one retry is made. A second conflict is thrown to the caller and shows up
                // in Report.errors.
                version = e.currentVersion ?: client.fetchItem(key, groupId).version
            }
        }
    }

    /**
     * Draws [item]'s drawable paths into [doc] as strokes bound to its key.
     * A keyless stroke in [existing] on the same page whose path matches one
     * of the item's is given the item's key instead of being drawn again.
     */
    private fun importItem(doc: ByteArray, item: RemoteInk, existing: List<LocalStroke>): ByteArray {
        var out = doc
        // associateBy keeps the last stroke for each identical path. remove() then lets each
        // keyless stroke be adopted by at most one path of this item.
        val unkeyed = existing
            .filter { it.zoteroKey == null && it.pageIndex == item.pageIndex }
            .associateBy { pdfPath(it.points) }
            .toMutableMap()
        val adopt = JSONObject()
        // The floor of 0.5 matches GroupKey.width, so a zero or negative remote width still draws.
        val width = item.width.coerceAtLeast(0.5)
        val color = rgbaFromHex(item.colorHex)
        for (path in item.paths) {
            // A path shorter than one x,y pair is not drawable; it also does not count toward
            // drawablePathCount.
            if (path.size < 4) continue
            // Adoption matches on exact equality with the rounded pdfPath of a keyless stroke, not
            // on SAME_POINT_TOLERANCE. A remote path that was sampled or rounded differently is
            // drawn as a fresh stroke.
            val mine = unkeyed.remove(path.map { round3(it) })
            if (mine != null) {
                adopt.put(mine.id, item.key)
                continue
            }
            val points = JSONArray()
            var i = 0
            var n = 0
            while (i + 1 < path.size) {
                // Timestamps are synthetic, 10 ms apart, and pressure is fixed at 1.0, because
                // Zotero paths carry neither.
                points.put(JSONObject().put("x", path[i]).put("y", path[i + 1]).put("t", n * 0.01).put("p", 1.0))
                i += 2
                n += 1
            }
            // Unreachable for paths that pass the size check above, since four coordinates already
            // give two points.
            if (points.length() < 2) continue

            val stroke = JSONObject()
                .put("pageIndex", item.pageIndex)
                .put("tool", "pen")
                .put("color", color)
                .put("width", width)
                .put("points", points)
                .put("documentId", attachmentKey)
                .put("zoteroKey", item.key)
            out = BradaniaCore.inkAddStroke(out, stroke.wire())
        }
        // Adopted before the caller reads the strokes again — otherwise the
        // keyless copy would be pushed back as its own new item.
        if (adopt.length() > 0) {
            out = BradaniaCore.inkSetZoteroKeys(out, JSONObject().put("keys", adopt).wire())
        }
        return out
    }

    private fun removeStroke(doc: ByteArray, strokeId: String): ByteArray =
        BradaniaCore.inkRemoveStroke(doc, JSONObject().put("strokeId", strokeId).wire())

    private fun pathsJson(paths: List<List<Double>>): JSONArray = JSONArray(paths.map { JSONArray(it) })

    private fun JSONObject.wire(): ByteArray = toString().toByteArray(Charsets.UTF_8)

    data class RemoteInk(
        val key: String,
        val version: Int,
        val pageIndex: Int,
        val colorHex: String?,
        val width: Double,
        val paths: List<List<Double>>, // flat [x1,y1,x2,y2,…] in PDF coords
    )

    class RemoteListing(
        val items: List<RemoteInk>,
        /** Every item Zotero listed, drawing or not. */
        val listedKeys: Set<String>,
        /** The listing was answered by a server that may not be current. */
        val answeredByNearer: Boolean,
    )

    data class LocalStroke(
        val id: String,
        val pageIndex: Int,
        val zoteroKey: String?,
        val color: String, // RGBA
        val width: Double,
        val points: List<Pair<Double, Double>>, // PDF coords
    )

    data class GroupKey(val pageIndex: Int, val colorHex: String, val halfWidth: Int) {
        // halfWidth is the width counted in half points.
        val width: Double get() = (halfWidth / 2.0).coerceAtLeast(0.5)
    }

    companion object {
        /** Most points a stroke contributes to a Zotero path; longer strokes are sampled down. */
        const val MAX_PATH_POINTS = 200

        /** Most unlisted items asked about directly in one pass; the rest wait for a later one. */
        const val GONE_CHECKS_PER_ROUND = 49

        /** Two paths are the same drawing when every coordinate is within this (PDF pt). */
        private const val SAME_POINT_TOLERANCE = 0.05

        /** Reads the strokes of every PDF page of [doc]. */
        internal fun parseLocal(doc: ByteArray): List<LocalStroke> {
            // A document without a "pdf" array has no strokes, so every recorded item with no
            // strokes counts as erased in step 3.
            val pdf = JSONObject(String(doc, Charsets.UTF_8)).optJSONArray("pdf") ?: return emptyList()
            val out = mutableListOf<LocalStroke>()
            for (p in 0 until pdf.length()) {
                val page = pdf.getJSONObject(p)
                val pageIndex = page.getInt("pageIndex")
                val strokes = page.optJSONArray("strokes") ?: continue
                for (s in 0 until strokes.length()) {
                    val stroke = strokes.getJSONObject(s)
                    val pts = stroke.optJSONArray("points") ?: JSONArray()
                    out += LocalStroke(
                        id = stroke.getString("id"),
                        pageIndex = pageIndex,
                        zoteroKey = stroke.optString("zoteroKey").ifEmpty { null },
                        color = stroke.optString("color", "#000000ff"),
                        width = stroke.optDouble("width", 2.0),
                        points = (0 until pts.length()).map { i ->
                            val pt = pts.getJSONObject(i)
                            pt.getDouble("x") to pt.getDouble("y")
                        },
                    )
                }
            }
            return out
        }

        /**
         * A stroke's points as one flat Zotero path, sampled down to about
         * [MAX_PATH_POINTS] points and rounded to three decimals.
         */
        internal fun pdfPath(points: List<Pair<Double, Double>>): List<Double> {
            val count = points.size
            if (count == 0) return emptyList()
            // Integer division makes the sampling uneven above the cap. 399 points gives step 1,
            // so all 399 are kept. 400 points gives step 2 and about 200 are kept, so a path can
            // run to almost twice MAX_PATH_POINTS.
            val step = maxOf(1, count / MAX_PATH_POINTS)
            // Sized for count / step sampled points plus the forced last point, doubled for x and
            // y. Example: 450 points gives step 2, 225 sampled points and room for 227 pairs.
            val out = ArrayList<Double>((count / step + 2) * 2)
            // always include the last point
            var i = 0
            while (true) {
                val (x, y) = points[i]
                out += round3(x)
                out += round3(y)
                if (i == count - 1) break
                // Clamping to the last index means the final point is always emitted, even when
                // the step would jump past it. Example: 5 points, step 2 visits 0, 2, 4; 6 points
                // visits 0, 2, 4, 5.
                i = minOf(i + step, count - 1)
            }
            // A one-point stroke becomes a segment 0.1 pt long to the right. The path then has 4
            // coordinates and passes drawablePathCount's size >= 4 rule.
            if (out.size == 2) { // a single point: Zotero needs a real segment
                out += round3(out[0] + 0.1)
                out += out[1]
            }
            return out
        }

        internal fun round3(v: Double): Double {
            val n = 1000.0
            return Math.round(v * n) / n
        }

        /** The paths of a remote item that draw something: at least two points. */
        internal fun drawablePathCount(paths: List<List<Double>>): Int =
            paths.count { it.size >= 4 }

        /**
         * Strokes bound to an item that outnumber the item's drawable paths
         * ([pathCounts]) and draw the same path as another stroke of that
         * item. One stroke per distinct path is kept.
         */
        internal fun duplicateStrokeIds(local: List<LocalStroke>, pathCounts: Map<String, Int>): Set<String> {
            val out = LinkedHashSet<String>()
            for ((key, allStrokes) in local.filter { it.zoteroKey != null }.groupBy { it.zoteroKey!! }) {
                val held = pathCounts[key] ?: continue
                // A key with no more strokes than drawable paths is left alone, even if two of its
                // strokes coincide.
                if (allStrokes.size <= held) continue
                val ranked = allStrokes.sortedWith(
                    compareByDescending<LocalStroke> { it.points.size }.thenBy { it.id })
                val kept = mutableListOf<List<Double>>()
                for (stroke in ranked) {
                    val p = pdfPath(stroke.points)
                    if (kept.any { samePath(it, p) }) out += stroke.id else kept += p
                }
            }
            return out
        }

        /** Point-by-point equality within [SAME_POINT_TOLERANCE]. */
        private fun samePath(a: List<Double>, b: List<Double>): Boolean =
            a.size == b.size && a.indices.all { abs(a[it] - b[it]) <= SAME_POINT_TOLERANCE }

        /** Strokes that may share an item: same page, same pen. */
        internal fun groupKey(pageIndex: Int, colorRgba: String, width: Double) =
            GroupKey(pageIndex, rgbHex(colorRgba), Math.round(width * 2).toInt())

        /** `#rrggbb` from an `#rrggbb` or `#rrggbbaa` colour; a fixed grey otherwise. */
        internal fun rgbHex(color: String): String {
            val hex = color.removePrefix("#").lowercase()
            // The operators group as (length invalid) || (not hex), so either failure gives the
            // grey fallback.
            if (hex.length != 6 && hex.length != 8 || hex.toLongOrNull(16) == null) return "#333333"
            return "#" + hex.substring(0, 6)
        }

        internal fun rgbaFromHex(hex: String?): String {
            val h = hex?.removePrefix("#")?.lowercase()
            // Only the 6-digit form is accepted. An 8-digit remote colour also falls back to grey
            // with full alpha.
            return if (h != null && h.length == 6 && h.toLongOrNull(16) != null) "#${h}ff" else "#333333ff"
        }
    }
}
