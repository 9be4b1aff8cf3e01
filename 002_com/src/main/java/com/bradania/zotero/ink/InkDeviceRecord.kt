package com.bradania.zotero.ink

import com.bradania.zotero.util.AtomicFiles
import java.io.File
import java.time.Instant
import java.util.TreeMap

/**
 * The per-file device-local record: a JSON file next to the PDF holding, per bucket, the
 * remembered basis and the active card, plus a top-level fileId binding and format version.
 * The value is immutable; every change builds a new record.
 */
class InkDeviceRecord private constructor(
    /** The decoded record tree. Immutable; rebuilt rather than mutated. */
    private val root: Map<String, Any?>,
) {
    /** The file identity binding. */
    val fileId: String? get() = root["fileId"] as? String

    /** The buckets holding remembered bases. */
    val basisBuckets: Set<Long> get() = section(BASES).keys.mapNotNullTo(mutableSetOf()) { it.toLongOrNull() }

    /** The buckets holding an active card. */
    val cardBuckets: Set<Long> get() = section(CARDS).keys.mapNotNullTo(mutableSetOf()) { it.toLongOrNull() }

    /** The remembered basis for [bucket], or null when none is remembered. */
    fun basis(bucket: Long): Basis? = (section(BASES)[bucket.toString()] as? Map<*, *>)?.let(::Basis)

    /** The active card for [bucket], or null. */
    fun card(bucket: Long): Card? = (section(CARDS)[bucket.toString()] as? Map<*, *>)?.let(Card.Companion::of)

    /** This record with [basis] remembered for [bucket]; a null [basis] clears it. */
    fun withBasis(bucket: Long, basis: Basis?): InkDeviceRecord = with(BASES, bucket, basis?.tree)

    /** This record with [card] active for [bucket]; a null [card] clears it. */
    fun withCard(bucket: Long, card: Card?): InkDeviceRecord = with(CARDS, bucket, card?.tree)

    /** The record as key-sorted UTF-8 JSON. */
    fun encode(): ByteArray = InkDocText.write(sorted(root)).toByteArray(Charsets.UTF_8)

    /**
     * Key order is ignored, so a record decoded from disk equals one built in memory with the same
     * content.
     */
    override fun equals(other: Any?): Boolean =
        other is InkDeviceRecord && sorted(root) == sorted(other.root)

    override fun hashCode(): Int = sorted(root).hashCode()

    /**
     * This device's remembered state at the moment a stroke lands in a bucket.
     *
     * On the bucket's first stroke ([startedBucket]) a proof-grade basis is kept as it is,
     * otherwise [written] is merged in, and [card] becomes the active card. On a later stroke
     * the remembered basis — or one assumed from [identityJson] — is noted as carrying
     * unrecorded local strokes, unless it already holds proof or that note.
     */
    fun afterStroke(
        bucket: Long,
        startedBucket: Boolean,
        written: Basis?,
        identityJson: String? = null,
        now: Instant = Instant.now(),
        card: Card? = null,
    ): InkDeviceRecord {
        val existing = basis(bucket)
        if (startedBucket) {
            // The retained record is dropped before comparing, because the bucket has strokes
            // again and the erase snapshot no longer applies.
            val live = existing?.withoutRetained()
            // A proof-grade basis is never displaced by the written one.
            val kept = when {
                // Proof kept at face value so the first stroke never downgrades it with the
                // write's own basis.
                live?.isProofGrade == true -> live
                written != null -> merging(live, written)
                else -> live
            }
            // Equality compares key-sorted trees, so an unchanged basis leaves the record instance
            // untouched and callers can skip saving.
            var next = if (kept != existing) withBasis(bucket, kept) else this
            if (card != null) next = next.withCard(bucket, card)
            return next
        }
        // Proof or an existing note already describes the bucket; re-noting would rebuild the
        // record for nothing.
        if (existing?.isProofGrade == true) return this
        if (existing?.unrecordedLocalStrokes == true) return this
        val base = existing
            ?: Basis.assumed(identityJson, now)
        val remembered = base.withoutRetained().noting()
        return withBasis(bucket, remembered)
    }

    /**
     * This device's remembered state when a bucket's last stroke is erased: the identity,
     * space and anchor width are kept as a retained record on the bucket's basis, which is
     * created as a retained-only basis when none is remembered. With nothing to keep, the
     * record is unchanged.
     */
    fun afterLastStrokeErased(
        bucket: Long,
        identityJson: String?,
        space: String?,
        anchorWidth: String?,
        now: Instant = Instant.now(),
    ): InkDeviceRecord {
        val retained = linkedMapOf<String, Any?>()
        identityJson?.toByteArray(Charsets.UTF_8)?.let {
            // Unparseable identity JSON is left out rather than failing; if space and anchor width
            // are also absent, the record stays unchanged.
            runCatching { InkDocText.parse(it) }.getOrNull()?.let { retained["identity"] = it }
        }
        space?.let { retained["space"] = it }
        // Raw keeps the anchor width as unquoted JSON text exactly as given, without reformatting
        // it as a number.
        anchorWidth?.let { retained["anchorWidth"] = InkDocText.Raw(it) }
        if (retained.isEmpty()) return this
        // Uses the parsed identity just stored above, so a retained-only basis gets the same block
        // id and page as the retained record.
        val base = basis(bucket) ?: Basis.retainedOnly(retained["identity"] as? Map<*, *>, now)
        return withBasis(bucket, base.withRetained(retained))
    }

    /**
     * One refresh, all buckets: for every bucket of [doc] that holds strokes in a known space,
     * a retained record is dropped and the carried basis summary is adopted when [adopts]
     * accepts it. The adopted capture time is the remote's `updatedAt`, clamped to [now] and
     * truncated to whole seconds.
     */
    fun afterRound(
        doc: ByteArray,
        remote: RemoteHeader?,
        now: Instant = Instant.now(),
    ): InkDeviceRecord {
        // An undecodable document leaves the record unchanged for every bucket rather than
        // partially applying.
        val buckets = runCatching { InkDocText.readingBuckets(doc) }.getOrNull() ?: return this
        val date = remote?.updatedAt ?: now
        // Clamping to now keeps a remote clock ahead of this device from giving a future capture
        // time; e.g. updatedAt 12:00:09.7 with now 12:00:05.2 yields 12:00:05.
        val capturedAt = Instant.ofEpochSecond(minOf(date, now).epochSecond)
        var next = this
        for (block in buckets) {
            // A block without strokes keeps whatever this device remembers.
            val tree = runCatching { InkDocText.parse(block.text.toByteArray()) as? Map<*, *> }.getOrNull() ?: continue
            val strokes = tree["strokes"] as? List<*> ?: continue
            if (strokes.isEmpty()) continue
            // A null space counts as known; only an explicitly foreign label is skipped.
            if (isUnknownLabel(tree["space"] as? String)) continue
            var basisForComparison = next.basis(block.bucket)
            // Dropping the retained record happens even when no summary is adopted, since strokes
            // now exist in the bucket.
            if (basisForComparison?.retained != null) {
                basisForComparison = basisForComparison.withoutRetained()
                // A basis that was only a retained record is dropped entirely.
                if (basisForComparison.source == "retained") basisForComparison = null
                next = next.withBasis(block.bucket, basisForComparison)
            }
            val wirebasis = (tree["basis"] as? Map<*, *>)?.let { InkDocText.write(it) } ?: continue
            val json = wirebasis.toByteArray()
            val wire = runCatching { InkDocText.parse(json) as? Map<*, *> }.getOrNull() ?: continue
            val incoming = Basis.adopting(wire, capturedAt, remote?.contentSha1) ?: continue
            // The comparison uses the basis after the retained record was removed, matching what
            // is now stored.
            if (adopts(incoming, basisForComparison)) next = next.withBasis(block.bucket, incoming)
        }
        return next
    }

    /** One round's view of the remote document. */
    class Round(
        /** The header of the document the round fetched, if any. */
        val remote: RemoteHeader?,
    )

    /**
     * One remembered observation about a reading's basis. `stale-ast` and `written` sources
     * are proof; [grade] ranks the sources.
     */
    class Basis(tree: Map<*, *>) {
        /** The decoded tree, for reading fields this build does not otherwise know about. */
        @Suppress("UNCHECKED_CAST")
        internal val tree: Map<String, Any?> = LinkedHashMap(tree) as Map<String, Any?>

        val source: String? get() = tree["source"] as? String
        val text: String? get() = tree["text"] as? String
        val blockID: String? get() = tree["blockID"] as? String

        /** Whether the record's `uniqueChecked` flag is set. */
        val uniqueChecked: Boolean get() = (tree["uniqueChecked"] as? InkDocText.Raw)?.text == "true"

        /** Whether the record's `replayed` flag is set. */
        val replayed: Boolean get() = (tree["replayed"] as? InkDocText.Raw)?.text == "true"

        /** Whether strokes were committed against this basis that are not yet recorded under it. */
        val unrecordedLocalStrokes: Boolean
            get() = (tree["unrecordedLocalStrokes"] as? InkDocText.Raw)?.text == "true"

        val capturedAt: String? get() = tree["capturedAt"] as? String

        /** The content fingerprint the basis was captured against, if known. */
        val contentSha1: String? get() = tree["contentSha1"] as? String

        /** The retained record: identity tree, space label and anchor width. */
        val retained: Map<*, *>? get() = tree["retained"] as? Map<*, *>

        /** The retained identity tree as canonical JSON, or null when there is none. */
        val retainedIdentityJson: String?
            get() = (retained?.get("identity") as? Map<*, *>)?.let { InkDocText.write(sorted(it)) }

        /** This basis's position in the trust ladder. */
        val grade: Int get() = Companion.grade(source)

        /** Whether this basis is structural proof: `stale-ast` or `written`. */
        val isProofGrade: Boolean get() = source == STALE_AST || source == WRITTEN

        /** Whether this basis holds proof that was not established by a replay. */
        val isSeenProof: Boolean get() = isProofGrade && !replayed

        /** The record as canonical JSON. */
        fun getJson(): String = InkDocText.write(sorted(tree))

        /** Whether both records carry the same evidence, ignoring the [PROVENANCE] fields. */
        fun holdsSameEvidence(other: Basis): Boolean {
            // Provenance fields are removed before comparing, so two captures of the same evidence
            // at different times compare equal.
            val a = tree - PROVENANCE
            val b = other.tree - PROVENANCE
            return sorted(a) == sorted(b)
        }

        /** This basis with the retained record dropped. */
        internal fun withoutRetained(): Basis =
            if (tree.containsKey("retained")) Basis(tree - "retained") else this

        /** This basis carrying [retained] as its retained record. */
        internal fun withRetained(retained: Map<String, Any?>): Basis =
            Basis(tree + ("retained" to retained))

        /** This basis noting that strokes were committed beneath it — see [unrecordedLocalStrokes]. */
        internal fun noting(): Basis = Basis(tree + ("unrecordedLocalStrokes" to InkDocText.Raw("true")))

        /**
         * This basis captured at [capturedAt] against the content [contentSha1]; an absent or
         * empty fingerprint is not recorded.
         */
        fun stamped(capturedAt: Instant, contentSha1: String?): Basis {
            val tree = LinkedHashMap(tree)
            tree["capturedAt"] = iso(capturedAt)
            // Omitting the key, rather than storing an empty string, keeps holdsSameEvidence from
            // seeing a spurious difference.
            if (!contentSha1.isNullOrEmpty()) tree["contentSha1"] = contentSha1
            return Basis(tree)
        }

        override fun equals(other: Any?): Boolean =
            other is Basis && sorted(tree) == sorted(other.tree)

        override fun hashCode(): Int = sorted(tree).hashCode()

        override fun toString(): String = "Basis(source=$source, blockID=$blockID)"

        companion object {
            const val STALE_AST = "stale-ast"

            const val WRITTEN = "written"

            const val SAME_ID = "same-id"

            const val RETAINED = "retained"

            /** The fields that record when and how a basis was seen rather than what it claims. */
            private val PROVENANCE = setOf(
                "capturedAt", "retained", "unrecordedLocalStrokes",
                "ownTableCapturedAt", "localRow",
            )

            /** Position rank in the trust ladder; unknown labels rank above everything. */
            fun grade(source: String?): Int = when (source) {
                "adopted" -> 2
                // Retained ranks lowest, below adopted, so any real observation outranks an erase
                // snapshot.
                RETAINED -> 1
                "span-proof" -> 4
                "moved", SAME_ID -> 3
                WRITTEN -> 5
                STALE_AST -> 6
                else -> Int.MAX_VALUE
            }

            /** The basis encoded by [json], or null when it is not a JSON object. */
            fun of(json: String): Basis? =
                runCatching { InkDocText.parse(json.toByteArray(Charsets.UTF_8)) as? Map<*, *> }
                    .getOrNull()
                    ?.let(::Basis)

            /**
             * The basis a write was made under: the fields of the wire basis, falling back to
             * the given ones. Null when there is neither a wire basis nor text nor a block id.
             */
            fun written(
                wireBasisJson: String?,
                text: String? = null,
                blockID: String? = null,
                kind: String? = null,
                page: Int? = null,
                lastPage: Int? = null,
                now: Instant = Instant.now(),
            ): Basis? {
                val wire = wireBasisJson?.let {
                    runCatching { InkDocText.parse(it.toByteArray(Charsets.UTF_8)) as? Map<*, *> }.getOrNull()
                }
                // Returns null only when all three are absent; kind and page alone never produce a
                // written basis.
                if (wire == null && text == null && blockID == null) return null
                val out = linkedMapOf<String, Any?>()
                out["source"] = WRITTEN
                (wire?.get("blockID") ?: blockID)?.let { out["blockID"] = it }
                (wire?.get("kind") ?: kind)?.let { out["kind"] = it }
                (wire?.get("page") ?: page?.let { InkDocText.Raw(it.toString()) })?.let { out["page"] = it }
                (wire?.get("lastPage") ?: lastPage?.let { InkDocText.Raw(it.toString()) })?.let { out["lastPage"] = it }
                val wireText = wire?.get("text") as? String
                val kept = wireText ?: text
                if (kept != null) {
                    out["text"] = kept
                    // The wire's text form applies only to the wire's own text.
                    out["textForm"] = (wire?.get("textForm") as? String).takeIf { wireText != null } ?: LINE_JOIN
                }
                // Uniqueness is vouched for only when the text came from the wire together with
                // its own check; fallback text is unchecked.
                val checked = wireText != null && (wire?.get("uniqueChecked") as? InkDocText.Raw)?.text == "true"
                // Ambiguous ranges are meaningful only with a uniqueness check, so they are copied
                // just then.
                if (checked && wire != null) wire["ambiguous"]?.let { out["ambiguous"] = it }
                out["uniqueChecked"] = InkDocText.Raw(checked.toString())
                (wire?.get("identity") as? Map<*, *>)?.let { out["identity"] = it }
                out["capturedAt"] = iso(now)
                return Basis(out)
            }

            /**
             * An adopted summary: the sound fields only, with [capturedAt] as its capture time
             * and a non-empty [contentSha1] as its fingerprint. Null unless the source is proof
             * grade and the text, pages and region are within bounds.
             */
            fun adopting(wire: Map<*, *>, capturedAt: Instant, contentSha1: String?): Basis? {
                val source = wire["source"] as? String ?: return null
                val region = wire["region"] as? List<*>
                // Display-form text is only kept alongside a region.
                val text = wire["text"]
                    .takeUnless { wire["textForm"] == DISPLAY && region == null } as? String
                if (source !in listOf(STALE_AST, WRITTEN)) return null
                if (text == null && region == null) return null
                if (text != null && text.length > MAX_TEXT_UNITS) return null
                val page = number(wire["page"])
                val last = number(wire["lastPage"])
                // Pages are 1-based and at most 100000; a present but non-numeric page rejects the
                // whole summary.
                if (wire["page"] != null && (page == null || page < 1.0 || page > 100000.0)) return null
                // Last page must not precede the first and spans at most 2000 pages; with no page,
                // only last >= 1 is enforced.
                if (wire["lastPage"] != null && (last == null || last < (page ?: 1.0) ||
                        last - (page ?: last) > 2000.0
                    ) ) return null
                if (region != null) {
                    // The region must be exactly four finite numbers, matching what Card requires.
                    if (region.size != 4 || region.any {
                            val d = number(it); d == null || !d.isFinite()
                        }) return null
                }
                // Every ambiguous range is a pair of numbers with 0 <= start <= end.
                val ambiguous = wire["ambiguous"] as? List<*>
                val rangesOk = (ambiguous ?: emptyList<Any>()).all { range ->
                    val pair = range as? List<*>
                    val start = pair?.getOrNull(0)?.let(::number)
                    val end = pair?.getOrNull(1)?.let(::number)
                    pair != null && pair.size == 2 && start != null && end != null &&
                        start >= 0.0 && start <= end
                }
                // Malformed ambiguous ranges do not reject the summary; they only clear the
                // uniqueness check and drop the ranges.
                val uniqueChecked = text != null &&
                    (wire["uniqueChecked"] as? InkDocText.Raw)?.text == "true" &&
                    rangesOk

                // An absent field is sound; a present one is a finite number in (0, limit].
                fun sound(key: String, limit: Double): Boolean {
                    val value = wire[key]
                    val number = number(value)
                    return value == null ||
                        (number != null && number.isFinite() && number > 0.0 && number <= limit)
                }

                // Row fields are all-or-nothing: one out-of-range value drops all three rather
                // than rejecting the summary.
                val rowOk = sound("rowWidth", MAX_ROW_POINTS) &&
                    sound("rowHeight", MAX_ROW_POINTS) &&
                    sound("textScale", MAX_TEXT_SCALE)
                val tree = linkedMapOf<String, Any?>()
                tree["source"] = source
                listOf("estimator", "blockID", "kind", "page", "lastPage").forEach { name ->
                    wire[name]?.let { tree[name] = it }
                }
                if (text != null) {
                    tree["text"] = text
                    wire["textForm"]?.let { tree["textForm"] = it }
                }
                if (uniqueChecked && ambiguous != null) tree["ambiguous"] = ambiguous
                tree["uniqueChecked"] = InkDocText.Raw(uniqueChecked.toString())
                if (region != null) tree["region"] = region
                if (rowOk) {
                    for (field in listOf("rowWidth", "rowHeight", "textScale")) {
                        wire[field]?.let { tree[field] = it }
                    }
                }
                tree["capturedAt"] = iso(capturedAt)
                if (!contentSha1.isNullOrEmpty()) tree["contentSha1"] = contentSha1
                return Basis(tree)
            }

            /** A `same-id` basis assumed from the identity snapshot [identityJson]. */
            internal fun assumed(identityJson: String?, now: Instant): Basis {
                val identity = identityJson?.let {
                    runCatching { InkDocText.parse(it.toByteArray(Charsets.UTF_8)) as? Map<*, *> }.getOrNull()
                }
                return Basis(named(SAME_ID, identity, now))
            }

            /** A basis holding nothing but what a retained record needs. */
            internal fun retainedOnly(identity: Map<*, *>?, now: Instant): Basis =
                Basis(named(RETAINED, identity, now))

            /** A minimal tree: [source], the identity's block id and source page, unchecked. */
            private fun named(source: String, identity: Map<*, *>?, now: Instant): Map<String, Any?> {
                val out = linkedMapOf<String, Any?>()
                out["source"] = source
                (identity?.get("blockID") as? String)?.let { out["blockID"] = it }
                // A single source page fills both page and lastPage, making a one-page span.
                identity?.get("sourcePage")?.let {
                    out["page"] = it
                    out["lastPage"] = it
                }
                out["uniqueChecked"] = InkDocText.Raw("false")
                out["capturedAt"] = iso(now)
                return out
            }

            /**
             * Only Raw values count as numbers; a quoted JSON string such as "3" yields null.
             */
            private fun number(value: Any?): Double? =
                (value as? InkDocText.Raw)?.text?.toDoubleOrNull()
        }
    }

    private fun section(name: String): Map<String, Any?> =
        (root[name] as? Map<String, Any?>) ?: emptyMap()

    private fun with(name: String, bucket: Long, value: Map<*, *>?): InkDeviceRecord {
        val sectionMap = LinkedHashMap(section(name))
        // Buckets are keyed by their decimal string, since JSON object keys are strings; clearing
        // a missing bucket still rebuilds the record.
        if (value == null) sectionMap.remove(bucket.toString()) else sectionMap[bucket.toString()] = value
        val root = LinkedHashMap(root)
        root[name] = sectionMap
        return InkDeviceRecord(root)
    }

    /**
     * The active card: an optional page, a region of four finite numbers and a finite row
     * width and height.
     */
    class Card(
        val page: Int?,
        val region: List<Double>,
        val rowWidth: Double,
        val rowHeight: Double,
    ) {
        init {
            // Card.of relies on these checks throwing, so a malformed stored card reads back as
            // null rather than a bad card.
            require(region.size == 4 && region.all { it.isFinite() }) {
                "a region is four finite numbers"
            }
            require(rowWidth.isFinite() && rowHeight.isFinite()) {
                "a row is finite"
            }
        }

        /** The card as a record tree. */
        internal val tree: Map<String, Any?>
            get() {
                val tree = linkedMapOf<String, Any?>()
                page?.let { tree["page"] = InkDocText.Raw(it.toString()) }
                tree["region"] = region.map { InkDocText.Raw(it.toString()) }
                tree["rowHeight"] = InkDocText.Raw(rowHeight.toString())
                tree["rowWidth"] = InkDocText.Raw(rowWidth.toString())
                return tree
            }

        override fun equals(other: Any?): Boolean =
            other is Card && page == other.page && region == other.region &&
                rowWidth == other.rowWidth && rowHeight == other.rowHeight

        override fun hashCode(): Int =
            ((page ?: 0) * 31 + region.hashCode()) * 31 + rowWidth.hashCode() * 17 + rowHeight.hashCode()

        override fun toString(): String =
            "Card(page=$page, region=$region, row=$rowWidth×$rowHeight)"

        companion object {
            /** The card a record tree describes, or null when any field is missing or malformed. */
            internal fun of(tree: Map<*, *>): Card? = runCatching {
                Card(
                    page = (tree["page"] as? InkDocText.Raw)?.text?.toInt(),
                    region = (tree["region"] as List<*>).map { (it as InkDocText.Raw).text.toDouble() },
                    rowWidth = (tree["rowWidth"] as InkDocText.Raw).text.toDouble(),
                    rowHeight = (tree["rowHeight"] as InkDocText.Raw).text.toDouble(),
                )
            }.getOrNull()
        }
    }

    /**
     * Load-and-save of a record file: an absent file is an empty record; an undecodable one is
     * set aside and replaced by an empty record; an unreadable one, or one that could not be
     * set aside, is `null`.
     */
    class Store(
        val file: File,
        private val fileId: String,
    ) {
        fun load(): InkDeviceRecord? {
            if (!file.exists()) return empty(fileId)
            val raw = runCatching { file.readBytes() }.getOrNull() ?: return null
            // A decode failure sets the bytes aside first; if that fails, null is returned so the
            // caller does not overwrite the only copy.
            return decode(raw) ?: if (setAside(raw)) empty(fileId) else null
        }

        fun save(record: InkDeviceRecord) {
            file.parentFile?.mkdirs()
            // The write is atomic; a false result throws, leaving the previous file in place.
            check(AtomicFiles.write(file, record.encode())) { "ink device record rename failed" }
        }

        private fun setAside(raw: ByteArray): Boolean = AtomicFiles.setAside(file, raw)
    }

    class Summary(
        val present: Boolean,
        val readable: Boolean,
        val bases: Int,
        val cards: Int,
        val bytes: Long,
    )

    companion object {
        const val FORMAT = 1

        /** `paper.pdf` → `paper.bradania-ink-device.json`, next to the document. */
        const val SUFFIX = ".bradania-ink-device.json"
        const val LINE_JOIN = "lineJoin"
        private const val DISPLAY = "display"
        const val MAX_TEXT_UNITS = 8000
        private const val MAX_ROW_POINTS = 100000.0
        private const val MAX_TEXT_SCALE = 100.0
        private const val BASES = "bases"
        private const val CARDS = "cards"

        /** The spaces this build knows; a bucket in any other space is not adopted. */
        private val KNOWN_SPACES = setOf("row", "text2", "text3")

        fun fileFor(pdf: File): File =
            File(pdf.parentFile, pdf.name.removeSuffix(".pdf") + SUFFIX)

        /** An empty record bound to [fileId]. */
        fun empty(fileId: String): InkDeviceRecord =
            InkDeviceRecord(
                linkedMapOf(
                    "bases" to linkedMapOf<String, Any?>(),
                    "cards" to linkedMapOf<String, Any?>(),
                    "fileId" to fileId,
                    "format" to InkDocText.Raw("1"),
                ),
            )

        fun summary(pdf: File): Summary {
            val file = fileFor(pdf)
            // A directory at this path counts as absent.
            if (!file.isFile) return Summary(present = false, readable = false, bases = 0, cards = 0, bytes = 0)
            val record = runCatching { file.readBytes() }.getOrNull()?.let(::decode)
            return Summary(
                present = true,
                readable = record != null,
                bases = record?.basisBuckets?.size ?: 0,
                cards = record?.cardBuckets?.size ?: 0,
                bytes = file.length(),
            )
        }

        /** The record [bytes] encode, or null unless they are an object whose sections map buckets to objects. */
        @Suppress("UNCHECKED_CAST")
        fun decode(bytes: ByteArray): InkDeviceRecord? {
            val root = runCatching { InkDocText.parse(bytes) as? Map<String, Any?> }.getOrNull() ?: return null
            for (name in listOf(BASES, CARDS)) {
                val section = root[name] ?: continue
                // A section that is not an object, or holds a non-object bucket, rejects the whole
                // record; an absent section is allowed.
                val map = section as? Map<*, *> ?: return null
                if (map.values.any { it !is Map<*, *> }) return null
            }
            return InkDeviceRecord(root)
        }

        /**
         * The basis kept when [incoming] meets [existing]. The existing basis stays when the
         * incoming one ranks lower, is a replay tying with seen proof, or holds the same
         * evidence at the same grade; otherwise the incoming basis wins and inherits the
         * existing retained record. Either way the unrecorded-strokes note is never lost.
         */
        fun merging(existing: Basis?, incoming: Basis): Basis {
            if (existing == null) return incoming
            // A replayed basis tying with proof that was actually seen counts as lesser; for
            // example a replayed written (5) never displaces a seen written (5), but does displace
            // a replayed one.
            val lesser = incoming.grade < existing.grade ||
                (incoming.grade == existing.grade && incoming.replayed && existing.isSeenProof)
            val newest = when {
                // The incoming basis replaces the existing one only when it ranks at least as high
                // and either outranks it or carries different evidence; a same-grade copy that
                // differs only in provenance fields keeps the existing basis, so capture times and
                // notes are not churned.
                !lesser && (incoming.grade != existing.grade || !existing.holdsSameEvidence(incoming)) -> incoming
                else ->
                    return if (incoming.unrecordedLocalStrokes && !existing.unrecordedLocalStrokes)
                        existing.noting() else existing
            }
            val kept = when {
                // A newer basis inherits the existing retained record so that a later refresh can
                // still drop it; a retained record the incoming basis already carries is kept as
                // is.
                newest.retained == null && existing.retained != null ->
                    Basis(newest.tree + ("retained" to existing.retained))
                else -> newest
            }
            // The note that local strokes await recording survives every merge, so adopts() keeps
            // refusing to replace this basis until the strokes are recorded.
            return if (existing.unrecordedLocalStrokes && !kept.unrecordedLocalStrokes)
                kept.noting() else kept
        }

        /**
         * Whether an adopted summary replaces the remembered basis: never over seen proof or
         * unrecorded local strokes; over replayed proof at an equal or higher grade; otherwise
         * only at a strictly higher grade.
         */
        fun adopts(incoming: Basis, existing: Basis?): Boolean = when {
            existing == null -> true
            existing.isSeenProof -> false
            existing.unrecordedLocalStrokes -> false
            // Replayed proof can be displaced by an equal grade, so a seen stale-ast summary (6)
            // replaces a replayed stale-ast basis (6), while anything below stays strictly lower.
            existing.replayed && existing.isProofGrade -> incoming.grade >= existing.grade
            else -> incoming.grade > existing.grade
        }

        /** [instant] as ISO-8601, truncated to whole seconds. */
        internal fun iso(instant: Instant): String =
            Instant.ofEpochSecond(instant.epochSecond).toString()

        private fun isUnknownLabel(space: String?): Boolean =
            space != null && space !in KNOWN_SPACES

        /** [value] with every map, at any depth, replaced by a key-sorted copy. */
        internal fun sorted(value: Any?): Any? = when (value) {
            is Map<*, *> -> TreeMap<String, Any?>().apply {
                // Keys are assumed to be strings; a non-string key throws ClassCastException.
                for ((k, v) in value) put(k as String, sorted(v))
            }
            is List<*> -> value.map(::sorted)
            else -> value
        }
    }

    /** The `updatedAt` and `contentSha1` header fields of a fetched document. */
    class RemoteHeader(
        val updatedAt: Instant?,
        val contentSha1: String?,
    ) {
        companion object {
            /**
             * The header of [doc], or null when there is no document or it is not a JSON
             * object; unparseable or empty fields are null.
             */
            fun of(doc: ByteArray?): RemoteHeader? {
                if (doc == null) return null
                val root = runCatching { InkDocText.parse(doc) as? Map<*, *> }.getOrNull() ?: return null
                val updatedAt = (root["updatedAt"] as? String)
                    ?.let { runCatching { Instant.parse(it) }.getOrNull() }
                // An empty fingerprint becomes null so it is never stamped onto an adopted basis.
                val contentSha1 = (root["contentSha1"] as? String)?.takeIf(String::isNotEmpty)
                return RemoteHeader(updatedAt, contentSha1)
            }
        }
    }
}
