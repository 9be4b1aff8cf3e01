/*
 * Builds a coarse, text-free layout identity for a PDF from document facts and decoded structure
 * blocks, and serialises it. make normalises producer, creator and font names, then picks the
 * modal page size, a column estimate, the modal body size and a median text band. It hashes
 * producer, fonts and page size into templateSignature. The instance offers a digest, a canonical
 * sorted-key JSON that fromJson reads back, bounded log parameters, and the set of letter runs its
 * JSON may contain. blocks, rects and lines decode structure JSON into the nested Block, Rect and
 * Line types.
 */
package com.bradania.mendeley.reading

import com.bradania.mendeley.observability.UsageMeter
import com.bradania.zotero.reading.JsonText
import com.bradania.zotero.reading.SwiftText
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The layout identity of a PDF, expressed only in coarse, allow-listed values.
 *
 * The signature combines the producer with fonts and page size; the fingerprint
 * additionally keeps column count, body size and text band.
 *
 * Raw producer text is filtered through an allow-list because it may contain
 * paths, licences and registered-user strings. Text content is never represented.
 */
data class LayoutFingerprint(
    val producer: String?,
    val creator: String?,
    val fonts: List<String>,
    val pageWidthMm: Int,
    val pageHeightMm: Int,
    val pages: String,
    val columns: Int,
    val bodyFontSize: Double,
    val textTopPercent: Int,
    val textBottomPercent: Int,
    val estimatorVersion: Int,
    val appVersion: String,
    val anomalies: Map<String, Int>,
    val templateSignature: String,
) {
    /** First 16 hex digits of a SHA-256 over the signature and the layout measurements. */
    val digest: String
        get() = hex(
            "$templateSignature|$estimatorVersion|$columns|$bodyFontSize|$textTopPercent|$textBottomPercent|$anomalyList",
            chars = 16,
        )

    /** Canonical JSON with sorted keys; absent producer or creator is omitted. */
    fun json(): String {
        // Sorted keys make the serialization stable, so equal fingerprints produce identical text.
        val fields = sortedMapOf<String, String>()
        // Anomaly counts are re-sorted by code and turned into number strings before JsonText
        // writes them, so the map's own order never changes the output.
        fields["anomalies"] = JsonText.objectOf(anomalies.toSortedMap().mapValues { it.value.toString() }, indent = 1)
        fields["appVersion"] = JsonText.string(appVersion)
        fields["bodyFontSize"] = JsonText.number(bodyFontSize)
        fields["columns"] = columns.toString()
        creator?.let { fields["creator"] = JsonText.string(it) }
        fields["estimatorVersion"] = estimatorVersion.toString()
        fields["fonts"] = JsonText.arrayOf(fonts.map(JsonText::string), indent = 1)
        fields["pageHeightMm"] = pageHeightMm.toString()
        fields["pageWidthMm"] = pageWidthMm.toString()
        fields["pages"] = JsonText.string(pages)
        producer?.let { fields["producer"] = JsonText.string(it) }
        fields["templateSignature"] = JsonText.string(templateSignature)
        fields["textBottomPercent"] = textBottomPercent.toString()
        fields["textTopPercent"] = textTopPercent.toString()
        return JsonText.objectOf(fields, indent = 0)
    }

    /**
     * Parses the canonical text back so the object matches json() exactly.
     */
    fun jsonObject(): JSONObject = JSONObject(json())

    /** Bounded parameters for structured logs. */
    val signalParameters: Map<String, String>
        get() = mapOf(
            "signature" to templateSignature,
            "producer" to (producer ?: "none"),
            "creator" to (creator ?: "none"),
            "fonts" to fonts.take(8).joinToString(","),
            "fonts_hash" to fontsDigest(fonts),
            "font_count" to fonts.size.toString(),
            "page" to "${pageWidthMm}x$pageHeightMm",
            "pages" to pages,
            "columns" to columns.toString(),
            "body_size" to String.format(Locale.ROOT, "%.1f", bodyFontSize),
            "text_top" to textTopPercent.toString(),
            "text_bottom" to textBottomPercent.toString(),
            "estimator" to estimatorVersion.toString(),
            "anomalies" to anomalyList.ifEmpty { "none" },
            "anomaly_count" to anomalies.values.sum().toString(),
        )

    /**
     * Eight hex digits of SHA-256 over all comma-joined family names, so logs still tell font sets
     * apart beyond the eight names listed under "fonts".
     */
    private fun fontsDigest(names: List<String>): String =
        hex(names.joinToString(","), chars = 8)

    /**
     * Lowercase hex, two digits per byte, cut to the first chars digits. digest hashes the
     * signature and measurements but not creator, pages or appVersion, so fingerprints that differ
     * only there share a digest.
     */
    private fun hex(material: String, chars: Int): String =
        MessageDigest.getInstance("SHA-256")
            .digest(material.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
            .take(chars)

    /**
     * Example: anomalies {"b": 2, "a": 1} give "a:1;b:2". An empty map gives an empty string,
     * which signalParameters reports as "none".
     */
    private val anomalyList: String
        get() = anomalies.keys.sorted()
            .joinToString(";") { code -> "$code:${anomalies[code] ?: 0}" }

    /** Letter runs that may appear in this fingerprint's JSON, plus its key names. */
    val allowedWords: Set<String>
        get() {
            // Starts from the key names. A free-text value added to json() is covered only once it
            // also joins the list looped over below.
            val keys = KEY_WORDS.toMutableSet()
            // Every free-text value that json() can emit is included, so any letter run in the
            // JSON is either a key name or comes from one of these values.
            for (text in listOfNotNull(producer, creator) + fonts + anomalies.keys + listOf(pages, appVersion, templateSignature)) {
                keys += letterRuns(text)
            }
            return keys
        }

    companion object {
        /**
         * Matches one innermost bracket pair, ASCII or full-width, whose content holds "build" in
         * any letter case or the katakana form in the pattern; buildlessContext replaces the whole
         * pair with a space.
         */
        private val BUILD_IN_BRACKETS = Regex(
            """[(\uFF08][^()\uFF08\uFF09]*(?:[Bb][Uu][Ii][Ll][Dd]|ビルド)[^()\uFF08\uFF09]*[)\uFF09]""",
        )
        /**
         * Anchor text: only producers containing it are rewritten by buildlessContext.
         */
        private const val CONTEXT = "Quartz PDFContext"
        /**
         * Tried with startsWith in list order; the first match is kept verbatim in the rewritten
         * producer.
         */
        private val SYSTEMS = listOf("Mac OS X", "macOS", "iPadOS", "iOS", "visionOS")
        /**
         * At least one dot is needed, so a bare "16" stays as it is. Non-ASCII decimal digits also
         * match, but PRODUCT_TEXT later filters them out.
         */
        private val VERSION = Regex("""(\p{Nd}+)\.\p{Nd}+(\.\p{Nd}+)*""")
        private val SPACES = Regex(" +")
        /**
         * ASCII letters and digits plus a few separators. product drops any other character
         * instead of rejecting the whole producer.
         */
        private val PRODUCT_TEXT = (('a'..'z') + ('A'..'Z') + ('0'..'9')).toSet() +
            " .-_+/:(),".toSet()
        /**
         * Narrower than PRODUCT_TEXT, with no '-', ',' or brackets, because family cuts at '-' and
         * ',' before this check.
         */
        private val FONT_TEXT = (('a'..'z') + ('A'..'Z') + ('0'..'9')).toSet() + " ._".toSet()
        /**
         * Wire string of the paragraph kind, compared against Block.kind by columns and
         * bodyFontSize.
         */
        private val PARAGRAPH = DocumentStructureEstimator.BlockKind.PARAGRAPH.wire

        /**
         * families sorts before cutting, so the alphabetically first 24 names are kept.
         */
        const val MAX_FONTS = 24
        const val PAGE_SIZE_STEP_MM = 5
        /**
         * bodyFontSize snaps point sizes to multiples of this step.
         */
        const val BODY_SIZE_STEP_PT = 0.5
        /**
         * Length cap applied after filtering, collapsing and trimming the producer.
         */
        const val MAX_PRODUCT_LENGTH = 48
        const val MAX_FONT_NAME_LENGTH = 32

        /**
         * A null structure gives no blocks, so columns falls back to 1, body size to 0.0 and the
         * text band to 0 and 0.
         */
        fun make(facts: Facts, ast: JSONObject?, anomalies: Map<String, Int>, estimatorVersion: Int = 39, appVersion: String): LayoutFingerprint =
            make(facts, ast?.let { blocks(it) } ?: emptyList(), anomalies, estimatorVersion, appVersion)

        /**
         * Producer and fonts are normalised before the signature is computed, so two files
         * differing only in build notes, patch versions or subset tags share a signature. Creator,
         * page count and layout measurements stay out of the signature. pages comes from
         * facts.pageCount, which defaults to the number of page boxes.
         */
        fun make(facts: Facts, blocks: List<Block>, anomalies: Map<String, Int>, estimatorVersion: Int = 39, appVersion: String): LayoutFingerprint {
            val producer = product(facts.producer)
            val creator = product(facts.creator)
            val fonts = families(facts.fontNames)
            val page = pageSizeMm(facts.pageBoxes)
            val band = textBand(blocks, facts.pageBoxes)
            return LayoutFingerprint(
                producer = producer,
                creator = creator,
                fonts = fonts,
                pageWidthMm = page.first,
                pageHeightMm = page.second,
                pages = UsageMeter.Band.pages(facts.pageCount),
                columns = columns(blocks, facts.pageBoxes),
                bodyFontSize = bodyFontSize(blocks),
                textTopPercent = band.first,
                textBottomPercent = band.second,
                estimatorVersion = estimatorVersion,
                appVersion = appVersion,
                anomalies = anomalies,
                templateSignature = signature(producer, fonts, page.first, page.second),
            )
        }

        /** Text-free SHA-256 identity of producer, fonts and page size. */
        fun signature(producer: String?, fonts: List<String>, pageWidthMm: Int, pageHeightMm: Int): String =
            MessageDigest.getInstance("SHA-256")
                .digest("${producer.orEmpty()}|${fonts.joinToString(",")}|${pageWidthMm}x$pageHeightMm".toByteArray(Charsets.UTF_8))
                .joinToString(separator = "") { "%02x".format(it) }
                .take(16)

        /** Build-specific producers become one shared product instead of fingerprint shards. */
        fun product(raw: String?): String? {
            // Null, or empty after trimming, gives a null producer, which json() then leaves out.
            val trimmed = raw?.let { SwiftText.trim(it, SwiftText::isWhitespaceOrNewline) } ?: return null
            if (trimmed.isEmpty()) return null
            // Producer strings that look like identities, licences or paths are not transmitted.
            val lower = trimmed.lowercase(Locale.ROOT)
            // These checks run on the untouched text, before any filtering, so a path or e-mail
            // cannot be disguised by characters that filtering would later remove.
            if ("@" in trimmed || '\\' in trimmed || trimmed.startsWith("/") ||
                "://" in trimmed || "~/" in trimmed || "licen" in lower || "registered to" in lower ||
                "user" in lower
            ) return null
            val build = buildlessContext(trimmed)
            // Every dotted version keeps only its leading component, e.g. "Word 16.0.1" becomes
            // "Word 16".
            val version = build.replace(VERSION, "$1")
            // Example: "Writer® 2.4.1 (build 77)" loses the bracketed note, becomes "Writer® 2"
            // after the version step, then drops '®' and the extra spaces to give "Writer 2".
            return version
                .filter { it in PRODUCT_TEXT }
                .replace(SPACES, " ")
                .trim(' ')
                .take(MAX_PRODUCT_LENGTH)
                .ifEmpty { null }
        }

        /** Drops bracketed build notes and keeps only the major system version before the Quartz context. */
        private fun buildlessContext(raw: String): String {
            // Bracketed notes mentioning a build (ASCII or full-width brackets) are removed first
            // so per-build producers collapse into one product.
            val withoutOptions = raw.replace(BUILD_IN_BRACKETS, " ")
            // Without the Quartz context the text is returned with only bracketed build notes
            // removed.
            val context = withoutOptions.indexOf(CONTEXT)
            if (context < 0) return withoutOptions
            val prefix = withoutOptions.substring(0, context)
            // Only a producer that starts with a known system name and contains the Quartz context
            // is rewritten; anything else passes through unchanged.
            val system = SYSTEMS.firstOrNull(prefix::startsWith) ?: return withoutOptions
            // Keeps only the first digit run after the system name, e.g. "macOS Version 14.2.1
            // Quartz PDFContext" becomes "macOS 14 Quartz PDFContext".
            val major = prefix.substring(system.length).dropWhile { it !in '0'..'9' }.takeWhile { it in '0'..'9' }
            // Example: "Mac OS X 10.15.7 Quartz PDFContext" becomes "Mac OS X 10 Quartz
            // PDFContext". A prefix with no digits gives just the system name before the context,
            // and the text after the context is kept unchanged.
            val version = if (major.isEmpty()) "" else " $major"
            return "$system$version ${withoutOptions.substring(context)}"
        }

        /** Collapses subset prefixes and style suffixes into sorted family names. */
        fun families(fontNames: List<String>): List<String> =
            fontNames.mapNotNull(::family).toSortedSet().take(MAX_FONTS)

        /**
         * Example: "Serif,Italic" gives "Serif". "ABCDEF+" is only seven characters long, so its
         * prefix is kept, and the '+' then fails the character check, giving null.
         */
        fun family(fontName: String): String? {
            var normalized = fontName
            // A six-uppercase-letter tag followed by '+' (e.g. "ABCDEF+Times-Bold") is a subset
            // prefix; it is dropped so subsets of one font share a family name ("Times").
            if (normalized.length > 7 && normalized[6] == '+' && normalized.take(6).all { it in 'A'..'Z' }) {
                normalized = normalized.drop(7)
            }
            // Cut at the first '-' or ',' to drop style suffixes; a cut at index 0 is ignored so a
            // name starting with '-' is kept whole and then rejected by the character check.
            val cut = normalized.indexOfFirst { it == '-' || it == ',' }
            if (cut > 0) {
                normalized = normalized.take(cut)
            }
            // Trimming comes after the cut, so a space before the style suffix does not end up in
            // the family name.
            normalized = SwiftText.trim(normalized, SwiftText::isWhitespaceOrNewline)
            // Any character outside letters, digits, space, '.' and '_' drops the whole font
            // rather than filtering it, so odd names never reach the fingerprint.
            if (normalized.isEmpty() || normalized.any { it !in FONT_TEXT }) return null
            // Over-long names are shortened, not rejected.
            return normalized.take(MAX_FONT_NAME_LENGTH)
        }

        /**
         * Picks the rounded size shared by the most pages; a tie goes to the larger width. With no
         * page boxes the size is 0 by 0.
         */
        fun pageSizeMm(pageBoxes: Map<Int, MediaBox>): Pair<Int, Int> =
            pageBoxes.values.groupingBy {
                roundedMm(it.width) to roundedMm(it.height)
            }.eachCount().maxWithOrNull(compareBy<Map.Entry<Pair<Int, Int>, Int>> { it.value }.thenBy { it.key.first })?.key
                ?: (0 to 0)

        /**
         * Points become millimetres at 25.4 per 72, rounded to the nearest 5. Example: 595.28 by
         * 841.89 pt is 210.0 by 297.0 mm, which gives 210 by 295; 612 by 792 pt gives 215 by 280.
         */
        fun roundedMm(points: Double): Int =
            (roundHalfAway(points * 25.4 / 72 / PAGE_SIZE_STEP_MM) * PAGE_SIZE_STEP_MM).toInt()

        /** Estimates visual columns from persisted block rectangles only. */
        fun columns(blocks: List<Block>, pageBoxes: Map<Int, MediaBox>): Int {
            // Only paragraph blocks count. Each rectangle keeps its own page number, so a block
            // spanning pages adds to each of them.
            val quadsByPage = blocks.filter { it.kind == PARAGRAPH }
                .flatMap { block -> block.rects.map { rect -> rect.page to rect } }
                .groupBy({ it.first }, { it.second })
            var measured = 0
            var columned = 0
            for ((page, quads) in quadsByPage) {
                val box = pageBoxes[page] ?: continue
                // Pages with fewer than two paragraph rectangles, or a missing or zero-width box,
                // are not counted as measured.
                if (quads.size < 2 || box.width <= 0.0) continue
                measured += 1
                // Two columns need narrow paragraph rectangles on both sides of the
                // page midpoint; full-width paragraphs do not count.
                val narrow = quads.map(Rect::width).sorted().let { it[it.size / 2] } < box.width * 0.50
                // Example: a box at x 0 with width 600 has midX 300. Widths 250, 260 and 270 give
                // a median of 260, below 300, and rectangles centred at 150 and 450 sit on both
                // sides, so the page counts as columned.
                if (narrow && quads.any { it.midX < box.midX } && quads.any { it.midX > box.midX }) {
                    columned += 1
                }
            }
            if (measured == 0) return 1
            // Two columns when at least half the measured pages look columned; with nothing
            // measured the answer is one column.
            return if (columned * 2 >= measured) 2 else 1
        }

        /**
         * The modal paragraph point size. Lines are weighted by their UTF-16 length.
         */
        fun bodyFontSize(blocks: List<Block>): Double {
            // Keyed by snapped size; each value is the summed UTF-16 length of lines at that size.
            val weight = HashMap<Double, Int>()
            for (block in blocks) {
                if (block.kind != PARAGRAPH) continue
                for (line in block.lines) {
                    val size = line.fontSize ?: continue
                    // The negated comparison also skips NaN sizes, which a plain "size <= 0.0"
                    // would let through.
                    if (!(size > 0.0)) continue
                    // Sizes are snapped to 0.5 pt steps, e.g. 10.26 becomes 10.5, so tiny
                    // rendering differences share a bucket.
                    val point = roundHalfAway(size / BODY_SIZE_STEP_PT) * BODY_SIZE_STEP_PT
                    // Empty lines still weigh 1 so a size that only occurs on empty lines is not
                    // ignored.
                    weight[point] = (weight[point] ?: 0) + line.utf16Length.coerceAtLeast(1)
                }
            }
            // Ties in weight go to the larger size; with no paragraph lines the result is 0.0.
            return weight.maxWithOrNull(compareBy<Map.Entry<Double, Int>> { it.value }.thenBy { it.key })?.key ?: 0.0
        }

        /** Median text top and bottom as whole percentages from the page top. */
        fun textBand(blocks: List<Block>, pageBoxes: Map<Int, MediaBox>): Pair<Int, Int> {
            // Page coordinates grow upward, so the highest text is the largest maxY and the lowest
            // is the smallest minY.
            val top = HashMap<Int, Double>()
            val bottom = HashMap<Int, Double>()
            for (block in blocks) {
                // Header/footer and unknown blocks are left out so running heads and page numbers
                // do not widen the text band.
                if (block.kind == DocumentStructureEstimator.BlockKind.HEADER_FOOTER.wire ||
                    block.kind == DocumentStructureEstimator.BlockKind.UNKNOWN.wire
                ) continue
                for (rect in block.rects) {
                    // Per page, the highest top and lowest bottom over all kept rectangles form
                    // that page's text extent.
                    top[rect.page] = maxOf(top[rect.page] ?: Double.NEGATIVE_INFINITY, rect.maxY)
                    bottom[rect.page] = minOf(bottom[rect.page] ?: Double.POSITIVE_INFINITY, rect.minY)
                }
            }
            val tops = mutableListOf<Int>()
            val bottoms = mutableListOf<Int>()
            // Only pages that have a page box with positive height contribute, and each adds one
            // top and one bottom, so the two lists stay the same length.
            for ((page, y) in top) {
                val box = pageBoxes[page] ?: continue
                val low = bottom[page] ?: continue
                if (box.height <= 0.0) continue
                tops += percentFromTop(y, box)
                bottoms += percentFromTop(low, box)
            }
            return median(tops) to median(bottoms)
        }

        /**
         * Example: a box at y 0 with height 800 has maxY 800, so y 720 gives 10 and y 80 gives 90.
         * Text outside the box is clamped to 0 or 100.
         */
        private fun percentFromTop(y: Double, box: MediaBox): Int =
            roundHalfAway(((box.maxY - y) / box.height).coerceIn(0.0, 1.0) * 100).toInt()

        /**
         * For an even count this takes the upper middle value; with no pages it returns 0.
         */
        private fun median(values: List<Int>): Int = values.sorted().getOrElse(values.size / 2) { 0 }

        /**
         * Math.round rounds halves upward, so -2.5 would give -2; mirroring negative values makes
         * -2.5 give -3, matching 2.5 giving 3.
         */
        private fun roundHalfAway(value: Double): Double =
            if (value < 0.0) -Math.round(-value).toDouble() else Math.round(value).toDouble()

        /** Decodes only persisted topology fields. */
        fun blocks(ast: JSONObject): List<Block> {
            // A missing "blocks" array gives no blocks, and entries that are not objects are
            // skipped.
            val blocks = ast.optJSONArray("blocks") ?: return emptyList()
            return (0 until blocks.length()).mapNotNull { index ->
                val block = blocks.optJSONObject(index) ?: return@mapNotNull null
                Block(
                    kind = block.optString("kind"),
                    rects = rects(block.optJSONArray("quads")),
                    lines = lines(block.optJSONArray("lineMap")),
                )
            }
        }

        private fun rects(quads: JSONArray?): List<Rect> {
            if (quads == null) return emptyList()
            return (0 until quads.length()).mapNotNull { index ->
                val quad = quads.optJSONObject(index) ?: return@mapNotNull null
                val topLeft = quad.optJSONObject("top_left") ?: return@mapNotNull null
                val bottomRight = quad.optJSONObject("bottom_right") ?: return@mapNotNull null
                // optDouble yields NaN for a missing or non-numeric coordinate, which the check
                // below catches. Corners may come in any order because min and max normalise them.
                val x1 = topLeft.optDouble("x")
                val y1 = topLeft.optDouble("y")
                val x2 = bottomRight.optDouble("x")
                val y2 = bottomRight.optDouble("y")
                // A quad missing any corner coordinate is dropped rather than stored with NaN
                // bounds.
                if (listOf(x1, y1, x2, y2).any { it.isNaN() }) null else Rect(
                    page = quad.optInt("page"),
                    minX = minOf(x1, x2),
                    minY = minOf(y1, y2),
                    maxX = maxOf(x1, x2),
                    maxY = maxOf(y1, y2),
                )
            }
        }

        /**
         * A missing or non-numeric fontSize becomes null, and a missing utf16Length becomes 0,
         * which bodyFontSize then weighs as 1.
         */
        private fun lines(lineMap: JSONArray?): List<Line> {
            if (lineMap == null) return emptyList()
            return (0 until lineMap.length()).mapNotNull { index ->
                val line = lineMap.optJSONObject(index) ?: return@mapNotNull null
                Line(
                    fontSize = line.optDouble("fontSize").takeIf { !it.isNaN() },
                    utf16Length = line.optInt("utf16Length"),
                )
            }
        }

        /** Persisted anomaly counts, independent of any diagnostic text. */
        fun anomalies(report: DocumentStructureAudit.Report?): Map<String, Int> =
            report?.pagesByCode ?: emptyMap()

        /**
         * The keys json() writes; allowedWords adds them whole, so a key added to json() belongs
         * here too.
         */
        val KEY_WORDS: List<String> = listOf(
            "producer", "creator", "fonts", "pageWidthMm", "pageHeightMm", "pages", "columns",
            "bodyFontSize", "textTopPercent", "textBottomPercent", "estimatorVersion", "appVersion",
            "anomalies", "templateSignature",
        )

        /**
         * Collects runs of at least three alphabetic code points; any other
         * character ends a run.
         */
        fun letterRuns(json: String): Set<String> {
            // Example: "Times_New Roman2" gives "Times", "New" and "Roman"; in "OS 14" the run
            // "OS" is too short and is dropped.
            val result = HashSet<String>()
            val run = StringBuilder()
            var letters = 0
            fun close() {
                // Runs shorter than three letters are dropped entirely.
                if (letters >= 3) result += run.toString()
                run.setLength(0)
                letters = 0
            }
            var index = 0
            while (index < json.length) {
                // Walks by code point so letters outside the BMP count once and are not split into
                // surrogates.
                val code = json.codePointAt(index)
                index += Character.charCount(code)
                if (Character.isAlphabetic(code)) {
                    run.appendCodePoint(code)
                    letters += 1
                } else {
                    close()
                }
            }
            close()
            return result
        }

        /**
         * Every field except producer, creator and anomalies is required. A missing key, a wrong
         * type or malformed text throws, and the catch turns that into null. producer and creator
         * are null only when their keys are absent.
         */
        fun fromJson(text: String): LayoutFingerprint? = try {
            val object_ = JSONObject(text)
            val fontsArray = object_.getJSONArray("fonts")
            val anomaliesObject = object_.optJSONObject("anomalies")
            LayoutFingerprint(
                producer = object_.optString("producer").takeUnless { !object_.has("producer") },
                creator = object_.optString("creator").takeUnless { !object_.has("creator") },
                fonts = (0 until fontsArray.length()).map { fontsArray.getString(it) },
                pageWidthMm = object_.getInt("pageWidthMm"),
                pageHeightMm = object_.getInt("pageHeightMm"),
                pages = object_.getString("pages"),
                columns = object_.getInt("columns"),
                bodyFontSize = object_.getDouble("bodyFontSize"),
                textTopPercent = object_.getInt("textTopPercent"),
                textBottomPercent = object_.getInt("textBottomPercent"),
                estimatorVersion = object_.getInt("estimatorVersion"),
                appVersion = object_.getString("appVersion"),
                anomalies = anomaliesObject?.keys()?.asSequence()
                    ?.associateWith { key -> anomaliesObject.getInt(key) }?.toSortedMap()
                    ?: emptyMap(),
                templateSignature = object_.getString("templateSignature"),
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Page coordinates grow upward from y, so maxY is the top edge; midX is the horizontal centre
     * that columns compares rectangles against.
     */
    data class MediaBox(
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double,
    ) {
        val maxY: Double get() = y + height
        val midX: Double get() = x + (width / 2)
    }

    /**
     * pageCount defaults to the number of page boxes but may be given separately when some pages
     * lack a box.
     */
    data class Facts(
        val producer: String? = null,
        val creator: String? = null,
        val fontNames: List<String> = emptyList(),
        val pageBoxes: Map<Int, MediaBox> = emptyMap(),
        val pageCount: Int = pageBoxes.size,
    ) {
        /**
         * Page number mapped to box height in points.
         */
        val pageHeights: Map<Int, Double>
            get() = pageBoxes.mapValues { it.value.height }
    }

    /**
     * rects() builds these from two corners, so minX ≤ maxX and minY ≤ maxY always hold for
     * decoded rectangles.
     */
    data class Rect(
        val page: Int,
        val minX: Double,
        val minY: Double,
        val maxX: Double,
        val maxY: Double,
    ) {
        val width: Double get() = maxX - minX
        val midX: Double get() = (minX + maxX) / 2
    }

    /**
     * fontSize is null when absent; utf16Length sets how much the line weighs in bodyFontSize.
     */
    data class Line(val fontSize: Double?, val utf16Length: Int)

    /**
     * kind holds a wire string, compared with DocumentStructureEstimator.BlockKind wire values.
     */
    data class Block(val kind: String, val rects: List<Rect>, val lines: List<Line> = emptyList())
}
